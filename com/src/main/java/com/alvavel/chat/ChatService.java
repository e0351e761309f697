/*
 * Runs a polling chat server as a servlet. Rooms live in an in-memory table keyed by room name and
 * are loaded from sq_chatroom at init. Each room holds a UserList whose per-user queues collect
 * Message objects. Clients call service with a mode parameter; each mode reads or changes one
 * room's users or queues, and answers in a line protocol of "+OK" or "-出错:" lines, where
 * multi-line replies end with a lone "." line. A daemon reaper thread started in init shares the
 * same room table and, every TIMEOUT milliseconds, drops the users that UserList reports as
 * inactive and broadcasts a notice. Every three-argument Message built here also writes a database
 * row, so each notice is stored as well as queued.
 */
package com.alvavel.chat;

import cn.js.fan.db.Conn;
import cn.js.fan.util.ParamUtil;
import cn.js.fan.util.StrUtil;
import cn.js.fan.web.Global;

import com.alvavel.oa.Config;
import com.alvavel.oa.person.UserDb;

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
 * Acts as both the request handler and the reaper's Runnable, so service and run work on the same
 * rooms table from different threads; Hashtable synchronizes each single call but not a whole scan
 * of its keys.
 */
public class ChatService extends HttpServlet implements Runnable {
    private static final String CONTENT_TYPE = "text/html; charset=utf-8";
    /**
     * Field separator inside message text and between a sender and its text, e.g. "login#$#alice";
     * Message.saveMessage splits on the same three characters.
     */
    public static final String infg = "#$#";
    /**
     * Separates room entries in the roomlist reply, while infg separates each room name from its
     * user count.
     */
    public static final String outfg = "#*#";

    /**
     * Maps room name to ChatRoom; initroom fills it, addroom and delroom change it, and every mode
     * and the reaper read it.
     */
    private Hashtable rooms = new Hashtable();

    private static final String defaultStartpage = "index.jsp";

    private Thread reaper;

    /**
     * Idle limit in milliseconds, used both for UserList.inactive and as the reaper's sleep; init
     * replaces the 50000 default with refresh_offline times 1000, so a setting of 30 gives 30000.
     */
    protected static int TIMEOUT = 50000; // 50 seconds
    private Privilege privilege = new Privilege();
    Logger logger = Logger.getLogger(ChatService.class.getName());


    /**
     * Initialize the rooms from the database
     */
    public void initroom() {
    	ResultSet rs = null;
    	String sql = "select name from sq_chatroom";
    	Conn conn = new Conn(Global.getDefaultDB());
    	try {
			rs = conn.executeQuery(sql);
			if (rs!=null) {
				// Each stored name becomes an empty ChatRoom; a repeated name just replaces one
				// empty room with another.
				while (rs.next()) {
					rooms.put(rs.getString(1), new ChatRoom());	
				}
			}
		} catch (SQLException e) {
			// A query failure is only logged, so the rooms read before it stay loaded and init
			// carries on.
			logger.error("initroom:" + e.getMessage());
		}finally{
			if (conn != null) {
				conn.close();
				conn = null;
			}
		}
    }

    public void addroom(HttpServletResponse response,String newroom) throws ServletException, IOException {
        // A name that already exists keeps its ChatRoom and its users; only a new name gets an
        // empty room, and the same success page is sent either way.
        rooms.putIfAbsent(newroom, new ChatRoom());
        response.setContentType("text/html;charset=utf-8");
        PrintWriter out = response.getWriter();
        out.println("");
        out.println("<head><title>chatservlet</title></head>");
        out.println("<B>添加成功!</B>");     
        out.println("房间列表<br>");
        // Each room is listed with its current user count, in Hashtable key order, which is not
        // sorted.
        Enumeration allrooms = rooms.keys();
        while(allrooms.hasMoreElements()){
        	 String thisroom = (String)allrooms.nextElement();
        	 out.println(thisroom);
        	 out.println("&nbsp;(");
        	 out.println(((ChatRoom)rooms.get(thisroom)).getUsers().userNum());
        	 out.println(")<br>");
        }
        out.println("");
    }
    
