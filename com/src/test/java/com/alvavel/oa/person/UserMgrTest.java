/*
 * Exercises user management against a live test database: each test builds requests with
 * TestDb.request or the multipart helper form, drives UserMgr, UserCheck and the record classes,
 * then reads the tables back with get and count. Every test row is named with a t_ prefix, and the
 * created user is always t_u1, so clean can remove everything both before and after each test.
 * addUser is the shared setup: it validates a complete add form and then creates the user and lets
 * the user's setup record react, which the later assertions read back from users, Member and
 * user_setup.
 */
package com.alvavel.oa.person;

import static com.alvavel.TestDb.count;
import static com.alvavel.TestDb.dropUser;
import static com.alvavel.TestDb.exec;
import static com.alvavel.TestDb.get;
import static com.alvavel.TestDb.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.js.fan.security.SecurityUtil;
import cn.js.fan.util.ErrMsgException;
import cn.js.fan.web.Global;

import com.alvavel.kit.util.FileInfo;
import com.alvavel.oa.account.AccountDb;
import com.alvavel.oa.dept.DeptDb;
import com.alvavel.oa.dept.DeptUserDb;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

public class UserMgrTest {
    /**
     * JUnit 4 makes a new instance for every test method, so this context and the manager below
     * are fresh in each test.
     */
    MockServletContext ctx = new MockServletContext();
    UserMgr um = new UserMgr();

    @Before
    @After
    public void clean() throws Exception {
        dropUser("t_u1");
        exec("delete from oa_favorite where name='t_menu'");
        // The Java string "t\\_%" reaches SQL as t\_%, where the backslash makes the underscore
        // literal; unescaped, t_% would also match a code such as tools, whose second character is
        // anything.
        exec("delete from department where code like 't\\_%'");
    }

