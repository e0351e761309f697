/*
 * Tests ChatService directly, without a server, by passing mock requests through TestDb.call and
 * comparing its plain-text answers: +OK lines, polls that list queued lines and end with a lone
 * dot, and -出错 errors. Each test starts from a fresh service, a room t_room with topic t_topic, a
 * user t_u1 and one shared request with no web user. Besides chatting, the tests cover room
 * administration by admin only, kicks and announcements by the room's emcee, info read from the
 * database, and the reaper that drops idle users.
 */
package com.alvavel.chat;

import static com.alvavel.TestDb.call;
import static com.alvavel.TestDb.exec;
import static com.alvavel.TestDb.get;
import static com.alvavel.TestDb.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

public class ChatServiceTest {
    static final String ROOM = "t_room";
    static final String IN = "room=" + ROOM + "&user=";
    ChatService cs;
    /**
     * No web user is set; chat commands work without one, and only the room administration
     * commands look at it.
     */
    MockHttpServletRequest req = request(null);

    @Before
    public void setUp() throws Exception {
        // Clearing first removes leftovers of an aborted run; cs is still null then, so no service
        // is destroyed.
        tearDown();
        exec("insert into sq_chatroom (name,topic) values (?,?)", ROOM, "t_topic");
        exec("insert into users (name,email,QQ) values ('t_u1','t@a.cn','12345')");
        MockServletConfig cfg = new MockServletConfig();
        cfg.addInitParameter("startpage", "../index.jsp");
        cs = new ChatService();
        // startpage is where a request without a query is redirected, as
        // requestWithoutQueryGoesToStartPage checks.
        cs.init(cfg);
    }

    @After
    public void tearDown() throws Exception {
        if (cs != null)
            cs.destroy();
        exec("delete from sq_chatroom where name=?", ROOM);
        exec("delete from sq_message where room=?", ROOM);
        exec("delete from sq_roomemcee where room=?", ROOM);
        exec("delete from users where name='t_u1'");
    }

    @Test
    public void usersTalkInARoomAndMessagesAreStored() throws Exception {
        assertEquals("+OK User logged in.\r\n", call(cs, req, "mode=login&" + IN + "bob"));
        call(cs, req, "mode=login&" + IN + "amy");
        // URL-decoded, the message reads #$#n#$#amy#$#smile#$##$#red#$#hello, with its fields
        // separated by #$#.
        assertTrue(call(cs, req, "mode=send&" + IN + "bob&message=%23%24%23n%23%24%23amy%23%24%23smile%23%24%23%23%24%23red%23%24%23hello").startsWith("+OK"));
        // amy's queue holds her own login notice, then bob's message with his name put in front;
        // the dot line ends the poll.
        assertEquals("+OK\r\nyxbulletin#$#login#$#amy\r\nbob#$##$#n#$#amy#$#smile#$##$#red#$#hello\r\n.\r\n", call(cs, req, "mode=poll&" + IN + "amy"));
        // A poll empties the queue, so the next one returns only the end marker.
        assertEquals("+OK\r\n.\r\n", call(cs, req, "mode=poll&" + IN + "amy"));
        assertTrue(call(cs, req, "mode=roomlist").contains(ROOM + "#$#2"));
        assertEquals("2", call(cs, req, "mode=onlineCount"));
        // Messages are also stored in sq_message, with speaker, addressee and text in their own
        // columns; a login is stored with action login and the nick as say.
        assertEquals("hello", get("select say from sq_message where room=? and nick='bob' and saytoname='amy'", ROOM));
        assertEquals("login", get("select action from sq_message where room=? and say='amy'", ROOM));
        // A message whose fields after the addressee are all empty is still accepted.
        assertTrue(call(cs, req, "mode=send&" + IN + "bob&message=%23%24%23n%23%24%23amy%23%24%23%23%24%23%23%24%23%23%24%23").startsWith("+OK"));

        assertTrue(call(cs, req, "mode=rename&" + IN + "bob&newusername=bill").startsWith("+OK"));
        // Only the length is compared, so the check holds whichever order amy and bill are listed
        // in.
        assertEquals("+OK\r\namy\r\nbill\r\n.\r\n".length(), call(cs, req, "mode=list&" + IN + "amy").length());
        assertTrue(call(cs, req, "mode=logout&" + IN + "bill").startsWith("+OK"));
        assertEquals("+OK\r\namy\r\n.\r\n", call(cs, req, "mode=list&" + IN + "amy"));
    }

    @Test
    public void requestWithoutQueryGoesToStartPage() throws Exception {
        MockHttpServletResponse res = new MockHttpServletResponse();
        cs.service(req, res);
        assertEquals("../index.jsp", res.getRedirectedUrl());
    }

