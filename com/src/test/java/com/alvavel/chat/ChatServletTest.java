/*
 * Tests chatservlet, which ties chat nicks to the web session. A visitor who is not logged in is
 * refused, and a nick works only from the session that logged it in. It also checks that user info
 * comes from the Member table. tearDown also runs at the start to clear leftovers.
 */
package com.alvavel.chat;

import static com.alvavel.TestDb.call;
import static com.alvavel.TestDb.exec;
import static com.alvavel.TestDb.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.springframework.mock.web.MockHttpServletRequest;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockServletConfig;

public class ChatServletTest {
    static final String IN = "room=t_room&user=";

    @After
    public void tearDown() throws Exception {
        exec("delete from sq_chatroom where name='t_room'");
        exec("delete from Member where RegName='t_m1'");
    }

    @Test
    public void loggedInUserChatsAndReadsMemberInfo() throws Exception {
        tearDown();
        exec("insert into sq_chatroom (name) values ('t_room')");
        exec("insert into Member (RegName,Email,OICQ) values ('t_m1','m@a.cn','678')");
        chatservlet cs = new chatservlet();
        cs.init(new MockServletConfig());
        try {
            assertTrue(call(cs, request(null), "mode=login&" + IN + "bob").contains("您尚未登录"));
            MockHttpServletRequest bob = request("admin");
            assertTrue(call(cs, bob, "mode=login&" + IN + "bob").startsWith("+OK"));
            call(cs, bob, "mode=getuserinfo&" + IN + "bob&nick=t_m1");
            // A new request has a new session, so even the same web user admin cannot speak as
            // bob.
            assertEquals("-出错:呢称bob不是您登录的\r\n", call(cs, request("admin"), "mode=send&" + IN + "bob&message=x"));
            assertEquals("-出错:用户不存在\r\n", call(cs, request("admin"), "mode=rename&" + IN + "amy&newusername=ann"));
            // The info line shows the Email and OICQ columns of Member.
            assertEquals("+OK\r\nyxbulletin#$#login#$#bob\r\nyxbulletin#$#info#$#用户t_m1信息:信箱m@a.cn OICQ 678\r\n.\r\n",
                    call(cs, bob, "mode=poll&" + IN + "bob"));
        } finally {
            cs.destroy();
        }
    }
}
