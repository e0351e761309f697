/*
 * Extracts all entries of a zip archive into a destination directory using zip4j, reporting any
 * zip4j failure as an UpgradeException.
 */
package com.alvavel.oa.upgrade.util;

import com.alvavel.oa.upgrade.service.UpgradeException;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * 
 * 压缩包处理工具
 *
 */
public class UnzipUtil implements IUnzipUtil {

    /**
     * 解压压缩包
     * @param zipfile 压缩包文件
     * @param dest 解压目标目录
     */
    public void unzip(File zipfile, String dest) {
        // The destination and its missing parents are created first; the result of mkdirs is not
        // checked.
        new File(dest).mkdirs();
        ZipFile zip;
        try {
            zip = new ZipFile(zipfile);
            zip.extractAll(dest);
        } catch (ZipException e) {
            throw new UpgradeException("Unzip failed.", e);
        }
    }
}