    public void delroom(HttpServletResponse response, String room) throws ServletException, IOException {
        // Removing the entry discards the room's UserList; later requests naming that room get the
        // deleted-room error in service, and the reaper no longer visits it.
        rooms.remove(room);
        response.setContentType("text/html;charset=utf-8");
        PrintWriter out = response.getWriter();
        out.println("");
        out.println("<head><title>chatservlet</title></head>");
        out.println("<B>删除成功!</B>");     
        out.println("房间列表<br>");
        Enumeration allrooms = rooms.keys();
        while(allrooms.hasMoreElements()){
        	 String thisroom = (String)allrooms.nextElement();
        	 out.println(thisroom);
        	 out.println("&nbsp;(");
        	 out.println(((ChatRoom)rooms.get(thisroom)).getUsers().userNum());
        	 out.println(")<br>");
        }
        out.println("");
    }
    
    /**
     * The rooms must be loaded before the reaper starts, because run iterates the same table from
     * its first pass.
     */
    public void init() throws ServletException {
        // Do whatever an init() in HttpServlet would do
        super.init();
        // now do rest of our own init stuff
        // initialize all the rooms
        initroom();
        Config cfg = new Config();
        int refresh_offline = cfg.getInt("refresh_offline");
        // The config value is taken as seconds and turned into milliseconds for inactive and
        // Thread.sleep.
        TIMEOUT = refresh_offline * 1000;
		// start the reaper thread
		// first get the current thread priority
		int currPriority = Thread.currentThread().getPriority();
		// One step below the caller's priority but never below MIN_PRIORITY; e.g. a caller at 5
		// gives the reaper 4, and a caller at 1 keeps 1.
		int newPriority = (currPriority == Thread.MIN_PRIORITY) ? Thread.MIN_PRIORITY : (currPriority-1);
		reaper = new Thread(this, "ChatReaper");
		// As a daemon, the reaper does not keep the JVM running on its own.
		reaper.setDaemon(true);
		reaper.setPriority(newPriority);
		reaper.start();
    }

    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws ServletException,
            IOException {
        response.setContentType("text/html;charset=utf-8");
        PrintWriter out = response.getWriter();
        out.println("");
        out.println("<head><title>chatservlet</title></head>");
        out.println("");
        out.println("<p>收到一个GET信息." +
                    "The servlet has received a GET. This is the reply.</p>");
        out.println("");
    }
    
