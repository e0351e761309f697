/*
 * Writes operation-log rows into oa_log and builds entry texts from templates in
 * log_res.properties. The templates are loaded once, through Config, when the class is
 * initialised.
 */
package com.alvavel.oa;

import cn.js.fan.util.StrUtil;

import com.cloudwebsoft.framework.db.JdbcTemplate;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * The OA operation log, kept in oa_log. The texts of its entries are in log_res.properties.
 */
public class LogUtil {
    private static final Logger logger = Logger.getLogger(LogUtil.class.getName());
    /**
     * Loaded during class initialisation, so a missing resource makes the first use of LogUtil
     * fail with ExceptionInInitializerError.
     */
    private static final Config res = new Config("/log_res.properties");

    public static boolean log(String userName, String ip, int type, String desc) {
        String sql = "insert into oa_log (userName,ip,logType,content,logTime) values (?,?,?,?,?)";
        try {
            // True only when exactly one row was inserted. logTime is the current time of this
            // server, not of the database.
            return new JdbcTemplate().executeUpdate(sql, new Object[] {userName, ip, new Integer(type), desc, new Date()}) == 1;
        } catch (SQLException e) {
            logger.error("log:" + StrUtil.trace(e));
            return false;
        }
    }

    public static String format(HttpServletRequest request, String key, Object[] args) {
        // MessageFormat fills {0}, {1} and so on from args in order, so the template "{0} logged
        // in" with args {"u1"} gives "u1 logged in". A missing key gives "", which formats to "".
        return MessageFormat.format(res.get(key), args);
    }
}
