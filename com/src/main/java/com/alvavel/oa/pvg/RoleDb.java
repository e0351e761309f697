/*
 * Maps a role to one row of user_role and reaches the tables that hang off it by the role code.
 * Reads go through query, which turns each row into a new RoleDb, and through strings, which
 * collects one text column. Writes go through update, which reports how many rows changed.
 * fields() and the column indexes in query both follow COLUMNS, so insert, update and read stay in
 * step.
 */
package com.alvavel.oa.pvg;

import cn.js.fan.db.Conn;
import cn.js.fan.web.Global;

import com.cloudwebsoft.framework.db.JdbcTemplate;
import com.alvavel.oa.person.UserDb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A role, kept in user_role; its users in user_of_role, its privileges in user_role_priv and the
 * departments it administers in user_role_dept.
 */
public class RoleDb {
    /**
     * Default of both quotas on a new object, so an unset quota reads as -1.
     */
    public static final long DISK_QUOTA_NOT_SET = -1;

    Logger logger = Logger.getLogger(RoleDb.class.getName());

    private String code;
    private String desc;
    private int orders;
    private long diskQuota = DISK_QUOTA_NOT_SET;
    private long msgSpaceQuota = DISK_QUOTA_NOT_SET;
    private String unitCode;
    private boolean system = false;
    private boolean deptManager = false;
    private String rankCode;
    private int type = 0;

    /**
     * The order here must match fields() and the indexes 1 to 10 read in query; the save statement
     * lists the same columns in the same order.
     */
    private static final String COLUMNS = "code,description,orders,diskQuota,msgSpaceQuota,unitCode,isSystem,isDeptManager,rankCode,roleType";

    public boolean create(String code, String desc, int orders, long diskQuota, String unitCode,
                          long msgSpaceQuota, boolean isSystem, boolean isDeptManager) {
        this.code = code;
        this.desc = desc;
        this.orders = orders;
        this.diskQuota = diskQuota;
        this.unitCode = unitCode;
        this.msgSpaceQuota = msgSpaceQuota;
        this.system = isSystem;
        this.deptManager = isDeptManager;
        // rankCode and type are not arguments: they are saved from whatever the fields hold, null
        // and 0 unless set before. The result is true only when exactly one row was inserted.
        return update("insert into user_role (" + COLUMNS + ") values (?,?,?,?,?,?,?,?,?,?)", fields()) == 1;
    }

    public boolean save() {
        String sql = "update user_role set code=?,description=?,orders=?,diskQuota=?,msgSpaceQuota=?,unitCode=?,isSystem=?,isDeptManager=?,rankCode=?,roleType=? where code=?";
        Object[] f = fields();
        // The parameters are the ten fields followed by the code for the where clause, eleven in
        // all.
        Object[] params = new Object[f.length + 1];
        System.arraycopy(f, 0, params, 0, f.length);
        params[f.length] = code;
        return update(sql, params) == 1;
    }

    /**
     * Deletes the role with its privileges, departments and the users' membership.
     */
    public boolean del() {
        // Rows that point to the role go first, then the role row; only the last delete decides
        // the result.
        Object[] p = new Object[] {code};
        update("delete from user_role_priv where roleCode=?", p);
        update("delete from user_role_dept where roleCode=?", p);
        update("delete from user_of_role where roleCode=?", p);
        return update("delete from user_role where code=?", p) == 1;
    }

    public RoleDb getRoleDb(String code) {
        Vector v = query("select " + COLUMNS + " from user_role where code=?", code);
        // A missing role gives a fresh object holding only the code, with quotas at -1, never
        // null.
        if (v.size() > 0)
            return (RoleDb) v.get(0);
        RoleDb rd = new RoleDb();
        rd.code = code;
        return rd;
    }

    public Vector list() {
        // Passing null makes query bind no parameter.
        return query("select " + COLUMNS + " from user_role order by orders", null);
    }

    public Vector getAllUserOfRole() {
        Vector v = new Vector();
        // Uses this object's code, so the role must have been loaded or had its code set first;
        // users whose record does not load are left out.
        for (String name : strings("select userName from user_of_role where roleCode=?", code)) {
            UserDb ud = new UserDb().getUserDb(name);
            if (ud.isLoaded())
                v.addElement(ud);
        }
        return v;
    }

    /**
     * Takes the code as an argument instead of using this object's code.
     */
    public String[] getRolePriv(String code) {
        return strings("select priv from user_role_priv where roleCode=?", code);
    }

    private Object[] fields() {
        // The booleans are stored as 1 or 0, and query reads them back as true only for 1.
        return new Object[] {code, desc, new Integer(orders), new Long(diskQuota), new Long(msgSpaceQuota), unitCode,
                new Integer(system ? 1 : 0), new Integer(deptManager ? 1 : 0), rankCode, new Integer(type)};
    }

    /**
     * On SQLException the error is logged and 0 is returned, so callers that compare with 1 see
     * false.
     */
    private int update(String sql, Object[] params) {
        try {
            return new JdbcTemplate().executeUpdate(sql, params);
        } catch (SQLException e) {
            logger.error("update:" + e.getMessage());
            return 0;
        }
    }

    /**
     * On a database error the rows read so far are returned, which may be none.
     */
    private Vector query(String sql, String param) {
        Vector v = new Vector();
        Conn conn = new Conn(Global.getDefaultDB());
        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            if (param != null)
                ps.setString(1, param);
            ResultSet rs = conn.executePreQuery();
            while (rs.next()) {
                RoleDb rd = new RoleDb();
                rd.code = rs.getString(1);
                rd.desc = rs.getString(2);
                rd.orders = rs.getInt(3);
                rd.diskQuota = rs.getLong(4);
                rd.msgSpaceQuota = rs.getLong(5);
                rd.unitCode = rs.getString(6);
                rd.system = rs.getInt(7) == 1;
                rd.deptManager = rs.getInt(8) == 1;
                rd.rankCode = rs.getString(9);
                rd.type = rs.getInt(10);
                v.addElement(rd);
            }
        } catch (SQLException e) {
            logger.error("query:" + e.getMessage());
        } finally {
            conn.close();
        }
        return v;
    }

    private String[] strings(String sql, String param) {
        Vector v = new Vector();
        Conn conn = new Conn(Global.getDefaultDB());
        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            // Every statement passed here has exactly one placeholder.
            ps.setString(1, param);
            ResultSet rs = conn.executePreQuery();
            while (rs.next())
                v.addElement(rs.getString(1));
        } catch (SQLException e) {
            logger.error("strings:" + e.getMessage());
        } finally {
            conn.close();
        }
        return (String[]) v.toArray(new String[v.size()]);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getOrders() {
        return orders;
    }

    public void setOrders(int orders) {
        this.orders = orders;
    }

    public long getDiskQuota() {
        return diskQuota;
    }

    public void setDiskQuota(long diskQuota) {
        this.diskQuota = diskQuota;
    }

    public long getMsgSpaceQuota() {
        return msgSpaceQuota;
    }

    public void setMsgSpaceQuota(long msgSpaceQuota) {
        this.msgSpaceQuota = msgSpaceQuota;
    }

    public String getUnitCode() {
        return unitCode;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public boolean isDeptManager() {
        return deptManager;
    }

    public void setDeptManager(boolean deptManager) {
        this.deptManager = deptManager;
    }

    public String getRankCode() {
        return rankCode;
    }

    public int getType() {
        return type;
    }

    public void setRankCode(String rankCode) {
        this.rankCode = rankCode;
    }

    public void setType(int type) {
        this.type = type;
    }
}
