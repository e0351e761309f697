/*
 * Tests RoleMgr: adding roles, raising and lowering quotas and how members' quotas follow, copying
 * a role, deleting it, and replacing the departments a role administers. Every role is made
 * through form, whose description starts with t_desc, and twoUsers seeds two members with known
 * quotas that quotas() reads back as one string. clean removes roles and their dependent rows by
 * code or by description before and after each test.
 */
package com.alvavel.oa.pvg;

import static com.alvavel.TestDb.count;
import static com.alvavel.TestDb.dropUser;
import static com.alvavel.TestDb.exec;
import static com.alvavel.TestDb.get;
import static com.alvavel.TestDb.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.js.fan.util.ErrMsgException;

import com.alvavel.oa.person.UserDb;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import rtx.RTXUserProxy;

public class RoleMgrTest {
    RoleMgr rm = new RoleMgr();

    @Before
    @After
    public void clean() throws Exception {
        dropUser("t_u1");
        dropUser("t_u2");
        // A copied role gets a code the test does not choose, so roles are also found by their
        // t_desc description.
        String codes = "(select code from user_role where code like 't\\_%' or description like 't\\_%')";
        for (String t : new String[] {"user_role_priv", "user_role_dept", "user_of_role"})
            exec("delete from " + t + " where roleCode like 't\\_%' or roleCode in " + codes);
        exec("delete from user_role where code in " + codes);
        exec("delete from department where code like 't\\_%'");
        // setAdminDepts writes log rows whose content holds the description.
        exec("delete from oa_log where content like '%t\\_desc%'");
    }

    /**
     * The description "t_desc " plus the code is what clean and the copy test find roles by.
     */
    MockHttpServletRequest form(String code, long disk, long msg) {
        MockHttpServletRequest req = request("admin");
        req.addParameter("code", code);
        req.addParameter("desc", "t_desc " + code);
        req.addParameter("orders", "1");
        req.addParameter("diskQuota", "" + disk);
        req.addParameter("msgSpaceQuota", "" + msg);
        req.addParameter("unitCode", "root");
        return req;
    }

    /** t_u1 holds t_r1 and t_r2 with quotas 100, t_u2 holds t_r1 only with 30. */
    void twoUsers() throws Exception {
        assertTrue(rm.add(form("t_r1", 100, 100)));
        assertTrue(rm.add(form("t_r2", 80, 80)));
        // Starting quotas are set directly: t_u1 100/100 and t_u2 30/30.
        exec("insert into users (name,diskSpaceAllowed) values ('t_u1',100),('t_u2',30)");
        exec("insert into user_setup (userName,msgSpaceAllowed) values ('t_u1',100),('t_u2',30)");
        exec("insert into user_of_role (userName,roleCode) values ('t_u1','t_r1'),('t_u1','t_r2'),('t_u2','t_r1')");
    }

    String quotas() throws Exception {
        // Gives disk/message quota per user, t_u1 first, joined by commas; right after twoUsers
        // this is "100/100,30/30".
        return get("select group_concat(concat(u.diskSpaceAllowed,'/',s.msgSpaceAllowed) order by u.name) from users u, user_setup s "
                + "where u.name=s.userName and u.name in ('t_u1','t_u2')");
    }

    @Test
    public void addStoresRoleAndRefusesSubUnitWithoutGroupLicence() throws Exception {
        assertTrue(rm.add(form("t_r1", 100, 50)));
        RoleDb rd = rm.getRoleDb("t_r1");
        assertEquals("t_desc t_r1 100 50 root", rd.getDesc() + " " + rd.getDiskQuota() + " " + rd.getMsgSpaceQuota() + " " + rd.getUnitCode());
        MockHttpServletRequest req = form("t_r2", 1, 1);
        // A role for a sub-unit must be refused on a licence without the group edition, and no row
        // may be stored.
        req.setParameter("unitCode", "t_sub");
        try {
            rm.add(req);
            fail();
        } catch (ErrMsgException e) {
            assertEquals("集团版或平台版才能创建子单位角色！", e.getMessage());
        }
        assertEquals(0, count("select count(*) from user_role where code='t_r2'"));
        assertTrue(Arrays.asList(rm.getAllRoles()).stream().anyMatch(r -> r.getCode().equals("t_r1")));
    }

