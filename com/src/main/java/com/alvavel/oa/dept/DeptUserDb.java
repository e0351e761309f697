/*
 * Links users to departments through dept_user rows, each holding deptCode, userName and title.
 * getDeptsOfUser reads the user's department codes and loads each department through DeptDb.
 * Writes succeed when they change at least one row.
 */
package com.alvavel.oa.dept;

import cn.js.fan.db.Conn;
import cn.js.fan.web.Global;

import com.cloudwebsoft.framework.db.JdbcTemplate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The users of each department, kept in dept_user.
 */
public class DeptUserDb {
    Logger logger = Logger.getLogger(DeptUserDb.class.getName());

    public boolean create(String deptCode, String userName, String title) {
        return update("insert into dept_user (deptCode,userName,title) values (?,?,?)", new Object[] {deptCode, userName, title});
    }

    public boolean delUser(String userName) {
        return update("delete from dept_user where userName=?", new Object[] {userName});
    }

    /**
     * The DeptDb of each department the user is in.
     */
    public Vector getDeptsOfUser(String userName) {
        Vector v = new Vector();
        Conn conn = new Conn(Global.getDefaultDB());
        try {
            // Ordered by id, so departments come back in the order the rows were added. Each code
            // then costs one more query in getDeptDb.
            PreparedStatement ps = conn.prepareStatement("select deptCode from dept_user where userName=? order by id");
            ps.setString(1, userName);
            ResultSet rs = conn.executePreQuery();
            // One loader is enough, because getDeptDb returns a new DeptDb on each call, so the
            // entries in the Vector are separate objects.
            DeptDb dd = new DeptDb();
            while (rs.next())
                v.addElement(dd.getDeptDb(rs.getString(1)));
        } catch (SQLException e) {
            // Departments read before the failure stay in the result.
            logger.error("getDeptsOfUser:" + e.getMessage());
        } finally {
            conn.close();
        }
        return v;
    }

    private boolean update(String sql, Object[] params) {
        try {
            // Uses > 0 because delUser removes every row of the user. A user who belongs to no
            // department therefore gets false.
            return new JdbcTemplate().executeUpdate(sql, params) > 0;
        } catch (SQLException e) {
            logger.error("update:" + e.getMessage());
            return false;
        }
    }
}
