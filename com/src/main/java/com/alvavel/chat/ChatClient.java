/*
 * Sends chat commands to a "chatservice" servlet over HTTP and turns its replies into JavaScript
 * statement strings for a browser page. The constructor builds the base servlet URL once from
 * Global settings. Each action adds a mode and URL-encoded user and room parameters, opens a
 * connection and reads the first reply line, where a leading "+" means success. Replies that carry
 * lists (poll, roomlist, list) go on line by line until a lone "." or end of stream. Text from the
 * server passes through UnicodeToGB, and text placed in generated script passes through
 * escapeJsString.
 */
package com.alvavel.chat;

import cn.js.fan.util.ErrMsgException;
import cn.js.fan.util.StrUtil;
import cn.js.fan.web.Global;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class ChatClient {
  boolean isStandalone = false;
  URL chatURL;
  /**
   * Reassigned by every request method, so concurrent calls on one instance share and overwrite
   * this field.
   */
  URLConnection connect;
  Logger logger = Logger.getLogger(ChatClient.class.getName());

  Privilege privilege = new Privilege();

  /**
   * Set only by a successful login.
   */
  private String returnMsg;


  // Build the base URL of the chat servlet
  public ChatClient() {
	  try {
		String url = "";
		if (!Global.virtualPath.equals(""))
			url = "http://" + Global.server + ":" + Global.port + "/" + Global.virtualPath + "/servlet/";
		else
			url = "http://" + Global.server + ":" + Global.port + "/servlet/";
		chatURL = new URL(url);
	} catch (Exception e) {
		// A failure is only logged, which leaves chatURL null.
		logger.info(e.getMessage());
	}
  }
  
  //改名
  public String ReName(String username,String room,String newusername)
  {
		String ret = "";
		// A null new name returns an empty string without contacting the server.
		if (newusername==null)
			return "";
		String queryString = "chatservice?mode=rename&user=" +
		    StrUtil.UrlEncode(username) + "&room=" + StrUtil.UrlEncode(room) + "&newusername=" + StrUtil.UrlEncode(newusername);
	    try {
	      connect = new URL(chatURL, queryString).openConnection();
	      connect.setDefaultUseCaches(false);
	      connect.setUseCaches(false);
	      connect.setDoInput(true);
	      connect.setDoOutput(false);
	      connect.connect(); 
	      DataInputStream in = new DataInputStream(connect.getInputStream());

	      // The first line will start with + if everything is OK.  If not, there
	    // is an error and -ERR will be sent back.
	      
	      String response = in.readLine();
	      in.close();
	      // Success returns the new name itself rather than a script statement; failure returns a
	      // showmsg statement that starts with CRLF.
	      if (response.startsWith("+")) {
	    	  ret = newusername;
	      } else {
	        ret += "\r\nshowmsg('错误换名" + escapeJsString(UnicodeToGB(response)) + "')";
	      }
	    }
	    catch (MalformedURLException e) {
	      logger.info("MalformedURLException rename!" + e.getMessage());
	    }
	    catch (IOException e) {
	      logger.info("IOException logging in!" + e.getMessage());
	    }
		return ret;
  }

  //跳转到另一个群
  public String jumptoroom(String username,String room,String newroom) {
	  String ret = "";
	  // Jumping to the current room is a no-op that returns an empty string with no request.
	  if (room.equals(newroom))
		  return "";
	    String queryString = "chatservice?mode=jumptoroom&room=" +
	                         StrUtil.UrlEncode(room) + "&user=" + StrUtil.UrlEncode(username)+"&newroom="+StrUtil.UrlEncode(newroom);
	    try {
	      connect = new URL(chatURL, queryString).openConnection();
	      connect.setDefaultUseCaches(false);
	      connect.setUseCaches(false);
	      connect.setDoInput(true);
	      connect.setDoOutput(false);
	      connect.connect();
	      DataInputStream in = new DataInputStream(connect.getInputStream());

	      // The first line will start with + if everything is OK.  If not, there
	      // is an error and -ERR will be sent back.

	      String response = in.readLine();
	      in.close();
	      if (response.startsWith("+")) {
	        // Each statement starts with CRLF, so the returned statements can be concatenated one
	        // per line.
	        ret += "\r\n" + this.ShowStatus("成功跳转");
	      } else {
	    	  logger.info("错误跳转:" + UnicodeToGB(response));
		      ret += this.ShowMsg("错误跳转:" + UnicodeToGB(response));
	      }
	    }
	    catch (MalformedURLException e) {
	      logger.error("MalformedURLException jump to room!");
	      e.printStackTrace(System.err);
	    }
	    catch (IOException e) {
	      logger.info("IOException logging in!" + e.getMessage());
	    }
		return ret;
  }

  //取室内的信息
  public String getRoomInfo(String username,String roomname)
  {
	  String ret = "";
	  String queryString = "";
	  try{
		  queryString = "chatservice?mode=roominfo&room=" +
		                StrUtil.UrlEncode(roomname) + "&user=" + StrUtil.UrlEncode(username);
	  }catch(Exception e){
		  
	  }
	    try {
	      connect = new URL(chatURL, queryString).openConnection();
	      connect.setDefaultUseCaches(false);
	      connect.setUseCaches(false);
	      connect.setDoInput(true);
	      connect.setDoOutput(false);
	      connect.connect();

	      DataInputStream in = new DataInputStream(connect.getInputStream());

	      String response = in.readLine();
	      in.close();
	      // Either outcome is also written to the log, as the generated script text.
	      if (response.startsWith("+")) {
	        ret += this.ShowStatus("取茶室" + roomname + "信息成功！");
	        logger.info(ret);
	      } else {
	        ret += this.ShowMsg("取茶室信息错误:" + UnicodeToGB(response));
	        logger.info(ret);
	      }
	    }
	    catch (MalformedURLException e) {
	      logger.info(e.getMessage());
	      e.printStackTrace(System.err);
	    }
	    catch (IOException e) {
	      logger.info(e.getMessage());
	    }
	    return ret;
  }
  //取用户信息
  public String getUserInfo(String username,String roomname,String info){
	  String ret = "";
	  String queryString = "";
	  try{
		  queryString = "chatservice?mode=getuserinfo&user=" +
	                    StrUtil.UrlEncode(username) + "&room=" + StrUtil.UrlEncode(roomname) + "&nick=" + StrUtil.UrlEncode(info);
	  }catch(Exception e){
		  
	  }
	    try {
	      connect = new URL(chatURL, queryString).openConnection();
	      connect.setDefaultUseCaches(false);
	      connect.setUseCaches(false);
	      connect.setDoInput(true);
	      connect.setDoOutput(false);
	      connect.connect();

	      DataInputStream in = new DataInputStream(connect.getInputStream());

	      String response = StrUtil.getNullStr(in.readLine());
	      in.close();
	      // Only a failure produces output; on success the caller gets an empty string, and info
	      // was sent as the nick parameter.
	      if(!response.startsWith("+")){
	        ret += this.ShowMsg("取用户信息错误" + UnicodeToGB(response));
	      }
	    }
	    catch(MalformedURLException e){
	    	logger.info(e.getMessage());
	    }catch(IOException e){
	    	logger.info(e.getMessage());
	    }
	  return ret;
  }
  //发布公告
  public String sendAnnounce(String username,String roomname,String announce)
  {
	    String ret = "";
	    String queryString = "";
	    try{
	    	queryString = "chatservice?mode=sendAnnounce&user=" +
		                StrUtil.UrlEncode(username) + "&room=" + StrUtil.UrlEncode(roomname)+ "&announce="+StrUtil.UrlEncode(announce);
	    }catch(Exception e){
	    	
	    }
	    try {
	      connect = new URL(chatURL, queryString).openConnection();
	      connect.setDefaultUseCaches(false);
	      connect.setUseCaches(false);
	      connect.setDoInput(true);
	      connect.setDoOutput(false);
	      connect.connect();
	      DataInputStream in = new DataInputStream(connect.getInputStream());
	      String response = in.readLine();
	      in.close();
	      // On success nothing is returned; only a server error yields a showmsg statement.
	      if (!response.startsWith("+")) {
		        	ret += ShowMsg(UnicodeToGB(response));
		        }
	    }
	    catch (MalformedURLException e) {
	      e.printStackTrace(System.err);
	    }
	    catch (IOException e) {
	      e.printStackTrace(System.err);
	    }

	    return ret;
  }
  //踢人
  public String kicksb(String username,String roomname,String sb)
  {
	  String ret = "";
	  String queryString = "";
	  try{
		  queryString = "chatservice?mode=kicksb&user=" +
		  StrUtil.UrlEncode(username) + "&room=" + StrUtil.UrlEncode(roomname)+ "&sb="+StrUtil.UrlEncode(sb);
	  }catch(Exception e){
		  
	  }
	  try {
	      connect = new URL(chatURL, queryString).openConnection();
	      connect.setDefaultUseCaches(false);
	      connect.setUseCaches(false);
	      connect.setDoInput(true);
	      connect.setDoOutput(false);
	      connect.connect();
	      DataInputStream in = new DataInputStream(connect.getInputStream());
          
          String response = in.readLine();
          in.close();
          
	      // Same result contract as sendAnnounce: an empty string on success, a showmsg statement
	      // on a "-" reply.
	      if (!response.startsWith("+")) {
		        	ret += ShowMsg(UnicodeToGB(response));
		        }
    }
    catch (MalformedURLException e) {
      e.printStackTrace(System.err);
    }
    catch (IOException e) {
      e.printStackTrace(System.err);
    }
	  return ret;
  }
  // Attempt to log the user into the chat.
  public boolean login(HttpServletRequest req, String user, String myroom) throws ErrMsgException {
	// Platform login is checked first, so null user or room returns false only for an already
	// logged-in request.
	if (!privilege.isUserLogin(req))
		throw new ErrMsgException("您尚未登录，请从正确的入口进入!");
	
	if (user == null || myroom==null)
	      return false;
	
	boolean isvalid = true;
    String queryString = "chatservice?mode=login&room=" +
                         StrUtil.UrlEncode(myroom) + "&user=" + StrUtil.UrlEncode(user);
    try {
      connect = new URL(chatURL, queryString).openConnection();
      connect.setDefaultUseCaches(false);
      connect.setUseCaches(false);
      connect.setDoInput(true);
      connect.setDoOutput(false);
      connect.connect();
      DataInputStream in = new DataInputStream(connect.getInputStream());

      // The first line will start with + if everything is OK.  If not, there
      // is an error and -ERR will be sent back.

      String res = in.readLine();
      in.close();


      // A failed reply becomes the ErrMsgException message, and network errors are rethrown the
      // same way, so the method either returns true or throws; false comes only from the
      // null-argument check.
      if (res.startsWith("+")) {
        isvalid = true;
        setReturnMsg("登录成功-" + user);
        logger.info(getReturnMsg());
      } else {
        isvalid = false;
        throw new ErrMsgException(UnicodeToGB(res));
      }


    }
    catch (MalformedURLException e) {
      logger.info("MalformedURLException logging in!" + e.getMessage());
      isvalid = false;
      throw new ErrMsgException(e.getMessage());
    }
    catch (IOException e) {
      logger.info("IOException logging in!" + e.getMessage());
      isvalid = false;
      throw new ErrMsgException(e.getMessage());
    }
    return isvalid;
  }

  // Log off from the chat session
  public String logout(String username,String room) {
	  String ret = "";
    String queryString = "chatservice?mode=logout&room=" +
                         StrUtil.UrlEncode(room) + "&user=" + StrUtil.UrlEncode(username);
    try {
      connect = new URL(chatURL, queryString).openConnection();
      connect.setUseCaches(false);
      connect.setDoInput(true);
      connect.setDoOutput(false);
      connect.connect();
      DataInputStream in = new DataInputStream(connect.getInputStream());

      // The first line will start with + if everything is OK.  If not, there
      // is an error and -ERR will be sent back.

      String response = in.readLine();
      in.close();
      // Both outcomes are reported through window.status only, never through showmsg.
      if (response.startsWith("+")) {
        ret += ShowStatus("user" + username + "Logged out of Chat");
      } else {
        ret += ShowStatus("error logging out" + UnicodeToGB(response));
      }
    }
    catch (MalformedURLException e) {
      logger.info("MalformedURLException logging in!" + e.getMessage());
    }
    catch (IOException e) {
      logger.info("IOException logging in!" + e.getMessage());
    }
    return ret;
  }

  // Send a message to the chat server
  public String send(String username,String room,String message) {
	  String ret = "";
	// An empty message returns an empty string and sends no request.
	if (message.equals(""))
		return "";
    String queryString = "chatservice?mode=send&room=" +
                         StrUtil.UrlEncode(room) + "&user=" + StrUtil.UrlEncode(username);
    // The message goes in the query string, so its length is bounded by the URL the server
    // accepts.
    queryString += "&message=" + StrUtil.UrlEncode(message);
    try {
      connect = new URL(chatURL, queryString).openConnection();
      connect.setUseCaches(false);
      connect.setDoInput(true);
      connect.setDoOutput(false);
      connect.connect();
      DataInputStream in = new DataInputStream(connect.getInputStream());
      String response = in.readLine();
      in.close();
      if (response.startsWith("+")) {
    	ret += this.ShowStatus("信息送出");
      }
      else {
    	ret += this.ShowStatus("发送错误：" + UnicodeToGB(response));
      }
    }
    catch (MalformedURLException e) {
      logger.error("MalformedURLException:" + e.getMessage());
    }
    catch (IOException e) {
      logger.error("IOException:" + e.getMessage());
    }
    return ret;
  }

  // The poll function downloads the messages from the server.
  // Poll() executes a request to the ChatService servlet, which returns the messages to the executor.
  public String poll(String username,String room)
  {
	  String ret = "";
    String queryString = "chatservice?mode=poll&room=" +
                         StrUtil.UrlEncode(room) + "&user=" + StrUtil.UrlEncode(username);
    
    // Try-with-resources closes the stream on every path, including the early return below.
    try (DataInputStream in = new DataInputStream((new URL(chatURL, queryString)).openStream())) {
      String nextLine = in.readLine();
      // An error line is shown both in the status bar and in a message box, and no talk lines are
      // read.
      if (!nextLine.startsWith("+")) {
        ret+= ShowStatus(UnicodeToGB(nextLine));
        ret+= ShowMsg(UnicodeToGB(nextLine));
        return ret;
      }
      // Each line before the "." terminator becomes one showtalk call; the lines "hi", "yo", "."
      // produce two statements.
      for (nextLine = in.readLine(); (nextLine != null) && !nextLine.equals("."); nextLine = in.readLine()) {
    	nextLine = UnicodeToGB(nextLine);
    	ret+=ShowTalk(nextLine);
      }
    }
    catch (IOException e) {
      logger.error("poll: chatURL=" + chatURL + " " + e.getMessage());
      e.printStackTrace(System.err);
    }
    return ret;
  }
  /*
   * 显示聊天内容
   */
  public String ShowTalk(String str)
  {
	  return "\r\nshowtalk('"+escapeJsString(str)+"')";
  }
  /*
   * 显示状态
   */
  public String ShowStatus(String str){
	  return "\r\nwindow.status='"+escapeJsString(str)+"'";
  }
  /*
   * 显示msg框
   */
  public String ShowMsg(String str){
	  return "\r\nshowmsg('"+escapeJsString(str)+"')";
  }

  /*
   * 转义为JavaScript单引号字符串内容
   */
  private static String escapeJsString(String str) {
	  if (str == null)
		  return null;
	  StringBuffer sb = new StringBuffer(str.length() + 16);
	  for (int i = 0; i < str.length(); i++) {
		  char c = str.charAt(i);
		  switch (c) {
		  case '\\': sb.append("\\\\"); break;
		  case '\'': sb.append("\\'"); break;
		  case '"': sb.append("\\\""); break;
		  case '\r': sb.append("\\r"); break;
		  case '\n': sb.append("\\n"); break;
		  case '<': sb.append("\\u003c"); break;
		  case '>': sb.append("\\u003e"); break;
		  case '\u2028': sb.append("\\u2028"); break;
		  case '\u2029': sb.append("\\u2029"); break;
		  default: sb.append(c);
		  }
	  }
	  return sb.toString();
  }
  /*
   * 返回所有在线的群
   */
  public String roomlist(String username,String room){
    String queryString = "chatservice?mode=roomlist&room="+
                        StrUtil.UrlEncode(room) + "&user=" + StrUtil.UrlEncode(username);
    String rooms = "";
    DataInputStream in = null;
    try {
      in = new DataInputStream((new URL(chatURL, queryString)).openStream());
      String nextLine = in.readLine();
      // A non-"+" first line returns the literal string "error", so callers cannot tell it apart
      // from a room list that is exactly "error".
      if (!nextLine.startsWith("+")) {
        logger.info("Error getting roomlist from server:" + nextLine);
        return "error";
      }
      for (nextLine = in.readLine(); (nextLine != null) && !nextLine.equals("."); nextLine = in.readLine()) {
    	  nextLine = UnicodeToGB(nextLine);
    	  // Room lines are joined with no separator, so any delimiter must already be in each
    	  // line.
    	  rooms += nextLine; 
      }
      // Nulling after close keeps the finally block from closing the stream a second time.
      in.close();
      in = null;
    }
    catch (IOException e) {
      logger.info(StrUtil.trace(e)+ " chatURL=" + chatURL);
      return "error";
    }
    finally {
      if (in != null) try { in.close(); } catch (IOException e) {}
    }
    return rooms;
  }
  /*
   * 取本群所有的用户
   */
  public String pollList(String nick, String room) {
	  
	String ret = "";
    String queryString = "chatservice?mode=list&user=" +StrUtil.UrlEncode(nick) + "&room=" +StrUtil.UrlEncode(room);
    Vector users = new Vector();
    String roomusers;
    DataInputStream in = null;
    try {
      URL listURL = new URL(chatURL, queryString);
      URLConnection listConn = listURL.openConnection();
      listConn.setDefaultUseCaches(false);
      listConn.setUseCaches(false);

      listConn.connect();
      in = new DataInputStream(listConn.getInputStream());

      String nextLine = in.readLine();
      // Unlike poll, an error line does not stop processing; the list is still read after the
      // showStatus statement.
      if (!nextLine.startsWith("+")) {
        ret+= "\r\nshowStatus('E" + escapeJsString(UnicodeToGB(nextLine)) + "')";
      }

      for (nextLine = in.readLine(); nextLine != null && !nextLine.equals("."); nextLine = in.readLine()) {
        nextLine = UnicodeToGB(nextLine);
        users.addElement(nextLine);
      }

      in.close();
      in = null;

      // An empty list produces no addnicks statement, so the result may be only the error
      // statement or empty.
      if (!users.isEmpty()) {

        int size = users.size();
        roomusers = "";

        // current user first, then the others
        roomusers += nick;
        String s = "";
        for (int i = 0; i < size; i++) {
          s = (String) users.elementAt(i);
          if (!s.equals(nick)) {
            roomusers += "," + s;
          }
        }
        ret+= "\r\naddnicks('" + escapeJsString(roomusers) + "')";
      }
    }
    catch (IOException e) {
      logger.info("IOException poll " + e.getMessage() );
    }
    finally {
      if (in != null) try { in.close(); } catch (IOException e) {}
    }
    return ret;
  }
  public String getReturnMsg() {
    return returnMsg;
  }
  public void setReturnMsg(String returnMsg) {
    this.returnMsg = returnMsg;
  }
  /**
   * Re-reads ISO8859_1 bytes as UTF-8; blank input is returned unchanged.
   */
  public static String UnicodeToGB(String strIn){
      String strOut = null;
      // Null or whitespace-only input comes back as it was, with no re-decoding.
      if (strIn == null || (strIn.trim()).equals("")) {
          return strIn;
      }
      try 
      {
          byte[] b = strIn.getBytes("ISO8859_1");
          // Malformed UTF-8 sequences become U+FFFD instead of raising an error, so the catch is
          // reached only if a charset is unsupported.
          strOut = new String(b, "utf-8");
      } catch (Exception e) {}
      return strOut;
  }
  /**
   * Encodes the text as GBK and reads each byte back as one ISO8859_1 char with a value from 0 to
   * 255, so the original bytes can travel as Latin-1 text; blank input is returned as it was.
   */
  public static String GBToUnicode(String strIn) {
      String strOut = null;
      if (strIn == null || (strIn.trim()).equals("")) {
          return strIn;
      }
      try {
          byte[] b = strIn.getBytes("GBK");
          strOut = new String(b, "ISO8859_1");
      } catch (UnsupportedEncodingException e) {}
      return strOut;
  }  
}
