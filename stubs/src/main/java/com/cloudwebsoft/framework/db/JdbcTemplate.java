package com.cloudwebsoft.framework.db;

import cn.js.fan.db.Conn;
import cn.js.fan.web.Global;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Replacement for the outside framework's JdbcTemplate, written from its callers in this project.
 */
public class JdbcTemplate {
    private String db;

    public JdbcTemplate() {
        db = Global.getDefaultDB();
    }

    /**
     * Runs sql with params bound in order (a java.util.Date as a timestamp); gives the row count.
     */
    public int executeUpdate(String sql, Object[] params) throws SQLException {
        Conn conn = new Conn(db);
        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                if (p instanceof Date && !(p instanceof java.sql.Date))
                    p = new Timestamp(((Date) p).getTime());
                ps.setObject(i + 1, p);
            }
            return conn.executePreUpdate();
        } finally {
            conn.close();
        }
    }
}