    /**
     * Clean up resources allocated during init()
     */
	public void destroy() {
		// Do whatever the destroy method in the super class would do
		super.destroy();
		// Now do whatever we do in our own classes in the destroy() method..In
		// this case, stop the reaper thread.
		// Make sure the thread is alive before invoking the stop
		if (reaper != null && reaper.isAlive()) {
			// The null check covers a servlet destroyed before init created the thread.
			reaper.stop();
		}
	} 
    /**
     * This service method is invoked each time to handle a request from client.
     * Within a single service method the same thread will process a request completely.
     * @param req
     * @param res
     * @throws IOException
     * @throws ServletException
     */
    public void service(HttpServletRequest req,
                        HttpServletResponse res) throws IOException,
            ServletException {

        String user = null;
        // First, see if any query string is specified. If not, return
        // a redirect to client to the default servlet
        if (req.getQueryString() == null) {
            // if default jsp page is set by init parameter, send the redirect
            // to that page
            if (getInitParameter("startpage") == null) {
                // direct to default jsp page
                res.sendRedirect(defaultStartpage);
            } else {
                // forward to the startpage specified by servlet initialization
                // parameter
                res.sendRedirect(getInitParameter("startpage"));
            }
            return;
        }

        // Modes onlineCount, roomlist, roomlist1 and addroom are handled before user and room are
        // read, so they need neither parameter; every later mode needs a room that exists in the
        // table.
        String mode = req.getParameter("mode");
        if (mode == null) {
            sendError(res, "未设发送模式");
            return;
        }
        
        if (mode.equals("onlineCount")){
        	// Sums userNum over all rooms and replies with the bare number, with no +OK line; e.g.
        	// rooms holding 3 and 2 users give "5".
        	int count=0;
        	Enumeration eallrooms = rooms.keys();
        	while(eallrooms.hasMoreElements()){
        		String r = (String)eallrooms.nextElement();
        		UserList users = ((ChatRoom)rooms.get(r)).getUsers();
        		count+=users.userNum();
        	}
        	// Setting Expires to the current time marks the reply as already stale, so polling
        	// clients do not reuse a cached answer.
        	res.setDateHeader("Expires", System.currentTimeMillis());
	        PrintStream pout = new PrintStream(res.getOutputStream(), true, "UTF-8");
	        pout.print("" + count);
	        pout.flush();
			pout.close();
            return;
        }
        
        if (mode.equals("roomlist")){
            // Gives the machine-readable list in the +OK/"." line format; roomlist1 gives an HTML
            // page with links instead.
            roomlist(res);
            return;
        }
        
        
        if (mode.equals("roomlist1")){
            roomlist1(res);
            return;
        }
        if (mode.equals("addroom")){
            String newroom = ParamUtil.get(req, "newroom",false);
			// Only a null name is refused here; whether the name is new is left to addroom.
			if (newroom==null) {
	            sendError(res,"消息为空");
	            return;
			}
            // Only callers that pass the admin privilege check may create a room; the same check
            // guards delroom below.
            boolean isValid = privilege.isUserPrivValid(req,"admin");
            if(!isValid){
            	sendError(res,"您不是管理员,无权添加茶室");
                return;            	
            }
            else
            	addroom(res,newroom);
			return;
        }
      		
        user = ParamUtil.get(req, "user");

        String room = ParamUtil.get(req, "room");

        if (mode.equals("delroom")){
                boolean isValid = privilege.isUserPrivValid(req,"admin");
                if(!isValid){
                	sendError(res,"您不是管理员,无权删除茶室");
                    return;            	
                }
                else
                	delroom(res, room);
                return;
        }
      	
        
        // Get the instance for this room
        ChatRoom myroom = (ChatRoom) rooms.get(room);
        // A null here means the room was never created or was removed by delroom; every later mode
        // relies on myroom being present.
        if (myroom==null){
        	sendError(res,"茶室" + room + "已被删除!");
            return;        	
        }
        // The room's UserList holds each user's MessageQueue under the user's name and is what
        // every remaining mode reads or changes; all of them except list need the user parameter.
        UserList users = myroom.getUsers();
        // If user not set, that's an error
        if (user == null && !mode.equals("list")) {
            sendError(res, "用户尚未设置");
            return;
        }

        // Determine what mode of interaction is requested and behave accordingly
        // Valid modes are: login, logout, poll, send, get new messages..

        if (mode.equals("login")) {
            // Make sure user not already logged in. If he
            // is, return error

            if (users.exist(user)) {
                // A nickname already present in this room is refused, which keeps the queue keys
                // in the room unique.
                sendError(res, "用户已存在,请使用其他呢称登录!");
                return;
            }

            // add user
            if (users.add(user)) {
                // Also add a message saying user has logged in so that other
                // participants can be updated
                users.addMessage(new Message("yxbulletin", "login" + infg + user,
                                             room));
                // log message
                log("The user " + user + "logged in.");
                sendResp(res, "User logged in.");
            } else {
                // If add returns false, no login bulletin is queued or stored.
                sendError(res, "未能加入用户");
            }
            return;

        } else if (mode.equals("logout")) {
            // Make sure user exists before logout.
            if (users.exist(user)) {
                // Now drop the user
                if (users.drop(user)) {
                    // Send a message to list of users informing of logout
                    users.addMessage(new Message("yxbulletin", "logout" + infg + user,
                                                 room));

                    // log the message
                    log("用户 " + user + " 退出.");
                    sendResp(res, "用户退出");
                } else {
                    sendError(res, "删除用户时出错");
                }
            } else {
                // Logging out a name that is not in the room is reported as an error.
                sendError(res, "用户不存在");
            }
            return;

        } else if (mode.equals("poll")) {
            // Make sure user exists
            if (users.exist(user)) {
                // Return all new messages
                returnMessages(res, users.getMessage(user));
                // Reset user's queue
                users.resetUser(user);
                // By this point the messages have been written out and the queue reset, in that
                // order.
                return;
            } else {
                // The name was never added to this room or has since been dropped by logout,
                // rename, jump or the reaper, so the client is told to log in again.
                sendError(res, "用户" + user + "不存在，请尝试重新登录！");
            }
            return;

        } else if (mode.equals("send")) {
            // Get the message
            String usermsg = ParamUtil.get(req, "message");
            // Only a missing message is refused here; Message.saveMessage reads fields 1 to 6 of
            // the text split on infg.
            if (usermsg == null) {
                sendError(res, "消息为空");
                return;
            }
            // Add message to everyone's list
            users.addMessage(new Message(user, usermsg, room));
            sendResp(res, "消息已加入.");
            return;

        } else if (mode.equals("list")) {
            // list needs no user; returnUserList relies on the room check above.
            returnUserList(res, room);
            return;

        } else if (mode.equals("rename")) {
            String newusername = ParamUtil.get(req,"newusername");
            if (!users.exist(user)) {
                sendError(res, "用户不存在");
                return;
            }
            if (users.exist(newusername)) {
                sendError(res, "用户已存在,请使用其他呢称在线改名!");
                return;
            } else {
                // The rename notice goes into the old name's own queue before that name is
                // dropped, and goes to the room again after the new name is added; each of the two
                // Messages writes its own row.
                MessageQueue mq = (MessageQueue) users.list.get(user);
                mq.add(new Message("yxbulletin", "rename" + infg + user + infg + newusername, room));
                if (users.drop(user)) {
                    if (!users.add(newusername)) {
                        sendError(res, "更名时未能加入用户" + newusername);
                        return;
                    }
                    users.addMessage(new Message("yxbulletin",
                            "rename" + infg + user + infg + newusername,
                            room));
                    // log message
                    log("The user " + user + "is renamed as " + newusername + ".");
                    sendResp(res, "User is renamed.");
                } else {
                    sendError(res, "更名时删除用户" + user + "出错");
                }
            }
            return;

        } else if (mode.equals("jumptoroom")) {
            String newroom = ParamUtil.get(req,"newroom");
            if (!users.exist(user)) {
                sendError(res, "用户不存在");
                return;
            }
            if (!rooms.containsKey(newroom)) {
                sendError(res, newroom+"不存在!");
                return;
            } else {
                UserList newroomusers = ((ChatRoom)rooms.get(newroom)).getUsers();
                // The user is added to the target room first and dropped from the current one only
                // after both rooms are notified; if the add fails, the user stays only in the
                // current room.
                if (newroomusers.add(user)) {
                    //通知新旧茶室用户跳转
                    newroomusers.addMessage(new Message("yxbulletin", "info" + infg + user + "跳转至" + newroom, room));
                    users.addMessage(new Message("yxbulletin", "info" + infg + "用户" + user + "跳转至" + newroom, room));
                    if (!users.drop(user)) {
                        sendError(res, "跳转更名时删除用户" + user + "出错");
                        //通知旧茶室跳转失败
                        users.addMessage(new Message("yxbulletin", "info" + infg + user + "跳转至" + newroom + "未能成功!", room));
                        return;
                    }
                } else {
                    sendError(res, "已有同名用户跳转时未能加入用户" + newroom);
                    return;
                }

                // log message
                log("The user " + user + " has jumped to " + newroom + ".");
                sendResp(res, "User jump succeed.");
            }
            return;

        } else if (mode.equals("roominfo")) {
            if (!users.exist(user)) {
                sendError(res, "用户不存在");
                return;
            }
            // Reads the topic column of the room's sq_chatroom row; the room name goes through
            // StrUtil.sqlstr before it is joined into the SQL.
            String sql = "select * from sq_chatroom where name=" + StrUtil.sqlstr(room);
            Conn con = null;
        	ResultSet rs = null;
            try {
            	con = new Conn(Global.getDefaultDB());
                rs = con.executeQuery(sql);
                if (rs != null && rs.next()) {
                	// The topic is queued only for the requesting user, not broadcast to the room.
                	MessageQueue mq = (MessageQueue)users.list.get(user);
                	mq.add(new Message("yxbulletin", "info" + infg + "本室主题为:" + rs.getString("topic") , room));  
                	sendResp(res, "Get room info succeed.");
                }
                else {
                	logger.error("service rooinfo 未取得信息:"+sql);
                	sendError(res, "未取得茶室" + room + "的信息");
                }
            } catch (SQLException e) {
            	logger.error("Service error:"+e.getMessage());
            	sendError(res, "未取得茶室" + room + "的信息");
			}
        	finally {
        		// Errors while closing are ignored, so the reply already written stands.
        		try {
        			if (rs!=null) {
        				rs.close();
        				rs = null;
        			}
        			con.close();
        		}
        		catch (SQLException e) {
        			
        		}
        	}
            return;

        } else if (mode.equals("getuserinfo")) {
            // nick names the account looked up through UserDb, while user is the requester whose
            // queue receives the result.
            String nick = ParamUtil.get(req,"nick",false);
            if (nick==null) {
                sendError(res, "未输入用户名");
                return;
            }
            if (!users.exist(user)) {
                sendError(res, "用户不存在");
                return;
            }
        	UserDb ud = new UserDb();
        	ud = ud.getUserDb(nick);
            if (ud!=null && ud.isLoaded()) {
            	MessageQueue mq = (MessageQueue)users.list.get(user);
            	mq.add(new Message("yxbulletin", "info" + infg + "用户" + nick + "信息:信箱" + StrUtil.getNullString(ud.getEmail()) + " QQ " + ud.getQQ(), room));  
            	sendResp(res, "Get room info succeed.");
            }
            else {
                // A missing account is still answered with +OK; the not-found text goes only to
                // the requester's queue.
                MessageQueue mq = (MessageQueue)users.list.get(user);
                mq.add(new Message("yxbulletin", "info" + infg + "用户" + nick + "不存在", room));
                logger.error("service getuserinfo 未取得信息:"+nick);
            	sendResp(res, "Get user info failed.");
            }
            return;

        } else if (mode.equals("sendAnnounce")) {
            String announce = ParamUtil.get(req,"announce",false);
            if (announce == null) {
                sendError(res, "消息为空");
                return;
            }
            // Privilege.isManager decides from the request, user and room; the announcement then
            // goes to every queue in the room.
            if (privilege.isManager(req,user,room)) {
                users.addMessage(new Message("yxbulletin", "info" + infg + "茶室公告:" + announce, room));
                sendResp(res, "发送茶室公告成功.");
            } else {
                sendError(res, "您不是茶室主持,无权发布茶室公告");
            }
            return;

        } else if (mode.equals("kicksb")) {
            String sb = ParamUtil.get(req,"sb",false);
            if (sb==null) {
                sendError(res, "消息为空");
                return;
            }
            if (privilege.isManager(req,user,room)) {
                // Add message to everyone's list
            	if (users.exist(sb)) {
            		// Only a kicksb bulletin naming sb is broadcast; sb is not dropped from the
            		// UserList here.
            		users.addMessage(new Message("yxbulletin", "kicksb" + infg + sb,room));
            		sendResp(res, "踢人成功.");
            	}
            	else {
            		MessageQueue mq = (MessageQueue)users.list.get(user);
            		// The null check covers a requester with no queue in this room, since this
            		// mode never checks that user exists.
            		if (mq != null)
            			mq.add(new Message("yxbulletin", "info" + infg + "用户" + sb + "不在茶室中", room));
            		sendResp(res, "用户" + sb + "不在茶室中.");
                }
            }
            else {
                sendError(res, "您不是茶室主持,无权踢人");
            }
            return;
        } else {
            // Any other mode value is refused.
            sendError(res, "非法的问询模式.");
            return;
        }
    }

