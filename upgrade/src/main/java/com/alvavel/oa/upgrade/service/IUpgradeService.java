package com.alvavel.oa.upgrade.service;

/**
 * 
 * 升级服务
 *
 */
public interface IUpgradeService {
    /**
     * 升级
     * @param restart 升级后是否重启
     */
    void execute(boolean restart);
}
