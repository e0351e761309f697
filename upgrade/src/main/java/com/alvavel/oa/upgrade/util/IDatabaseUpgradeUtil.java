package com.alvavel.oa.upgrade.util;

import java.io.File;

/**
 * 
 * 数据库升级工具
 *
 */
public interface IDatabaseUpgradeUtil {
    /**
     * 执行项目内的SQL文件
     * @param sqlFile SQL文件
     */
    void upgrade(File sqlFile);
}
