package com.alvavel.oa.upgrade.util;

/**
 * 
 * @desc 文件操作工具
 *
 */
public interface IFilesUpgradeUtil {
    /**
     * 把升级包里的升级文件拷贝到Web应用目录
     * @param upgradeVersionPath String
     * @param webAppPath String
     */
    void upgrade(String upgradeVersionPath, String webAppPath);

    /**
     * 清空文件夹
     * @param path 文件夹路径
     */
    void clearFolder(String path);
}