    /** A multipart form of the admin's session: name=value pairs, then a file when photo is set. */
    MockHttpServletRequest form(String photo, String... fields) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String f : fields) {
            // The limit of 2 keeps any later '=' inside the value, so "a=b=c" gives name a and
            // value b=c, and it keeps the empty tail, so "Password=" gives an empty value instead
            // of a one-element array whose p[1] would throw.
            String[] p = f.split("=", 2);
            // Each field becomes its own part, so repeated names such as the two Hobbies fields
            // arrive as two separate values.
            body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"\r\n\r\n" + p[1] + "\r\n").getBytes("utf-8"));
        }
        // The file part always carries the same bytes; only the filename changes, so the type
        // checks under test can depend only on that name.
        if (photo != null)
            body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"" + photo + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\nPNGDATA\r\n").getBytes("utf-8"));
        // The closing boundary must repeat the boundary declared in the content type below, or the
        // body does not parse as multipart.
        body.write("--XyZ--\r\n".getBytes("utf-8"));
        MockHttpServletRequest req = request("admin");
        req.setMethod("POST");
        req.setContentType("multipart/form-data; boundary=XyZ");
        req.setContent(body.toByteArray());
        return req;
    }

    /**
     * Returns the check so callers can reach its parsed upload; the form sends two Hobbies values,
     * which the first add test expects stored as read|run.
     */
    UserCheck addUser() throws Exception {
        UserCheck uc = new UserCheck();
        uc.checkAdd(ctx, form("me.png", "name=t_u1", "Password=pass12", "Password2=pass12", "RealName=张三", "Email=u1@a.cn",
                "QQ=111", "Hobbies=read", "Hobbies=run", "birthday=1990-02-03", "isPass=1"));
        assertTrue(new UserDb().create(uc));
        // The setup record is given the same upload the check parsed, once the user row exists.
        new UserSetupDb().getUserSetupDb("t_u1").onUserCreate(null, uc.getFileUpload(), "t_u1");
        return uc;
    }

    @Test
    public void addAndModifyAreRefusedByTheLicence() throws Exception {
        // The same minimal form is sent to add on the first pass and to modify on the second;
        // reaching fail() means the call returned without the licence refusal.
        for (int i = 0; i < 2; i++) {
            MockHttpServletRequest req = form(null, "name=t_u1", "Password=pass12", "Password2=pass12", "RealName=u");
            try {
                if (i == 0)
                    um.add(ctx, req);
                else
                    um.modify(ctx, req);
                fail();
            } catch (ErrMsgException e) {
                assertTrue(e.getMessage().startsWith("许可证无效"));
            }
        }
        // Neither refused call may leave a user behind.
        assertFalse(new UserDb().isExist("t_u1"));
    }

    @Test
    public void checkAddCreatesTheUserWithHisMemberAndMenu() throws Exception {
        // A favorite row with an empty userName is inserted first; initQuickMenu4User is then
        // expected to give t_u1 his own t_menu row, which is counted below.
        exec("insert into oa_favorite (userName,name,url) values ('','t_menu','x.jsp')");
        UserCheck uc = addUser();
        new FavoriteMgr().initQuickMenu4User("t_u1");
        // The first uploaded file is the me.png part of addUser's form.
        FileInfo fi = (FileInfo) uc.getFileUpload().getFiles().get(0);
        // The directory is created before the save path points at it, since writeFile must have
        // somewhere to write.
        new File(Global.getAppPath()).mkdirs();
        uc.getFileUpload().setSavePath(Global.getAppPath());
        assertTrue(uc.getFileUpload().writeFile(true));
        // A successful delete proves the file was written under its disk name, and also removes it
        // again.
        assertTrue(new File(Global.getAppPath() + fi.getDiskName()).delete());
        assertTrue(fi.getDiskName().endsWith(".png"));
        // concat_ws joins with single spaces: the MD5 of pass12, the real name, the hobbies joined
        // by |, the birthday, then isValid and isPass, both expected as 1.
        assertEquals(SecurityUtil.MD5("pass12") + " 张三 read|run 1990-02-03 1 1",
                get("select concat_ws(' ',pwd,realName,hobbies,birthday,isValid,isPass) from users where name='t_u1'"));
        // The Email and QQ fields are expected in Member's Email and OICQ columns.
        assertEquals("u1@a.cn 111", get("select concat(Email,' ',OICQ) from Member where RegName='t_u1'"));
        assertEquals(1, count("select count(*) from user_setup where userName='t_u1'"));
        assertEquals(1, count("select count(*) from oa_favorite where userName='t_u1' and name='t_menu'"));
        // Logging in with the plain password ties the stored MD5 to Auth.
        assertTrue(um.Auth("t_u1", "pass12"));
    }

    @Test
    public void checkAddReportsEveryFault() throws Exception {
        try {
            // The expected message holds only the file-type fault, though admin is an existing
            // name and the password fields are absent, so a forbidden upload is reported alone.
            new UserCheck().checkAdd(ctx, form("x.exe", "name=admin"));
            fail();
        } catch (ErrMsgException e) {
            assertEquals("文件类型exe不允许上传！", e.getMessage());
        }
        try {
            // Three faults at once (a ';' in the name, passwords that differ, an empty real name)
            // are expected in one message, newline-separated, in that order.
            new UserCheck().checkAdd(ctx, form(null, "name=a;b", "Password=x", "Password2=y", "RealName="));
            fail();
        } catch (ErrMsgException e) {
            assertEquals("名称中不能含有 ;\n两次输入的密码不一致!\n真实姓名不能为空！", e.getMessage());
        }
    }

    @Test
    public void checkModifySavesTheUserAndHisMember() throws Exception {
        addUser();
        UserCheck uc = new UserCheck();
        // isValid=1 is expected to make the check valid and diskSpaceAllowed=500 to reach the
        // users row after save.
        uc.checkModify(ctx, form(null, "name=t_u1", "Password=", "Password2=", "RealName=李四", "Email=new@a.cn", "QQ=222",
                "isValid=1", "diskSpaceAllowed=500"));
        assertTrue(uc.isValid());
        UserDb user = um.getUserDb("t_u1");
        // Only the fields the assertions read are copied from the check to the loaded user before
        // save.
        user.setRealName(uc.getRealName());
        user.setEmail(uc.getEmail());
        user.setQQ(uc.getQQ());
        user.setDiskSpaceAllowed(uc.getDiskSpaceAllowed());
        assertTrue(user.save());
        new UserSetupDb().getUserSetupDb("t_u1").onUserSave(null, uc.getFileUpload(), "t_u1");
        assertEquals("李四 500", get("select concat(realName,' ',diskSpaceAllowed) from users where name='t_u1'"));
        // After save and onUserSave the new Email and QQ are expected in Member as well.
        assertEquals("new@a.cn 222", get("select concat(Email,' ',OICQ) from Member where RegName='t_u1'"));
        try {
            // The leader list names t_u1 himself after a comma, and the check must refuse it.
            new UserCheck().checkModify(ctx, form(null, "name=t_u1", "RealName=x", "leaderCode=a,t_u1"));
            fail();
        } catch (ErrMsgException e) {
            assertEquals("修改失败，领导不能是用户自己!", e.getMessage());
        }
    }

    @Test
    public void departmentsLeadToTheirUnitAndAccountsBindToUsers() throws Exception {
        // A three-level tree: t_unit is a unit under root, t_d1 sits under it, and t_d2 under
        // t_d1.
        exec("insert into department (code,name,parentCode,isUnit) values ('t_unit','u','root',1),('t_d1','d1','t_unit',0),"
                + "('t_d2','d2','t_d1',0)");
        DeptDb dd = new DeptDb();
        // From t_d2 the unit two levels up is expected, passing over t_d1, which is not a unit;
        // root gives itself.
        assertEquals("t_unit", dd.getUnitOfDept(dd.getDeptDb("t_d2")).getCode());
        assertEquals("root", dd.getUnitOfDept(dd.getDeptDb("root")).getCode());
        DeptUserDb du = new DeptUserDb();
        du.create("t_d2", "t_u1", "");
        du.create("t_d1", "t_u1", "");
        // t_u1 was put in t_d2 first, and that department is expected first in the list.
        assertEquals("d2", ((DeptDb) du.getDeptsOfUser("t_u1").get(0)).getName());
        AccountDb adb = new AccountDb();
        adb.setName("t_a1");
        adb.setUserName("t_u1");
        assertTrue(adb.create());
        assertTrue(adb.isExist("t_a1"));
        assertEquals("t_u1", adb.getUserAccount("t_u1").getUserName());
        // A user with no account gives null rather than an empty account.
        assertEquals(null, adb.getUserAccount("t_u2"));
    }

    @Test
    public void delClearsEveryTableOfTheUser() throws Exception {
        addUser();
        // Each row names a table, its user column and, when present, a second column filled with
        // t_x.
        String[][] rows = {{"user_of_role", "userName", "roleCode"}, {"user_of_group", "userName", "groupCode"},
                {"user_priv", "userName", "priv"}, {"dept_user", "userName", "deptCode"}, {"account", "userName", "name"},
                {"oa_portal", "userName"}, {"oa_slide_menu_group", "userName"}, {"oa_favorite", "userName", "name"},
                {"sq_roomemcee", "name", "room"}};
        for (String[] r : rows)
            exec("insert into " + r[0] + " (" + r[1] + (r.length > 2 ? "," + r[2] + ") values ('t_u1','t_x')" : ") values ('t_u1')"));
        assertTrue(um.del("t_u1"));
        // The remaining rows in users, Member, user_setup and every seeded table are summed; del
        // must leave the total at 0.
        int left = count("select count(*) from users where name='t_u1'") + count("select count(*) from Member where RegName='t_u1'")
                + count("select count(*) from user_setup where userName='t_u1'");
        for (String[] r : rows)
            left += count("select count(*) from " + r[0] + " where " + r[1] + "='t_u1'");
        assertEquals(0, left);
    }

    @Test
    public void modifyPwdKeepsThePasswordRules() throws Exception {
        addUser();
        try {
            // abc is shorter than the minimum, so the change must throw; the old password still
            // working afterwards shows nothing was stored.
            um.modifyPwd(request("admin"), "t_u1", "abc");
            fail();
        } catch (ErrMsgException e) {
            assertTrue(e.getMessage().startsWith("密码长度不能少于"));
        }
        assertTrue(um.Auth("t_u1", "pass12"));
        assertTrue(um.modifyPwd(request("admin"), "t_u1", "newpass1"));
        assertTrue(um.Auth("t_u1", "newpass1"));
        assertFalse(um.Auth("t_u1", "pass12"));
    }

    @Test
    public void leaveOfficeAndReEmployment() throws Exception {
        try {
            // The admin account must refuse to leave office.
            um.leaveOffice(request("admin"), "admin", "admin");
            fail();
        } catch (ErrMsgException e) {
            assertEquals("管理员不能离职！", e.getMessage());
        }
        addUser();
        // A role and a room row are seeded so that leaveOffice can be seen to remove them.
        exec("insert into user_of_role (userName,roleCode) values ('t_u1','t_r')");
        exec("insert into sq_roomemcee (name,room) values ('t_u1','t_room')");
        assertTrue(um.leaveOffice(request("admin"), "t_u1", "admin"));
        assertFalse(um.Auth("t_u1", "pass12"));
        assertEquals(0, count("select count(*) from user_of_role where userName='t_u1'")
                + count("select count(*) from sq_roomemcee where name='t_u1'"));
        // The Member row is deleted so that re-employment must recreate it; exactly one is
        // expected afterwards.
        exec("delete from Member where RegName='t_u1'");
        // reEmploryment takes the user's numeric id, which get returns as text.
        assertTrue(um.reEmploryment(request("admin"), Integer.parseInt(get("select id from users where name='t_u1'")), "admin"));
        assertTrue(um.Auth("t_u1", "pass12"));
        assertEquals(1, count("select count(*) from Member where RegName='t_u1'"));
    }

    @Test
    public void nameAndMobileChecks() throws Exception {
        // A prefix picks the check: m: goes to chkMobile, ajax: to chkNameAjax and del: to
        // checkDel through a name parameter, and no prefix to chkName; ajax:ADMIN expects
        // upper-case ADMIN to count as the existing admin.
        String[][] cases = {{"", "用户名不能为空"}, {"a'b", "名称中不能含有 '"}, {"admin", "该用户名已被使用"},
                {"m:2345", "手机号码错误！"}, {"m:1abc", "手机号码错误！"}, {"ajax:", "名称必须填写！"}, {"ajax:ADMIN", "该用户名已被使用"}, {"del:", "名称必须填写！"}};
        for (String[] c : cases) {
            try {
                if (c[0].startsWith("m:"))
                    UserCheck.chkMobile(c[0].substring(2));
                else if (c[0].startsWith("ajax:") || c[0].startsWith("del:")) {
                    MockHttpServletRequest req = request(null);
                    // Everything after the first colon is the name, so "ajax:" and "del:" send an
                    // empty name.
                    req.addParameter("name", c[0].substring(c[0].indexOf(':') + 1));
                    if (c[0].startsWith("del:"))
                        new UserCheck().checkDel(req);
                    else
                        new UserCheck().chkNameAjax(req);
                } else
                    UserCheck.chkName(c[0]);
                // fail is given the case so a check that wrongly passes is named in the report.
                fail(c[0]);
            } catch (ErrMsgException e) {
                assertEquals(c[1], e.getMessage());
            }
        }
        // An eleven-digit mobile number and an unused name must both return true.
        assertTrue(UserCheck.chkMobile("13800000000") && UserCheck.chkName("t_free"));
    }
}