    @Test
    public void userAlreadyInTheRoomIsRefused() throws Exception {
        call(cs, req, "mode=login&" + IN + "bob");
        assertTrue(call(cs, req, "mode=login&" + IN + "bob").startsWith("-出错:用户已存在"));
        // Polling a room that does not exist answers that the room has been deleted.
        assertTrue(call(cs, req, "mode=poll&room=nowhere&user=bob").contains("已被删除"));
        // amy never logged in, so each of these modes reports that the user does not exist,
        // whatever the other parameters are.
        for (String mode : new String[] {"rename", "roominfo", "getuserinfo"})
            assertEquals("-出错:用户不存在\r\n", call(cs, req, "mode=" + mode + "&" + IN + "amy&newusername=ann&nick=bob"));
        // Kicking someone who is not in the room still answers +OK, with a note that amy is not
        // there.
        assertEquals("+OK 用户amy不在茶室中.\r\n", call(cs, req, "mode=kicksb&" + IN + "admin&sb=amy"));
    }

    @Test
    public void onlyAdminAddsAndDeletesRooms() throws Exception {
        // t_u1 is a plain user, so adding a room is refused; the web session user decides here,
        // not a chat nick.
        assertTrue(call(cs, request("t_u1"), "mode=addroom&newroom=t_r2").contains("无权添加茶室"));
        assertTrue(call(cs, request("admin"), "mode=addroom&newroom=t_r2").contains("添加成功"));
        // A new room appears in the list with 0 users.
        assertTrue(call(cs, req, "mode=roomlist").contains("t_r2#$#0"));
        assertTrue(call(cs, request("t_u1"), "mode=delroom&room=t_r2").contains("无权删除茶室"));
        assertTrue(call(cs, request("admin"), "mode=delroom&room=t_r2").contains("删除成功"));
        assertFalse(call(cs, req, "mode=roomlist").contains("t_r2"));
    }

    @Test
    public void onlyEmceeKicksAndAnnounces() throws Exception {
        call(cs, req, "mode=login&" + IN + "bob");
        call(cs, req, "mode=login&" + IN + "amy");
        // bob polls once so that his queue is empty before the notices checked at the end.
        call(cs, req, "mode=poll&" + IN + "bob");
        assertTrue(call(cs, req, "mode=kicksb&" + IN + "amy&sb=bob").contains("无权踢人"));
        assertTrue(call(cs, req, "mode=sendAnnounce&" + IN + "amy&announce=hi").contains("无权发布茶室公告"));
        // A row in sq_roomemcee is all it takes to make amy an emcee, and the next call already
        // allows her actions.
        exec("insert into sq_roomemcee (name,room) values ('amy',?)", ROOM);
        assertTrue(call(cs, req, "mode=sendAnnounce&" + IN + "amy&announce=hi").startsWith("+OK"));
        assertTrue(call(cs, req, "mode=kicksb&" + IN + "amy&sb=bob").startsWith("+OK 踢人成功"));
        // Both the announcement and the kick reach the kicked user's queue as yxbulletin lines.
        assertEquals("+OK\r\nyxbulletin#$#info#$#茶室公告:hi\r\nyxbulletin#$#kicksb#$#bob\r\n.\r\n", call(cs, req, "mode=poll&" + IN + "bob"));
    }

    @Test
    public void roomAndUserInfoComeFromTheDatabase() throws Exception {
        call(cs, req, "mode=login&" + IN + "bob");
        // roominfo and getuserinfo answer through the asker's queue, so one poll shows all their
        // results in order.
        call(cs, req, "mode=roominfo&" + IN + "bob");
        call(cs, req, "mode=getuserinfo&" + IN + "bob&nick=t_u1");
        call(cs, req, "mode=getuserinfo&" + IN + "bob&nick=t_none");
        // The topic comes from sq_chatroom, and the mail and QQ come from the users row made in
        // setUp; an unknown nick gives a not-found line.
        assertEquals("+OK\r\nyxbulletin#$#login#$#bob\r\nyxbulletin#$#info#$#本室主题为:t_topic\r\nyxbulletin#$#info#$#用户t_u1信息:信箱t@a.cn QQ 12345\r\n"
                + "yxbulletin#$#info#$#用户t_none不存在\r\n.\r\n", call(cs, req, "mode=poll&" + IN + "bob"));
    }

    @Test
    public void reaperDropsInactiveUser() throws Exception {
        // TIMEOUT is static and shared, so the old value is saved and restored in finally for the
        // other tests.
        int timeout = ChatService.TIMEOUT;
        ChatService.TIMEOUT = 200;
        try {
            call(cs, req, "mode=login&" + IN + "bob");
            // The service itself is the reaper's Runnable; a daemon thread does not keep the JVM
            // alive after the test.
            Thread reaper = new Thread(cs);
            reaper.setDaemon(true);
            reaper.start();
            // The one-second wait gives the reaper time to find bob idle past the shortened
            // TIMEOUT.
            Thread.sleep(1000);
            // An empty list shows that bob was dropped; the asking nick x need not be in the room.
            assertEquals("+OK\r\n.\r\n", call(cs, req, "mode=list&" + IN + "x"));
            // The drop is logged in sq_message with action Dropping and the nick as say.
            assertEquals("bob", get("select say from sq_message where room=? and action='Dropping'", ROOM));
        } finally {
            ChatService.TIMEOUT = timeout;
        }
    }
}
