/*
 * Tests room administration through RoomMgr, emcee assignment through RoomEmceeDb, and the checks
 * in chat Privilege, all against the database. RoomMgr reads its form from the request and takes
 * the OA privilege object, so only the session user admin may change rooms. clean runs before and
 * after each test and removes the rows the tests create.
 */
package com.alvavel.chat;

import static com.alvavel.TestDb.count;
import static com.alvavel.TestDb.exec;
import static com.alvavel.TestDb.get;
import static com.alvavel.TestDb.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.js.fan.util.ErrMsgException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class RoomAdminTest {
    com.alvavel.oa.pvg.Privilege pvg = new com.alvavel.oa.pvg.Privilege();

    @Before
    @After
    public void clean() throws Exception {
        // In SQL this reads 't\_%', so the underscore matches only itself: t_room and t_room2 are
        // removed, while a room named tx would not be.
        exec("delete from sq_chatroom where name like 't\\_%'");
        exec("delete from sq_roomemcee where room='t_room'");
        exec("delete from Member where RegName in ('t_m1','t_m2')");
    }

    @Test
    public void adminInsertsUpdatesAndDeletesRooms() throws Exception {
        RoomMgr rm = new RoomMgr();
        MockHttpServletRequest req = request("admin");
        req.addParameter("name", "t_room");
        req.addParameter("topic", "t_topic");
        req.addParameter("peopleNum", "20");
        assertTrue(rm.insert(req, pvg));
        String id = get("select id from sq_chatroom where name='t_room'");
        // The same request is reused: id is added and name is replaced through setParameter, while
        // peopleNum stays 20 from the insert.
        req.addParameter("id", id);
        req.setParameter("name", "t_room2");
        req.addParameter("playMusic", "1");
        assertTrue(rm.update(req, pvg));
        // concat joins the three columns, so one query checks them all.
        assertEquals("t_room2 20 1", get("select concat(name,' ',peopleNum,' ',playMusic) from sq_chatroom where id=?", id));
        assertTrue(rm.del(req, pvg));
        assertEquals(0, count("select count(*) from sq_chatroom where id=?", id));
    }

    @Test
    public void roomAdminIsRefusedToOthersAndChecksItsForm() throws Exception {
        MockHttpServletRequest req = request("t_m1");
        req.addParameter("name", "t_room");
        req.addParameter("topic", "t");
        try {
            new RoomMgr().insert(req, pvg);
            fail();
        } catch (ErrMsgException e) {
            // A non-admin is refused before the missing peopleNum is even checked.
            assertEquals("权限非法", e.getMessage());
        }
        try {
            new RoomMgr().insert(request("admin"), pvg);
            fail();
        } catch (ErrMsgException e) {
            // With an empty form, every problem is collected and reported together, one per line,
            // and nothing is inserted.
            assertEquals("名称必须填写！\n主题必须填写！\n参数peopleNum必须为数字！", e.getMessage());
        }
        assertEquals(0, count("select count(*) from sq_chatroom where name='t_room'"));
    }

    @Test
    public void emceesMustBeMembersAndManageTheirRoom() throws Exception {
        exec("insert into Member (RegName) values ('t_m1'),('t_m2')");
        MockHttpServletRequest req = request("admin");
        req.addParameter("room", "t_room");
        // Every emcee must exist in Member; t_none does not, so the whole list is refused.
        req.addParameter("emcees", "t_m1", "t_none");
        try {
            new RoomEmceeDb().setEmcees(req);
            fail();
        } catch (ErrMsgException e) {
            assertEquals("用户：t_none不存在！", e.getMessage());
        }
        req.setParameter("emcees", "t_m1", "t_m2");
        assertTrue(new RoomEmceeDb().setEmcees(req));
        Privilege privilege = new Privilege();
        // An emcee manages only his own room, while admin manages every room.
        assertTrue(privilege.isManager(req, "t_m2", "t_room"));
        assertFalse(privilege.isManager(req, "t_m2", "t_other"));
        assertTrue(privilege.isManager(req, "admin", "t_other"));
        // delEmcee answers the number of rows removed, and t_m1 keeps his place.
        assertEquals(1, new RoomEmceeDb().delEmcee("t_m2"));
        assertFalse(privilege.isManager(req, "t_m2", "t_room"));
        assertTrue(privilege.isManager(req, "t_m1", "t_room"));
        // isRequestValid refuses a Referer from another host and accepts one from localhost:8080.
        req.addHeader("Referer", "http://other.example/chat.jsp");
        assertFalse(privilege.isRequestValid(req));
        MockHttpServletRequest own = request("admin");
        own.addHeader("Referer", "http://localhost:8080/chat.jsp");
        assertTrue(privilege.isRequestValid(own));
    }
}
