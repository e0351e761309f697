package com.cloudwebsoft.framework.base;

import cn.js.fan.util.ResKeyException;

import com.cloudwebsoft.framework.db.JdbcTemplate;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Replacement for the outside framework's QObjectDb, written from its callers in this project.
 * A subclass is mapped in qobject.properties on the classpath: CLASS.table names its table and
 * CLASS.columns the columns, in the order that create takes their values.
 */
public class QObjectDb {
    private static final Properties mapping = new Properties();

    static {
        InputStream in = QObjectDb.class.getResourceAsStream("/qobject.properties");
        if (in != null) {
            try {
                mapping.load(in);
                in.close();
            } catch (IOException e) {
                throw new IllegalStateException("qobject.properties: " + e.getMessage(), e);
            }
        }
    }

    public boolean create(JdbcTemplate jt, Object[] params) throws ResKeyException {
        String name = getClass().getName();
        String table = mapping.getProperty(name + ".table");
        String columns = mapping.getProperty(name + ".columns");
        if (table == null || columns == null)
            throw new ResKeyException("no mapping for " + name, null);
        StringBuilder marks = new StringBuilder("?");
        for (int i = 1; i < params.length; i++)
            marks.append(",?");
        String sql = "insert into " + table + " (" + columns + ") values (" + marks + ")";
        try {
            return jt.executeUpdate(sql, params) == 1;
        } catch (SQLException e) {
            throw new ResKeyException(e.getMessage(), e);
        }
    }
}
