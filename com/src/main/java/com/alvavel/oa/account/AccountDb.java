/*
 * Maps an account name to the user it is bound to and to a unitCode, stored in the account table.
 * Every lookup goes through load, which returns a new instance and sets loaded when a row is
 * found. create, save and del use the instance's own fields, so name must be set first, either
 * with setName or by getting the instance from getAccountDb. Each write reports success only when
 * exactly one row changed.
 */
package com.alvavel.oa.account;

import cn.js.fan.db.Conn;
import cn.js.fan.web.Global;

import com.cloudwebsoft.framework.db.JdbcTemplate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * A job number (account) and the user it is bound to, kept in account.
 */
public class AccountDb {
    Logger logger = Logger.getLogger(AccountDb.class.getName());

    private String name;
    /**
     * Starts as "", so an account created without a user stores an empty userName rather than
     * null.
     */
    private String userName = "";
    private String unitCode;
    private boolean loaded = false;

    public boolean isExist(String name) {
        return getAccountDb(name).isLoaded();
    }

    public AccountDb getAccountDb(String name) {
        // The asked name is set after loading, so even an account that does not exist carries its
        // name, and create can follow getAccountDb directly.
        AccountDb adb = load("name", name);
        adb.name = name;
        return adb;
    }

    /**
     * The account bound to the user, or null when he has none.
     */
    public AccountDb getUserAccount(String userName) {
        AccountDb adb = load("userName", userName);
        // Returns null instead of an unloaded instance. If several accounts are bound to the user,
        // the first row the database returns is used.
        return adb.isLoaded() ? adb : null;
    }

    public boolean create() {
        return update("insert into account (name,userName,unitCode) values (?,?,?)", new Object[] {name, userName, unitCode});
    }

    public boolean save() {
        return update("update account set userName=?,unitCode=? where name=?", new Object[] {userName, unitCode, name});
    }

    public boolean del() {
        return update("delete from account where name=?", new Object[] {name});
    }

    private AccountDb load(String column, String value) {
        AccountDb adb = new AccountDb();
        Conn conn = new Conn(Global.getDefaultDB());
        try {
            // column is spliced into the SQL text while value is bound; the two callers here pass
            // "name" and "userName".
            PreparedStatement ps = conn.prepareStatement("select name,userName,unitCode from account where " + column + "=?");
            ps.setString(1, value);
            ResultSet rs = conn.executePreQuery();
            if (rs.next()) {
                adb.name = rs.getString(1);
                adb.userName = rs.getString(2);
                adb.unitCode = rs.getString(3);
                adb.loaded = true;
            }
        } catch (SQLException e) {
            // An SQL error leaves the instance unloaded, which looks the same as a missing row.
            logger.error("load:" + e.getMessage());
        } finally {
            conn.close();
        }
        return adb;
    }

    private boolean update(String sql, Object[] params) {
        try {
            // A count other than 1, or an SQL error, gives false.
            return new JdbcTemplate().executeUpdate(sql, params) == 1;
        } catch (SQLException e) {
            logger.error("update:" + e.getMessage());
            return false;
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUnitCode(String unitCode) {
        this.unitCode = unitCode;
    }
}
