/*
 * Runs the chat service in an embedded Jetty server and drives it through ChatClient, whose
 * answers are script lines for the browser. The class setup makes two rooms and starts the server
 * once. The single test then goes through login, sending, polling, room and user queries, rename,
 * a room jump and logout in a fixed order, and each step relies on what the earlier ones left in
 * the rooms. The class teardown stops the server and removes the rooms and their stored messages.
 */
package com.alvavel.chat;

import static com.alvavel.TestDb.exec;
import static com.alvavel.TestDb.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.js.fan.util.ErrMsgException;
import cn.js.fan.web.Global;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ChatClientTest {
    static Server server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Deleting first clears rooms left behind by an earlier run, so the insert starts from a
        // known state.
        exec("delete from sq_chatroom where name in ('t_room','t_room2')");
        // t_room2, with an empty topic, is the target of the later room jump.
        exec("insert into sq_chatroom (name,topic) values ('t_room','t_topic'),('t_room2','')");
        // Port 0 lets Jetty choose a free port, whose number can only be read after start().
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        ServletHolder holder = context.addServlet(ChatService.class, "/servlet/chatservice");
        // A non-negative init order makes Jetty start the servlet with the server rather than on
        // the first request.
        holder.setInitOrder(1);
        server.setHandler(context);
        server.start();
        // The port Jetty chose is put into Global.port for the client to connect to.
        Global.port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
        exec("delete from sq_chatroom where name in ('t_room','t_room2')");
        exec("delete from sq_message where room in ('t_room','t_room2')");
    }

    @Test
    public void clientTalksToTheChatService() throws Exception {
        ChatClient cc = new ChatClient();
        try {
            // Without a user in the web session, the client refuses to log in.
            cc.login(request(null), "bob", "t_room");
            fail("login without a web session");
        } catch (ErrMsgException e) {
            assertTrue(e.getMessage().contains("您尚未登录"));
        }
        assertTrue(cc.login(request("admin"), "bob", "t_room"));
        assertTrue(cc.login(request("admin"), "amy", "t_room"));
        try {
            // A second login with a nick already in the room is refused with the "user exists"
            // error.
            cc.login(request("admin"), "amy", "t_room");
            fail("same nick twice");
        } catch (ErrMsgException e) {
            assertTrue(e.getMessage().startsWith("-出错:用户已存在"));
        }
        // The room list pairs each room with its user count, here 2 for bob and amy.
        assertTrue(cc.roomlist("bob", "t_room").contains("t_room#$#2"));
        assertEquals("\r\nwindow.status='信息送出'", cc.send("bob", "t_room", "#$#n#$#amy#$##$##$##$#it's"));
        // amy first sees her own login notice, then bob's message with his name put in front of
        // its fields. The apostrophe in it's is escaped as \' for the script string.
        assertEquals("\r\nshowtalk('yxbulletin#$#login#$#amy')\r\nshowtalk('bob#$##$#n#$#amy#$##$##$##$#it\\'s')", cc.poll("amy", "t_room"));
        assertEquals("\r\naddnicks('amy,bob')", cc.pollList("amy", "t_room"));
        assertTrue(cc.getRoomInfo("amy", "t_room").contains("取茶室t_room信息成功"));
        // Asked about a user, the client answers with an empty string.
        assertEquals("", cc.getUserInfo("amy", "t_room", "admin"));
        assertTrue(cc.sendAnnounce("amy", "t_room", "hi").contains("无权发布茶室公告"));
        assertTrue(cc.kicksb("amy", "t_room", "bob").contains("无权踢人"));
        // ReName answers with the new nick, which the following calls use.
        assertEquals("bill", cc.ReName("bob", "t_room", "bill"));
        assertTrue(cc.jumptoroom("bill", "t_room", "t_room2").contains("成功跳转"));
        // After the jump, only bill is listed in t_room2.
        assertEquals("\r\naddnicks('bill')", cc.pollList("bill", "t_room2"));
        assertTrue(cc.logout("bill", "t_room2").contains("Logged out of Chat"));
        // Logging out the same nick a second time fails because the user is already gone, and a
        // later poll reports him missing.
        assertTrue(cc.logout("bill", "t_room2").contains("error logging out-出错:用户不存在"));
        assertTrue(cc.poll("bill", "t_room2").contains("showmsg('-出错:用户bill不存在"));
    }
}