    /**
     * Builds an HTML room list for a framed page: each name links to jumptoroom, which calls the
     * chatappletarea frame's function only if it exists, and window_onload calls
     * talkarea.setinterfaceclr under the same check.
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
        out.println("    //myroom.innerText = room");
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
        while(allrooms.hasMoreElements()){
             String thisroom = (String)allrooms.nextElement();
             out.println("<A href=javascript:jumptoroom('" + thisroom + "')>" + thisroom + "</A>");
             out.println("&nbsp;(");
             out.println(((ChatRoom)rooms.get(thisroom)).getUsers().userNum());
             out.println(")<br>");
        }
        out.println("");
    }

    public void roomlist(HttpServletResponse res) throws ServletException,IOException{
    	String allrooms = "";    	

    	try{    	    		
    		res.setDateHeader("Expires", System.currentTimeMillis());
    		PrintStream pout = new PrintStream(res.getOutputStream(), true, "UTF-8");
    		// E.g. room A with 2 users and room B with none give the lines "+OK", "A#$#2#*#B#$#0"
    		// and ".", in key order.
    		pout.print("+OK\r\n");
    		Enumeration eallrooms = rooms.keys();
    		while(eallrooms.hasMoreElements()){
    			String thisroom = (String)eallrooms.nextElement();
    			// The first entry has no leading outfg and every later one is prefixed by it, so
    			// the line never starts with a separator.
    			if (allrooms.equals(""))
    				allrooms = thisroom;
    			else
    				allrooms = allrooms + outfg + thisroom;
    			allrooms = allrooms + infg + ((ChatRoom)rooms.get(thisroom)).getUsers().userNum();
    		}
    		pout.print(allrooms + "\r\n");
    		pout.print(".\r\n");
    		pout.flush();
    		pout.close();
    	}
    	catch (IOException e){}
    }
    
    /**
     * Error replies start with "-出错:" so clients can tell them apart from "+OK" lines; unlike
     * sendResp, no Expires header is set.
     */
    protected void sendError(HttpServletResponse res, String error) {
        try {
            PrintStream pout = new PrintStream(res.getOutputStream(), true, "UTF-8");
            pout.print("-出错:" + error + "\r\n");
            pout.flush();
            pout.close();
        } catch (IOException e) {
        }

    }

