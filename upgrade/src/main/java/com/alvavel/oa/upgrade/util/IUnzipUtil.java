/*
 * Declares how a zip archive is extracted into a destination directory.
 */
package com.alvavel.oa.upgrade.util;

import java.io.File;

/**
 * 
 * @desc 解压工具
 *
 */
public interface IUnzipUtil {
    void unzip(File zipFile, String dest);
}
