/*
 * Runs a chat service over HTTP in which every request carries a mode parameter, and service
 * dispatches on it. The rooms table maps each room name to a ChatRoom whose UserList holds one
 * message queue per nick. Rooms are loaded from sq_chatroom in init, which then starts this object
 * as a background reaper thread that drops nicks idle past TIMEOUT. Login binds a nick to an HTTP
 * session by storing that nick's queue object in the session under nickKey, and later commands are
 * checked against it. Replies are plain text lines: "+OK" followed by a payload or by lines ending
 * with ".", or a single line starting with "-".
 */
package com.alvavel.chat;

import cn.js.fan.db.Conn;
import cn.js.fan.util.ParamUtil;
import cn.js.fan.util.StrUtil;
import cn.js.fan.web.Global;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * The Runnable side is the reaper loop in run; init starts it on this same instance, so it shares
 * the rooms table with the request threads.
 */
public class chatservlet extends HttpServlet implements Runnable {
  private static final String CONTENT_TYPE = "text/html; charset=utf-8";
  /**
   * Separates the fields inside one entry: the parts of a nickKey, the room name from its user
   * count in roomlist, and the kind from the nick in bulletin messages.
   */
  public final static String infg = "#$#";
  /**
   * Separates one room entry from the next in the single roomlist payload line.
   */
  public final static String outfg = "#*#";
  /**
   * Room name to ChatRoom. It is read by request threads and by the reaper, and changed by
   * initroom, addroom and delroom.
   */
  private Hashtable rooms = new Hashtable();
  private static final String defaultStartpage = "index.jsp";

  //the thread which reaps inactive users
  private Thread reaper;
  //user timeout in msec.- here is 30 seconds
  protected static final int TIMEOUT = 30000;
  /**
   * Answers the admin, site-login and room-manager checks that service makes before privileged
   * modes.
   */
  private Privilege privilege = new Privilege();
  
  /**
   * Receives the database errors from initroom and the roominfo and getuserinfo modes.
   */
  Logger logger = Logger.getLogger(chatservlet.class.getName());

  //Load the chat rooms from the database
  public void initroom() {
    // Each row's name becomes a key with a fresh, empty ChatRoom, so a repeated name keeps only
    // the last ChatRoom made. On a SQLException the error is logged and rooms keeps whatever rows
    // were read before it.
    ResultSet rs = null;
    String sql = "select name from sq_chatroom";
    Conn con = new Conn(Global.getDefaultDB());
    try {
      rs = con.executeQuery(sql);
      // executeQuery may hand back null, and then no rooms are loaded.
      if (rs != null) {
        while (rs.next()) {
          rooms.put(rs.getString(1), new ChatRoom());
        }
      }
    }catch(SQLException e) {
      logger.error("initroom:" + e.getMessage());
    }
    finally {
      try {
        if (rs!=null) rs.close(); rs = null;
      }
      catch (SQLException e) {}
      con.close();
    }
  }

  /**
   * Synchronized on the servlet, so addroom and delroom run one at a time. The reply is an HTML
   * page that lists every room with its user count.
   */
  public synchronized void addroom(HttpServletResponse response, 
                                   String newroom) throws ServletException, IOException {
    // If the name already exists, its ChatRoom and the users in it are kept and nothing is
    // replaced.
    rooms.putIfAbsent(newroom, new ChatRoom());
    response.setContentType("text/html;charset=utf-8");
    PrintWriter out = response.getWriter();
    out.println("");
    out.println("<head><title>chatservlet</title></head>");
    out.println("<B>添加成功!</B>");
    out.println("房间列表<br>");

        // Each room prints as its name followed by its count in brackets, in the Hashtable's
        // enumeration order.
        Enumeration allrooms = rooms.keys();
        while (allrooms.hasMoreElements()) {
            String thisroom = (String) allrooms.nextElement();
            out.println(thisroom);
            out.println("&nbsp;(");
            out.println(((ChatRoom) rooms.get(thisroom)).getUsers().userNum());
            out.println(")<br>");
        }
    out.println("");
    
      
  }
  /**
   * After removal, any later request naming this room fails at the room lookup in service with the
   * "deleted" error. The users who were in it get no message.
   */
  public synchronized void delroom(HttpServletResponse response, String room) throws ServletException, IOException {
    rooms.remove(room);
    response.setContentType("text/html;charset=utf-8");
    PrintWriter out = response.getWriter();
    out.println("");
    out.println("<head><title>chatservlet</title></head>");
    out.println("<B>删除成功!</B>");
    out.println("房间列表<br>");

        Enumeration allrooms = rooms.keys();
        while (allrooms.hasMoreElements()) {
            String thisroom = (String) allrooms.nextElement();
            out.println(thisroom);
            out.println("&nbsp;(");
            out.println(((ChatRoom) rooms.get(thisroom)).getUsers().userNum());
            out.println(")<br>");
        }
    out.println("");
  }