    /**
     * Each pass visits every room, drops the users that inactive reports for TIMEOUT, tells the
     * room with a Dropping bulletin, and then sleeps TIMEOUT before the next pass.
     */
    public void run() {
        while (!Thread.interrupted()) {
        	Enumeration allrooms = rooms.keys();
        	while(allrooms.hasMoreElements()){
        		String roomName = (String)allrooms.nextElement();
        		// The room may have been removed by delroom after the keys were taken, so get can
        		// return null.
        		ChatRoom croom = (ChatRoom)rooms.get(roomName);
        		// a room deleted since the keys were taken
        		if (croom == null)
        			continue;
        		
        		UserList users = croom.getUsers();
                // Each user returned is dropped first and then announced, so the notice goes to
                // the users who remain.
                Enumeration inactive = users.inactive(TIMEOUT);
                while (inactive.hasMoreElements()) {
                    String user = (String) inactive.nextElement();
                    // First drop the user
                    users.drop(user);
                    // Send him a message saying he's dropped
                    users.addMessage(new Message("yxbulletin", "Dropping" + infg + user,
                                                 roomName));
                    // log this activity
                    log("User " + user + " timed out. Dropped from chat.");
                }
        		    
        	}
            // Sleep until next check
            try {
                Thread.sleep(TIMEOUT);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Single-line success reply; e.g. sendResp(res, "User logged in.") writes "+OK User logged
     * in." followed by CRLF.
     */
    protected void sendResp(HttpServletResponse res, String resp) {
        // Format: "+OK [mesg]\r\n"
        try {
            res.setDateHeader("Expires", System.currentTimeMillis());
            PrintStream pout = new PrintStream(res.getOutputStream(), true, "UTF-8");
            pout.print("+OK " + resp + "\r\n");
            pout.flush();
            pout.close();
        } catch (IOException e) {
        }
    }

    /**
     * Multi-line reply: "+OK", then one line per Message in its toString form sender#$#text, then
     * a lone "." line that marks the end.
     */
    protected void returnMessages(HttpServletResponse res, Enumeration messagelist) {
        try {
            res.setDateHeader("Expires", System.currentTimeMillis());
            PrintStream pout = new PrintStream(res.getOutputStream(), true, "UTF-8");
            pout.print("+OK\r\n");
            while (messagelist.hasMoreElements()) {
                Message message = (Message) messagelist.nextElement();
                pout.print(message + "\r\n");
            }
            pout.print(".\r\n");
            pout.flush();
            pout.close();
        } catch (IOException e) {
        }
    }

    /**
     * Expects room to be in the table; service calls it only after the room lookup has succeeded.
     */
    protected void returnUserList(HttpServletResponse res,String room) {
        UserList users = ((ChatRoom)rooms.get(room)).getUsers(); 
        try {
            res.setDateHeader("Expires", System.currentTimeMillis());
            PrintStream pout = new PrintStream(res.getOutputStream(), true, "UTF-8");
            pout.print("+OK\r\n");
            Enumeration userlist = users.list();
            while (userlist.hasMoreElements()) {
                // Each entry from users.list() is cast to String and written as one name per line.
                String list = (String) userlist.nextElement();
                pout.print(list);
                pout.print("\r\n");
            }
            pout.print(".\r\n");
            pout.flush();
            pout.close();
        } catch (IOException e) {}
    }
}
