package com.alvavel.oa.upgrade.util;

import com.alvavel.oa.upgrade.domain.VersionResponse;

import java.io.File;

/**
 * 
 * @desc 校验工具
 *
 */
public interface IValidationUtil {
    /**
     * 校验升级包
     * 
     * @param zipFile zip文件
     * @param versionResponse 版本响应内容，用于校验信息
     */
    void validate(File zipFile, VersionResponse versionResponse);
}
