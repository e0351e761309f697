package cn.js.fan.db;

import cn.js.fan.security.SecurityUtil;

/**
 * Replacement for the outside framework's SQLFilter, written from its callers in this project.
 */
public class SQLFilter {
    public static boolean isValidSqlParam(String s) {
        return SecurityUtil.isValidSqlParam(s);
    }
}