    public void init() throws ServletException {
        super.init();
        // Rooms are loaded before the reaper starts, so its first sweep already sees them.
        initroom();
        // run the reaper one priority below the current thread
        int currPriority = Thread.currentThread().getPriority();
        // One step below the caller, e.g. 5 gives 4; at MIN_PRIORITY (1) it stays 1, because
        // setPriority rejects values below that.
        int newPriority = (currPriority == Thread.MIN_PRIORITY) ? 
                           Thread.MIN_PRIORITY : currPriority - 1;
        // start the servlet reaper thread
        reaper = new Thread(this, "ChatReaper");
        // As a daemon the reaper does not keep the JVM alive on its own.
        reaper.setDaemon(true);
        reaper.setPriority(newPriority);
        reaper.start();
    }


  // the session key under which a login keeps its nick's message queue
  private String nickKey(String room, String user) {
    // Room "lobby" and nick "amy" give "chatnick#$#lobby#$#amy", so the same nick in two rooms
    // uses two separate session keys.
    return "chatnick" + infg + room + infg + user;
  }

  //Process the HTTP Get request
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    response.setContentType("text/html;charset=utf-8");
    PrintWriter out = response.getWriter();
    out.println("");
    out.println("<head><title>chatservlet</title></head>");
    out.println("");
    out.println("<p>收到一个GET信息.The servlet has received a GET. This is the reply.</p>");
    out.println("");
  }
  //Clean up resources
  public void destroy() {
    super.destroy();
    if (reaper != null && reaper.isAlive())
            reaper.stop();
  }


    /**
     * Any request without a query string is redirected to the startpage init parameter, or to
     * index.jsp if it is not set. This includes a POST that sends its fields only in the body. The
     * checks then run in order: room-independent modes, the admin-only delroom, the room lookup,
     * and the nick and session checks. Each mode's branch ends with a return, so the final error
     * is reached only by an unknown mode.
     */
    public void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {

        if (req.getQueryString() == null) {
            if (getInitParameter("startpage") == null)
                res.sendRedirect(defaultStartpage);
            else
                res.sendRedirect(getInitParameter("startpage"));
            return;
        }

        // Every reply after this point is a protocol line rather than HTML, except the admin pages
        // and roomlist1.
        String mode = req.getParameter("mode");
        if (mode == null) {
            sendError(res, "未设发送模式");
            return;
        }

        if (mode.equals("roomlist")) {
            roomlist(res);
            return;
        }
        else if (mode.equals("roomlist1")) {
            roomlist1(res);
            return;
        }
        else if (mode.equals("addroom")) {
          String newroom = ParamUtil.get(req, "newroom", false);
          if (newroom==null) {
            sendError(res, "消息为空");
            return;
          }
          if (privilege.isUserPrivValid(req, "admin")) {
            addroom(res, newroom);
          }
          else
            sendError(res, "您不是管理员,无权添加茶室");
            // This return sits outside the else, so both branches of addroom stop here and never
            // reach the room lookup.
            return;
      }


      String user = ParamUtil.get(req, "user");
      String room = ParamUtil.get(req, "room");
      if (mode.equals("delroom")) {
        if (privilege.isUserPrivValid(req, "admin"))
          delroom(res, room);
        else
          sendError(res, "您不是管理员,无权删除茶室");
        return;
      }

        // Covers a room name that was never present, one that delroom removed, and a missing room
        // parameter.
        ChatRoom myroom = (ChatRoom) rooms.get(room);
        if (myroom == null) {
            sendError(res, "茶室" + room + "已被删除!");
            return;
        }
        UserList users = myroom.getUsers();

        // list is the only mode inside a room that works without a nick.
        if (user == null && !mode.equals("list")) {
            sendError(res, "用户尚未设置");
            return;
        }

        // a nick in the room is used only by the session that logged it in
        if (!mode.equals("login") && !mode.equals("list")) {
            if (!users.exist(user)) {
                sendError(res, "用户不存在");
                return;
            }
            // Compares object identity. The session must hold the exact queue now registered for
            // the nick, so a nick that was dropped and added again by another session leaves the
            // older session rejected.
            if (users.list.get(user) != req.getSession(true).getAttribute(nickKey(room, user))) {
                sendError(res, "呢称" + user + "不是您登录的");
                return;
            }
        }

        if (mode.equals("login")) {
          // A site login is required before a chat nick can be claimed.
          if (!privilege.isUserLogin(req)) {
            sendError(res, "您尚未登录，请从正确的入口进入!");
            return;
          }
            if (users.exist(user)) {
                sendError(res, "用户已存在,请使用其他呢称登录!");
                return;
            }
            if (!users.add(user)) {
                sendError(res, "未能加入用户");
                return;
            }
            // Reads the queue only after add succeeded, so the value stored in the session is the
            // object that the check in 210 later compares against.
            req.getSession(true).setAttribute(nickKey(room, user), users.list.get(user));
            // Every login announces "login#$#nick" through the room's message list, sent as
            // yxbulletin.
            users.addMessage(new Message("yxbulletin", "login" + infg + user));
            log("The user " + user + "logged in.");
            sendResp(res, "User logged in.");
            return;
        }
        else if (mode.equals("logout")) {
            if (!users.exist(user)) {
                sendError(res, "用户不存在");
                return;
            }
            // Dropping the nick removes its queue from users.list. Any session still holding the
            // old queue then fails the identity check.
            if (!users.drop(user)) {
                sendError(res, "删除用户时出错");
                return;
            }
            users.addMessage(new Message("yxbulletin", "logout" + infg + user));
            log("用户 " + user + " 退出.");
            sendResp(res, "用户退出");
            return;
        }
        else if (mode.equals("poll")) {
            if (!users.exist(user)) {
                sendError(res, "用户不存在");
                return;
            }
            // Writes the nick's pending messages first and calls resetUser only after the reply
            // has been written.
            returnMessages(res, users.getMessage(user));
            users.resetUser(user);
            return;
        }
        else if (mode.equals("send")) {
            String usermsg = ParamUtil.get(req, "message");
            if (usermsg == null) {
                sendError(res, "消息为空");
                return;
            }
            // The sender's nick goes on the message, and the reply confirms only that the message
            // was queued.
            users.addMessage(new Message(user, usermsg));
            sendResp(res, "消息已加入.");
            return;
        }
        else if (mode.equals("list")) {
            returnUserList(res, room);
            return;
        }
        else if (mode.equals("rename")) {
          // The new nick must be free. After that the steps run in a fixed order: a notice to the
          // old queue, drop the old nick, add the new one, bind the session, then announce to the
          // room.
          String newusername = ParamUtil.get(req, "newusername");
          if (users.exist(newusername)) {
              sendError(res, "用户已存在,请使用其他呢称在线改名!");
                return;
            }
          ((MessageQueue) users.list.get(user)).
              add(new Message("yxbulletin", "rename" + infg + user + infg + newusername));
            if (!users.drop(user)) {
                sendError(res, "更名时删除用户" + user + "出错");
                return;
            }
            if (!users.add(newusername)) {
                sendError(res, "更名时未能加入用户" + newusername);
                return;
            }
            // Binds the new nick's queue under a new session key; the key for the old nick is not
            // removed.
            req.getSession(true).setAttribute(nickKey(room, newusername), users.list.get(newusername));
            users.addMessage(new Message("yxbulletin", "rename" + infg + user + infg + newusername));
            log("The user " + user + "is renamed as" + newusername + ".");
            sendResp(res, "User is renamed.");
            return;
        }
        else if (mode.equals("jumptoroom")) {
          // The user is added to the target room before being dropped from the current one. A
          // failed add therefore leaves the user untouched in the old room.
          String newroom = ParamUtil.get(req, "newroom");
          if (!rooms.containsKey(newroom)) {
            sendError(res, newroom + "不存在!");
            return;
          }
          UserList newroomusers = ((ChatRoom) rooms.get(newroom)).getUsers();
          if (!newroomusers.add(user)) {
                sendError(res, "已有同名用户跳转时未能加入用户" + newroom);
                return;
          }
          // Binds the session to the nick in the target room, so the next request naming newroom
          // passes the identity check.
          req.getSession(true).setAttribute(nickKey(newroom, user), newroomusers.list.get(user));
          newroomusers.addMessage(new Message("yxbulletin", "info" + infg + user + "跳转至" + newroom));
          users.addMessage(new Message("yxbulletin", "info" + infg + "用户" + user + "跳转至" + newroom));

          // If this drop fails, the nick remains in both rooms, and both an error reply and a
          // failure notice are sent.
          if (!users.drop(user)) {
                sendError(res, "跳转更名时删除用户" + user + "出错");
                users.addMessage(new Message("yxbulletin", "info" + infg + user + "跳转至" + newroom + "未能成功!"));
                return;
            }
          log("The user " + user + " has jumped to " + newroom + ".");
            sendResp(res, "User jump succeed.");

          return;
         }
      else if (mode.equals("roominfo")) {
        // Reads the topic column of the room's row.
        String sql = "select * from sq_chatroom where name=" + StrUtil.sqlstr(room);
        Conn con = null;
        ResultSet rs = null;
        try {
          con = new Conn(Global.getDefaultDB());
          rs = con.executeQuery(sql);
          // The topic goes only into the requester's own queue, so the client sees it on its next
          // poll. The HTTP reply carries only a status line.
          if (rs!=null && rs.next()) {
            MessageQueue mq = (MessageQueue) users.list.get(user);
            mq.add(new Message("yxbulletin", "info" + infg + "本室主题为:" + rs.getString("topic")));
            sendResp(res, "Get room info succeed.");
          }
          else {
            logger.error("service rooinfo 未取得信息:" + sql);
            sendError(res, "未取得茶室" + room + "的信息");
          }
        }
        catch (SQLException e) {
            logger.error("Service error:" + e.getMessage());
            sendError(res, "未取得茶室" + room + "的信息");
        }
        finally {
          try {
            if (rs!=null) rs.close();
            rs = null;
            con.close();
          } catch (SQLException e) {}
        }
        return;
      }
      else if (mode.equals("getuserinfo")) {
          // Looks up the Member row whose RegName equals the given nick.
          String nick = ParamUtil.get(req, "nick", false);
          if (nick==null) {
              sendError(res, "未输入用户名");
              return;
          }
        String sql = "select * from Member where RegName=" + StrUtil.sqlstr(nick);
        Conn con = null;
        ResultSet rs = null;
        try {
          con = new Conn(Global.getDefaultDB());
          rs = con.executeQuery(sql);
          // Email and OICQ are passed through getNullString before being shown in the requester's
          // queue.
          if (rs!=null && rs.next()) {
            MessageQueue mq = (MessageQueue) users.list.get(user);
            mq.add(new Message("yxbulletin", "info" + infg + "用户" + nick + "信息:信箱" +
                StrUtil.getNullString(rs.getString("Email")) + " OICQ " +
                StrUtil.getNullString(rs.getString("OICQ"))));
            sendResp(res, "Get room info succeed.");
          }
          else {
            MessageQueue mq = (MessageQueue) users.list.get(user);
            mq.add(new Message("yxbulletin", "info" + infg + "用户" + nick + "不存在"));
            logger.error("service getuserinfo 未取得信息:" + sql);
            sendResp(res, "Get user info failed.");
          }
        }
        catch (SQLException e) {
            logger.error("Service error:" + e.getMessage());
        }
        finally {
          try {
            if (rs!=null) rs.close();
            rs = null;
            con.close();
          } catch (SQLException e) {}
        }
        return;
      }
      else if (mode.equals("sendAnnounce")) {
          String announce = ParamUtil.get(req, "announce", false);
          if (announce==null) {
              sendError(res, "消息为空");
              return;
          }
        // Only the room manager, as decided by isManager for this user and room, may broadcast an
        // announcement.
        if (privilege.isManager(req, user, room)) {
          users.addMessage(new Message("yxbulletin", "info" + infg + "茶室公告:" + announce));
          sendResp(res, "发送茶室公告成功.");
        }
        else
          sendError(res, "您不是茶室主持,无权发布茶室公告");
        return;
      }
      else if (mode.equals("kicksb")) {
        String sb = ParamUtil.get(req, "sb", false);
        if (sb==null) {
            sendError(res, "消息为空");
            return;
        }      
        // A kick queues only a "kicksb#$#target" bulletin for the room; this code does not drop
        // the target nick.
        if (privilege.isManager(req, user, room)) {
          if (users.exist(sb)) {
            users.addMessage(new Message("yxbulletin", "kicksb" + infg + sb));
          }
          else {
            MessageQueue mq = (MessageQueue) users.list.get(user);
            mq.add(new Message("yxbulletin", "info" + infg + "用户" + sb + "不在茶室中"));
            sendResp(res, "用户" + sb + "不在茶室中.");
            return;
          }
          sendResp(res, "踢人成功.");
        }
        else
          sendError(res, "您不是茶室主持,无权踢人");
        return;
      }


        sendError(res, "非法的问询模式.");
    }
    
    /**
     * Builds an HTML room list for a frame. Each link calls jumptoroom in the parent's
     * chatappletarea frame, if that function exists there. On load the page calls
     * talkarea.setinterfaceclr, if defined.
     */
    public void roomlist1(HttpServletResponse response) throws ServletException, IOException {

        response.setContentType("text/html;charset=utf-8");
        PrintWriter out = response.getWriter();
        out.println("");
        out.println("<head><title>chatservlet</title></head>");
        out.println("<SCRIPT LANGUAGE=javascript>");
        out.println("<!--");
        out.println("function jumptoroom(room)");
        out.println("{");
        out.println("   if (typeof(window.parent.chatappletarea.jumptoroom)=='function')");
        out.println("        window.parent.chatappletarea.jumptoroom(room)");
        out.println("}");
        out.println("function setroom(room)");
        out.println("{");
        out.println("    myroom.innerText = room");
        out.println("}");
        out.println("//-->");
        out.println("</SCRIPT>");

            out.println("<SCRIPT ID=clientEventHandlersJS LANGUAGE=javascript>");
            out.println("<!--");
            out.println("function window_onload() {");
            out.println("if (typeof(window.parent.talkarea.setinterfaceclr)=='function')");
            out.println("    window.parent.talkarea.setinterfaceclr()");
            out.println("}");
            out.println("//-->");
            out.println("</SCRIPT>");
        out.println("");
        out.println("房间列表<br>");
        Enumeration allrooms = rooms.keys();
        while (allrooms.hasMoreElements()) {
            String thisroom = (String) allrooms.nextElement();
            out.println("<A href=javascript:jumptoroom('" + thisroom + "')>" + thisroom + "</A>");
            out.println("&nbsp;(");
            out.println(((ChatRoom) rooms.get(thisroom)).getUsers().userNum());
            out.println(")<br>");
        }
        out.println("");
    }
    /**
     * The reply is "+OK", then one line holding all rooms, then ".". For example, rooms lobby with
     * 3 users and music with 0 give "lobby#$#3#*#music#$#0", in enumeration order.
     */
    public void roomlist(HttpServletResponse res) throws ServletException, IOException {
        String allrooms = "";
        
        try {
            // An Expires time equal to now keeps caches from serving an older list on the next
            // call.
            res.setDateHeader("Expires", System.currentTimeMillis());
            PrintStream pout = new PrintStream(res.getOutputStream());
            pout.print("+OK\r\n");
            Enumeration eallrooms = rooms.keys();
            while (eallrooms.hasMoreElements()) {
                String thisroom = (String) eallrooms.nextElement();
                // The first room is written without a leading outfg, so separators appear only
                // between entries.
                if (allrooms.equals(""))
                    allrooms = thisroom;
                else
                    allrooms = allrooms + outfg + thisroom;
                allrooms = allrooms + infg + ((ChatRoom) rooms.get(thisroom)).getUsers().userNum();
            }
            pout.print(allrooms + "\r\n");
            pout.print(".\r\n");
            pout.flush();
            pout.close();
        } catch (IOException e) { }

    }

    /**
     * Errors are a single line starting with "-" and have no closing "." line. Unlike the success
     * replies, no Expires header is set.
     */
    protected void sendError(HttpServletResponse res, String error) {
        try {
            PrintStream pout = new PrintStream(res.getOutputStream());
            pout.print("-出错:" + error + "\r\n");
            pout.flush();
            pout.close();
        } catch (IOException e) { }
    }

    /**
     * Each sweep checks every room for nicks that inactive reports for TIMEOUT. Each such nick is
     * dropped and "Dropping#$#nick" is announced. The thread then sleeps TIMEOUT before the next
     * sweep, so a removal can come up to one interval after the limit is passed.
     */
    public void run() {
        while (!Thread.interrupted()) {
            // Works from a key snapshot, so rooms added during a sweep wait until the next one.
            Enumeration allrooms = rooms.keys();
            while (allrooms.hasMoreElements()) {

                ChatRoom croom = (ChatRoom) rooms.get(allrooms.nextElement());
                // a room deleted since the keys were taken
                if (croom == null)
                    continue;
                UserList users = croom.getUsers();
                Enumeration inactive = users.inactive(TIMEOUT);

                while (inactive.hasMoreElements()) {
                    String user = (String) inactive.nextElement();
                    users.drop(user);
                    users.addMessage(new Message("yxbulletin", "Dropping" + infg + user));
                    log("User " + user + " timed out. Dropped from chat.");
                }
            }
            try {
                Thread.sleep(TIMEOUT);
            } catch (InterruptedException ignored) { }
        }
    }

    /**
     * Short success reply: a single "+OK text" line with no closing "." line.
     */
    protected void sendResp(HttpServletResponse res, String resp) {
        try {
            res.setDateHeader("Expires", System.currentTimeMillis());
            PrintStream pout = new PrintStream(res.getOutputStream());
            pout.print("+OK " + resp + "\r\n");
            pout.flush();
            pout.close();
        } catch (IOException e) { }
    }

    /**
     * Each Message is written in its toString form, one per line, between "+OK" and the closing
     * "." line.
     */
    protected void returnMessages(HttpServletResponse res, Enumeration messagelist) {
        try {
            res.setDateHeader("Expires", System.currentTimeMillis());
            PrintStream pout = new PrintStream(res.getOutputStream());
            pout.print("+OK\r\n");
            while (messagelist.hasMoreElements()) {
                Message message = (Message) messagelist.nextElement();
                pout.print(message + "\r\n");
            }
            pout.print(".\r\n");
            pout.flush();
            pout.close();
        }
        catch (IOException e) { }
    }

    protected void returnUserList(HttpServletResponse res, String room) {
        // Looks up the room again by name; service has already rejected rooms that are missing.
        UserList users = ((ChatRoom) rooms.get(room)).getUsers();
        try {
            res.setDateHeader("Expires", System.currentTimeMillis());
            PrintStream pout = new PrintStream(res.getOutputStream());
            pout.print("+OK\r\n");
            // Prints one nick per line from the UserList's list enumeration.
            Enumeration userlist = users.list();
            while (userlist.hasMoreElements()) {
                pout.print(userlist.nextElement());
                pout.print("\r\n");
            }
            pout.print(".\r\n");
            pout.flush();
            pout.close();
        } catch (IOException e) { }
    }
}
