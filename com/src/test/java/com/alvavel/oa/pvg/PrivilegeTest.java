/*
 * Checks Privilege against the test database: login and the session state it leaves, refusal of
 * bad logins, privileges granted directly and through roles, and the online-user count. Users t_p1
 * and t_p2 and role t_role are test-only and are removed by clean before and after each test; a
 * request built with null starts with nobody logged in.
 */
package com.alvavel.oa.pvg;

import static com.alvavel.TestDb.dropUser;
import static com.alvavel.TestDb.exec;
import static com.alvavel.TestDb.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.js.fan.security.SecurityUtil;

import com.alvavel.oa.person.WrongPasswordException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class PrivilegeTest {
    Privilege pvg = new Privilege();

    @Before
    @After
    public void clean() throws Exception {
        dropUser("t_p1");
        dropUser("t_p2");
        exec("delete from user_role_priv where roleCode='t_role'");
    }

    @Test
    public void loginKeepsUserInSession() throws Exception {
        MockHttpServletRequest req = request(null);
        assertFalse(pvg.isUserLogin(req));
        pvg.login(req, "admin", "admin");
        assertTrue(pvg.isUserLogin(req));
        // Login is expected to store the user name under the chat Privilege's NAME attribute, and
        // getPwd to give the MD5 of the password.
        assertEquals("admin", req.getSession().getAttribute(com.alvavel.chat.Privilege.NAME));
        assertEquals(SecurityUtil.MD5("admin"), pvg.getPwd(req));
        assertEquals("root", pvg.getUserUnitCode(req));
    }

    @Test
    public void wrongPasswordOrInvalidUserIsRefused() throws Exception {
        // t_p1 has the right MD5 for secret but isValid 0, so only the invalid flag can refuse
        // him.
        exec("insert into users (name,pwd,isValid) values ('t_p1',?,0)", SecurityUtil.MD5("secret"));
        // A case-changed admin password, the invalid t_p1 and an unknown name must all give the
        // same message and leave the session logged out.
        for (String[] np : new String[][] {{"admin", "Admin"}, {"t_p1", "secret"}, {"t_none", "x"}}) {
            MockHttpServletRequest req = request(null);
            try {
                pvg.login(req, np[0], np[1]);
                fail(np[0]);
            } catch (WrongPasswordException e) {
                assertEquals("密码错误，请检查大小写或长度是否有误！", e.getMessage());
            }
            assertFalse(pvg.isUserLogin(req));
        }
    }

    @Test
    public void privilegesComeFromUserAndHisRoles() throws Exception {
        // t_p1 gets t_priv only through t_role, and t_p2 holds t_own only directly, so each must
        // lack the other's privilege.
        exec("insert into user_of_role (userName,roleCode) values ('t_p1','t_role')");
        exec("insert into user_role_priv (roleCode,priv) values ('t_role','t_priv')");
        exec("insert into user_priv (userName,priv) values ('t_p2','t_own')");
        assertTrue(pvg.isUserPrivValid(request("t_p1"), "t_priv"));
        assertFalse(pvg.isUserPrivValid(request("t_p1"), "t_own"));
        assertTrue(pvg.isUserPrivValid(request("t_p2"), "t_own"));
        assertFalse(pvg.isUserPrivValid(request("t_p2"), "t_priv"));
        // Admin must pass even for t_any, which no table grants; a request with no user must fail.
        assertTrue(pvg.isUserPrivValid(request("admin"), "t_any"));
        assertFalse(pvg.isUserPrivValid(request(null), "t_priv"));
    }

    @Test
    public void onlineCountIsTheRowsOfOaOnline() throws Exception {
        OnlineUserCache ouc = new OnlineUserCache(new OnlineUserDb());
        // The count after inserting two rows must be exactly two more, so it may not be a value
        // fixed when the cache was made.
        int before = ouc.getAllCount();
        exec("insert into oa_online (name) values ('t_p1'),('t_p2')");
        try {
            assertEquals(before + 2, ouc.getAllCount());
        } finally {
            // Removed in finally because clean does not touch oa_online.
            exec("delete from oa_online where name in ('t_p1','t_p2')");
        }
    }
}
