package com.alvavel.oa.upgrade.dao;

public interface UpgradeDao {

    /**
     * 保存版本升级开始记录
     * @param currentVersion 升级前版本
     * @param upgradeVersion 升级后版本
     * @param cas 操作人
     */
    void saveBeginUpgrade (String currentVersion, String upgradeVersion, String cas);

    /**
     * 保存版本升级结束记录
     * @param pwd 用户密码
     * @param currentVersion 升级前版本
     * @param upgradeVersion 升级后版本
     * @param status 状态
     * @param statusMsg 请求结果描述信息
     */
    void saveEndUpgrade(String pwd, String currentVersion, String upgradeVersion, int status, String statusMsg);

    /**
     * Tells whether an upgrade is currently under way.
     */
    boolean isUpgrading();

    /**
     * Returns the version string currently installed.
     */
    String getCurrentVersion();
}