    @Test
    public void updateRaisesMembersAndRecomputesWhenLowered() throws Exception {
        twoUsers();
        // Raising t_r1 to 150 lifts both members to 150/150, t_u1 from 100 and t_u2 from 30.
        assertTrue(rm.update(form("t_r1", 150, 150)));
        assertEquals("150/150,150/150", quotas());
        // Lowering to 50 gives t_u1 80/80, the higher of t_r1's 50 and t_r2's 80, and t_u2, who
        // holds only t_r1, 50/50.
        assertTrue(rm.update(form("t_r1", 50, 50)));
        assertEquals("80/80,50/50", quotas());
    }

    @Test
    public void copyTakesPrivilegesAndSuffixesDescription() throws Exception {
        MockHttpServletRequest add = form("t_r1", 100, 100);
        add.addParameter("rankCode", "t_rank");
        add.addParameter("type", "2");
        assertTrue(rm.add(add));
        exec("insert into user_role_priv (roleCode,priv) values ('t_r1','p1'),('t_r1','p2')");
        MockHttpServletRequest req = request("admin");
        req.addParameter("code", "t_r1");
        // The copy is expected to take the privileges, the disk quota, rankCode and type, and to
        // add a suffix to the description.
        assertTrue(rm.copy(req));
        String code = get("select code from user_role where description='t_desc t_r1 复制'");
        assertEquals("p1,p2", get("select group_concat(priv order by priv) from user_role_priv where roleCode=?", code));
        assertEquals(100, rm.getRoleDb(code).getDiskQuota());
        assertEquals("t_rank 2", rm.getRoleDb(code).getRankCode() + " " + rm.getRoleDb(code).getType());
    }

    @Test
    public void delDropsMembersToTheirOtherRoles() throws Exception {
        twoUsers();
        exec("insert into user_role_priv (roleCode,priv) values ('t_r1','p1')");
        // After the delete t_u1 keeps only t_r2, so his disk quota falls to 80 while his message
        // quota stays 100; t_u2 has no role left and gets disk 0 with message 30 unchanged.
        assertTrue(rm.del(form("t_r1", 0, 0)));
        assertEquals("80/100,0/30", quotas());
        // get returns text, so the count is compared as "0".
        assertEquals("0", get("select count(*) from user_role_priv where roleCode='t_r1'"));
        assertEquals("t_r2", get("select group_concat(roleCode) from user_of_role where userName in ('t_u1','t_u2')"));
    }

    @Test
    public void setAdminDeptsReplacesDepartmentsAndLogs() throws Exception {
        assertTrue(rm.add(form("t_r1", 1, 1)));
        exec("insert into department (code,name,parentCode) values ('t_d1','部一','root'),('t_d2','部二','root')");
        // An old department row must disappear when the new list replaces it.
        exec("insert into user_role_dept (roleCode,deptCode) values ('t_r1','old')");
        MockHttpServletRequest req = request("admin");
        req.addParameter("roleCode", "t_r1");
        req.addParameter("depts", "t_d1,t_d2");
        assertTrue(rm.setAdminDepts(req));
        assertEquals("t_d1,t_d2", get("select group_concat(deptCode order by deptCode) from user_role_dept where roleCode='t_r1'"));
        // One log row is expected from admin, with type 5 and content naming the role's
        // description and the department names joined by commas.
        assertEquals("admin 5 授予角色t_desc t_r1管理部门：部一,部二",
                get("select concat(userName,' ',logType,' ',content) from oa_log where content like '%t\\_desc t\\_r1%'"));
    }

    @Test
    public void rtxNameIsTheUserName() {
        // The RTX name is expected to equal the user name.
        assertEquals("admin", RTXUserProxy.getRTXName(new UserDb().getUserDb("admin")));
    }
}
