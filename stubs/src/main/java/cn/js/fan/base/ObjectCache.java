package cn.js.fan.base;

import cn.js.fan.db.Conn;
import cn.js.fan.web.Global;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Replacement for the outside framework's ObjectCache, written from its callers in this project.
 */
public class ObjectCache {
    protected Object objectDb;

    public ObjectCache() {
    }

    public ObjectCache(Object objectDb) {
        this.objectDb = objectDb;
    }

    /**
     * Runs a count query on the default database; 0 when it fails.
     */
    public int getObjectCount(String sql) {
        Conn conn = new Conn(Global.getDefaultDB());
        try {
            ResultSet rs = conn.executeQuery(sql);
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            Logger.getLogger(getClass().getName()).error("getObjectCount:" + e.getMessage());
            return 0;
        } finally {
            conn.close();
        }
    }
}
