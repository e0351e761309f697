/*
 * Manages roles by validating request data through RoleForm, writing through RoleDb, and
 * refreshing RoleCache's department data after a role is added or updated. Update and delete also
 * recompute disk and message quotas for each user holding the role, because a user's allowance
 * follows the largest quota among their roles. setAdminDepts replaces a role's department rows in
 * one transaction, then refreshes the cache and writes a log entry. The connection name is set in
 * the constructor and used only by setAdminDepts.
 */
package com.alvavel.oa.pvg;

import cn.js.fan.db.Conn;
import cn.js.fan.util.ErrMsgException;
import cn.js.fan.util.ParamUtil;
import cn.js.fan.util.RandomSecquenceCreator;
import cn.js.fan.util.StrUtil;
import cn.js.fan.web.Global;

import com.cloudwebsoft.framework.db.JdbcTemplate;
import com.alvavel.oa.LogUtil;
import com.alvavel.oa.dept.DeptDb;
import com.alvavel.oa.person.UserDb;
import com.alvavel.oa.person.UserSetupDb;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class RoleMgr {
    Logger logger = Logger.getLogger(RoleMgr.class.getName());

    /**
     * Default database name, used only when setAdminDepts opens its Conn.
     */
    String connname;

    public RoleMgr() {
        connname = Global.getDefaultDB();

        // An empty name is only logged, and construction continues.
        if (connname.equals(""))
            logger.info("RoleMgr:默认数据库名为空！");
    }

    /**
     * checkAdd throws ErrMsgException on invalid input, so nothing is created in that case;
     * rankCode and type come straight from the request, and type defaults to 0.
     */
    public boolean add(HttpServletRequest request) throws ErrMsgException {
        RoleForm rf = new RoleForm();
        rf.checkAdd(request);

        String rankCode = ParamUtil.get(request, "rankCode");
        int type = ParamUtil.getInt(request, "type", 0);

        RoleDb rd = new RoleDb();
        rd.setRankCode(rankCode);
        rd.setType(type);
        rd.setSystem(rf.isSystem());
        boolean flag = rd.create(rf.getCode(), rf.getDesc(), rf.getOrders(),
                                 rf.getDiskQuota(), rf.getUnitCode(),
                                 rf.getMsgSpaceQuota(), rf.isSystem(), rf.isDeptManager());
        // The cache is touched only when create reports success, and the method returns create's
        // result.
        if (flag) {
            // 写入缓存
            RoleCache rc = new RoleCache(rd);
            rc.refreshAdminDepts(rf.getCode());
        }
        return flag;
    }

    public boolean update(HttpServletRequest request) throws ErrMsgException {
        RoleForm rf = new RoleForm();
        rf.checkUpdate(request);

        String rankCode = ParamUtil.get(request, "rankCode");
        int type = ParamUtil.getInt(request, "type", 0);

        RoleDb rd = new RoleDb();
        rd = rd.getRoleDb(rf.getCode());
        // Old quotas are captured before the setters overwrite them, so the user loop can tell
        // whether a user's allowance probably came from this role.
        long oldDiskQuota = rd.getDiskQuota();
        long oldMsgQuota = rd.getMsgSpaceQuota();

        rd.setCode(rf.getCode());
        rd.setDesc(rf.getDesc());
        rd.setDiskQuota(rf.getDiskQuota());
        rd.setOrders(rf.getOrders());
        rd.setMsgSpaceQuota(rf.getMsgSpaceQuota());
        rd.setRankCode(rankCode);
        rd.setType(type);
        rd.setSystem(rf.isSystem());
        rd.setDeptManager(rf.isDeptManager());
        boolean flag = rd.save();
        if (flag) {
            long disk = rf.getDiskQuota();
            long msg = rf.getMsgSpaceQuota();

            Vector v = rd.getAllUserOfRole();
            Iterator it = v.iterator();
            while (it.hasNext()) {
                UserDb ud = (UserDb) it.next();
                // Raise the allowance when the new quota is larger. Lower it only when the new
                // quota is smaller and the old quota was at least the user's allowance. If the old
                // quota was below the allowance, the allowance came from another role and stays as
                // it is.
                if (disk > ud.getDiskSpaceAllowed()) {
                    ud.setDiskSpaceAllowed(disk);
                    ud.save();
                } else if (disk < ud.getDiskSpaceAllowed() && oldDiskQuota >= ud.getDiskSpaceAllowed()) {
                    // 如果，原角色的空间 与用户磁盘空间配额相等，但是修改后，原角色空间变小，则可能为用户有多个角色，从其他角色中获得更大的磁盘空间
                    RoleDb[] ary = ud.getRoles();
                    // The result is the maximum disk quota over getRoles(); for example, roles
                    // with 50 and 80 give 80, and a user with no roles ends at 0.
                    long q = 0;
                    for (int i = 0; i < ary.length; i++) {
                        if (ary[i].getDiskQuota() > q)
                            q = ary[i].getDiskQuota();
                    }
                    ud.setDiskSpaceAllowed(q);
                    ud.save();
                }

                // Message space uses the same raise-or-recompute rule, but it is stored on the
                // UserSetupDb looked up by the user's name.
                UserSetupDb usd = new UserSetupDb();
                usd = usd.getUserSetupDb(ud.getName());
                if (msg > usd.getMsgSpaceAllowed()) {
                    usd.setMsgSpaceAllowed(msg);
                    usd.save();
                }
                // 否则，如果修改过后，消息空间变小，则可能为用户有多个角色，而从其他角色中获得更大的消息空间
                else if (msg < usd.getMsgSpaceAllowed() && oldMsgQuota >= usd.getMsgSpaceAllowed()) {
                    RoleDb[] ary = ud.getRoles();
                    long q = 0;
                    for (int i = 0; i < ary.length; i++) {
                        if (ary[i].getMsgSpaceQuota() > q)
                            q = ary[i].getMsgSpaceQuota();
                    }
                    usd.setMsgSpaceAllowed(q);
                    usd.save();
                }
            }

            // 写入缓存
            RoleCache rc = new RoleCache(rd);
            rc.refreshAdminDepts(rf.getCode());
        }
        return flag;
    }

    /**
     * 复制角色
     * @param request HttpServletRequest
     * @return boolean
     * @throws ErrMsgException
     */
    public boolean copy(HttpServletRequest request) throws ErrMsgException {
        // The source code is read directly from the request, without RoleForm validation.
        String code = ParamUtil.get(request, "code");
        RoleDb orig = new RoleDb();
        orig = orig.getRoleDb(code);

        // The copy gets a random 20-character code and its description gets a suffix. Quotas,
        // flags, rank code and type are carried over.
        String newCode = RandomSecquenceCreator.getId(20);
        RoleDb rd = new RoleDb();
        rd.setRankCode(orig.getRankCode());
        rd.setType(orig.getType());
        boolean re = rd.create(newCode, orig.getDesc() + " 复制", orig.getOrders(),
                               orig.getDiskQuota(), orig.getUnitCode(),
                                orig.getMsgSpaceQuota(), orig.isSystem(), orig.isDeptManager());

        if (re) {
            // Privileges are inserted one row at a time under the new code. A failed insert is
            // printed and skipped, so the returned value reflects only whether the role was
            // created.
            String[] rolePriv = orig.getRolePriv(code);
            if (rolePriv!=null && rolePriv.length>0) {
                JdbcTemplate jt = new JdbcTemplate();
                String sql = "insert into user_role_priv (roleCode,priv) values (?,?)";
                for (String priv : rolePriv) {
                   try {
                       jt.executeUpdate(sql, new Object[] {newCode, priv});
                   }
                   catch (SQLException e) {
                        e.printStackTrace();
                   }
                }
            }
        }

        return re;
    }

    public RoleDb getRoleDb(String code) {
        RoleDb rd = new RoleDb();
        return rd.getRoleDb(code);
    }

    /**
     * checkDel validates the request first. Users are adjusted before the role row is removed.
     */
    public boolean del(HttpServletRequest request) throws ErrMsgException {
        RoleForm rf = new RoleForm();
        rf.checkDel(request);

        RoleDb rd = getRoleDb(rf.getCode());
        Vector v = rd.getAllUserOfRole();
        Iterator it = v.iterator();
        while (it.hasNext()) {
            UserDb ud = (UserDb) it.next();
            // Only users whose allowance could have come from this role are recomputed. For
            // example, a role quota of 100 with a user allowance of 100 and other roles at 30 and
            // 60 gives 60.
            if (rd.getDiskQuota() >= ud.getDiskSpaceAllowed()) {
                // 如果，原角色的空间 与用户磁盘空间配额相等，则可能为用户有多个角色，从其他角色中获得更大的磁盘空间
                RoleDb[] ary = ud.getRoles();
                long q = 0;
                for (int i = 0; i < ary.length; i++) {
                    // The role being deleted is still assigned to the user at this point, so its
                    // code is excluded from the maximum.
                    if (!ary[i].getCode().equals(rd.getCode())) {
                        if (ary[i].getDiskQuota() > q) {
                            q = ary[i].getDiskQuota();
                        }
                    }
                }
                ud.setDiskSpaceAllowed(q);
                ud.save();
            }
        }
        // Deletion runs last so that getAllUserOfRole and getRoles still saw this role during the
        // loop.
        return rd.del();
    }

    /**
     * Copies the list into an array; an empty list yields a zero-length array, never null.
     */
    public RoleDb[] getAllRoles() {
        RoleDb[] rds = null;
        RoleDb rd = new RoleDb();
        Vector v = rd.list();
        int count = v.size();
        if (count > 0) {
            rds = new RoleDb[count];
            Iterator ir = v.iterator();
            int i = 0;
            while (ir.hasNext()) {
                rd = (RoleDb) ir.next();
                rds[i] = rd;
                i++;
            }
            return rds;
        } else
            return new RoleDb[0];
    }

    /**
     * depts is a comma-separated list of department codes. A null split leaves len at 0, so the
     * role's existing rows are deleted and none are added.
     */
    public boolean setAdminDepts(HttpServletRequest request) throws ErrMsgException {
        String strdepts = ParamUtil.get(request, "depts");
        String[] depts = StrUtil.split(strdepts, ",");
        String roleCode = ParamUtil.get(request, "roleCode");
        if (roleCode.equals(""))
            throw new ErrMsgException("角色编码不能为空！");

        int len = 0;
        if (depts != null)
            len = depts.length;
        String insertSql = "";
        DeptDb dd = new DeptDb();

        String desc = "";

        Conn conn = new Conn(connname);
        try {
            // Delete and inserts share one transaction, so the role's department set is replaced
            // as a whole. An SQLException rolls everything back and returns false.
            String sql = "delete from user_role_dept where roleCode=" +
                         StrUtil.sqlstr(roleCode);
            conn.beginTrans();
            conn.executeUpdate(sql);

            for (int i = 0; i < len; i++) {
                insertSql = "insert into user_role_dept (roleCode,deptCode) values (" +
                            StrUtil.sqlstr(roleCode)
                            + ", " +
                            StrUtil.sqlstr(StrUtil.UnicodeToUTF8(depts[i])) +
                            ")";
                conn.executeUpdate(insertSql);

                dd = dd.getDeptDb(depts[i]);
                // Builds a comma-joined list of department names for the log entry.
                if (desc.equals(""))
                    desc = dd.getName();
                else
                    desc += "," + dd.getName();
            }
            conn.commit();
            // The cache refresh and log run only after the commit succeeds.
            RoleCache rc = new RoleCache();
            rc.refreshAdminDepts(roleCode);

            RoleDb rd = new RoleDb();
            rd = rd.getRoleDb(roleCode);
            LogUtil.log(new Privilege().getUser(request),
                        StrUtil.getIp(request), 5,
                        LogUtil.format(request, "action_role_dept_grant", new Object[] {rd.getDesc(), desc}));
        } catch (SQLException e) {
            conn.rollback();
            logger.error("setAdminDepts:" + e.getMessage());
            return false;
        } finally {
            // The finally block closes the connection on both the success path and the rollback
            // path.
            if (conn != null) {
                conn.close();
                conn = null;
            }
        }
        return true;
    }

}
