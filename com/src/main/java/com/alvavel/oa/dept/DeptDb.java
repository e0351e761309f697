/*
 * Represents one row of the department table, loaded by code through getDeptDb. A unit is a
 * department with isUnit set to 1. getUnitOfDept finds a department's unit by walking up
 * parentCode, loading each parent with another getDeptDb call, until it reaches a unit or a
 * department with no parent.
 */
package com.alvavel.oa.dept;

import cn.js.fan.db.Conn;
import cn.js.fan.web.Global;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * A department, kept in department; a unit (company) is a department marked isUnit.
 */
public class DeptDb {
    Logger logger = Logger.getLogger(DeptDb.class.getName());

    private String code;
    private String name;
    /**
     * "" marks a top department. A code with no row keeps this default, which stops the climb in
     * getUnitOfDept.
     */
    private String parentCode = "";
    private boolean unit = false;

    public DeptDb getDeptDb(String code) {
        DeptDb dd = new DeptDb();
        dd.code = code;
        Conn conn = new Conn(Global.getDefaultDB());
        try {
            PreparedStatement ps = conn.prepareStatement("select name,parentCode,isUnit from department where code=?");
            ps.setString(1, code);
            ResultSet rs = conn.executePreQuery();
            if (rs.next()) {
                dd.name = rs.getString(1);
                dd.parentCode = rs.getString(2);
                // Only the value 1 marks a unit; any other value does not.
                dd.unit = rs.getInt(3) == 1;
            }
        } catch (SQLException e) {
            logger.error("getDeptDb:" + e.getMessage());
        } finally {
            conn.close();
        }
        return dd;
    }

    /**
     * The unit the department belongs to: itself or the first unit among its parents.
     */
    public DeptDb getUnitOfDept(DeptDb dd) {
        // If D3 has parent D2, D2 has parent D1, and only D1 is a unit, the loop loads D2 and then
        // D1 and returns D1. A top department that is not a unit is returned as it is. Each step
        // costs one query.
        while (!dd.unit && !dd.parentCode.equals(""))
            dd = getDeptDb(dd.parentCode);
        return dd;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
