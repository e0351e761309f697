/*
 * Holds a forum member's picture, stored in the RealPic column of the Member row keyed by RegName.
 * getUser builds a new instance and sets loaded when the row exists. save and del act on the name
 * held by the instance, so they are meant for an instance returned by getUser.
 */
package com.alvavel.forum.person;

import cn.js.fan.db.Conn;
import cn.js.fan.web.Global;

import com.cloudwebsoft.framework.db.JdbcTemplate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * A forum member, kept in Member.
 */
public class UserDb {
    Logger logger = Logger.getLogger(UserDb.class.getName());

    private String name;
    private String realPic;
    private boolean loaded = false;

    public UserDb getUser(String name) {
        // The result is never null. The asked name is set even when no row exists, leaving realPic
        // null and loaded false.
        UserDb ud = new UserDb();
        ud.name = name;
        Conn conn = new Conn(Global.getDefaultDB());
        try {
            PreparedStatement ps = conn.prepareStatement("select RealPic from Member where RegName=?");
            ps.setString(1, name);
            ResultSet rs = conn.executePreQuery();
            if (rs.next()) {
                ud.realPic = rs.getString(1);
                ud.loaded = true;
            }
        } catch (SQLException e) {
            logger.error("getUser:" + e.getMessage());
        } finally {
            conn.close();
        }
        return ud;
    }

    public boolean save() {
        // True only when exactly one row changed, so a name with no member row returns false.
        return update("update Member set RealPic=? where RegName=?", new Object[] {realPic, name});
    }

    public boolean del() {
        return update("delete from Member where RegName=?", new Object[] {name});
    }

    private boolean update(String sql, Object[] params) {
        try {
            // An SQL error is logged and reported as false, the same result as changing no row.
            return new JdbcTemplate().executeUpdate(sql, params) == 1;
        } catch (SQLException e) {
            logger.error("update:" + e.getMessage());
            return false;
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setRealPic(String realPic) {
        this.realPic = realPic;
    }
}
