/*
 * Holds a user's msgSpaceAllowed from user_setup and reacts to events in the user's life. Creation
 * adds the user_setup and Member rows; a save copies the user's email and QQ into Member; deletion
 * and leaving office remove the user's chat emcee rights through RoomEmceeDb; re-employment runs
 * creation again. The constructor that takes a user name loads the row right away.
 */
package com.alvavel.oa.person;

import cn.js.fan.db.Conn;
import cn.js.fan.web.Global;

import com.cloudwebsoft.framework.db.JdbcTemplate;
import com.alvavel.chat.RoomEmceeDb;
import com.alvavel.kit.util.FileUpload;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * A user's setup, kept in user_setup, and what follows from the user's life in the other parts:
 * his forum member in Member and his chat emcee rights.
 */
public class UserSetupDb {
    Logger logger = Logger.getLogger(UserSetupDb.class.getName());

    private String userName;
    /**
     * 0 when no row is found. onUserCreate also writes this value into the new setup row.
     */
    private long msgSpaceAllowed = 0;
    private String oldPwd;

    public UserSetupDb() {
    }

    /**
     * A missing row leaves msgSpaceAllowed at 0 and sets no flag, so a caller cannot tell a
     * missing row from an allowance of 0.
     */
    public UserSetupDb(String userName) {
        this.userName = userName;
        Conn conn = new Conn(Global.getDefaultDB());
        try {
            PreparedStatement ps = conn.prepareStatement("select msgSpaceAllowed from user_setup where userName=?");
            ps.setString(1, userName);
            ResultSet rs = conn.executePreQuery();
            if (rs.next())
                msgSpaceAllowed = rs.getLong(1);
        } catch (SQLException e) {
            logger.error("load:" + e.getMessage());
        } finally {
            conn.close();
        }
    }

    public UserSetupDb getUserSetupDb(String userName) {
        return new UserSetupDb(userName);
    }

    public boolean save() {
        // True only when exactly one row changed, so a user without a setup row gets false.
        return update("update user_setup set msgSpaceAllowed=? where userName=?", new Object[] {new Long(msgSpaceAllowed), userName}) == 1;
    }

    public boolean del() {
        return update("delete from user_setup where userName=?", new Object[] {userName}) == 1;
    }

    /**
     * Makes the user's setup row and his forum member, where they are not there yet.
     */
    public void onUserCreate(HttpServletRequest request, FileUpload fu, String userName) {
        // The ignore form skips a row the database rejects as a duplicate key, so running this
        // again, as onReEmploryment does, keeps existing rows as they are. On an instance made
        // with the no-argument constructor, msgSpaceAllowed is 0.
        update("insert ignore into user_setup (userName,msgSpaceAllowed) values (?,?)", new Object[] {userName, new Long(msgSpaceAllowed)});
        // The users row must already exist so that email and QQ can be copied; otherwise both
        // getters return null.
        UserDb ud = new UserDb().getUserDb(userName);
        update("insert ignore into Member (RegName,Email,OICQ) values (?,?,?)", new Object[] {userName, ud.getEmail(), ud.getQQ()});
    }

    /**
     * Keeps the forum member's Email and OICQ in step with the user.
     */
    public void onUserSave(HttpServletRequest request, FileUpload fu, String userName) {
        UserDb ud = new UserDb().getUserDb(userName);
        // Reads the users row back from the database, so this must run after UserDb.save. A user
        // with no Member row changes nothing and raises no error.
        update("update Member set Email=?,OICQ=? where RegName=?", new Object[] {ud.getEmail(), ud.getQQ(), userName});
    }

    public void onUserDel(String userName) {
        new RoomEmceeDb().delEmcee(userName);
    }

    public void onUserLeaveOffice(HttpServletRequest request, String userName) {
        new RoomEmceeDb().delEmcee(userName);
    }

    public void onReEmploryment(HttpServletRequest request, String userName) {
        // Passes a null FileUpload; onUserCreate never reads it.
        onUserCreate(request, null, userName);
    }

    private int update(String sql, Object[] params) {
        try {
            // -1 marks an SQL error, separate from 0 rows changed.
            return new JdbcTemplate().executeUpdate(sql, params);
        } catch (SQLException e) {
            logger.error("update:" + e.getMessage());
            return -1;
        }
    }

    public long getMsgSpaceAllowed() {
        return msgSpaceAllowed;
    }

    public void setMsgSpaceAllowed(long msgSpaceAllowed) {
        this.msgSpaceAllowed = msgSpaceAllowed;
    }

    public void setOldPwd(String oldPwd) {
        this.oldPwd = oldPwd;
    }
}
