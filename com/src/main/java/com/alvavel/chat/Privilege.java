/*
 * Chat-side access checks. Login, user name, password and user privileges are all answered by a
 * new com.alvavel.oa.pvg.Privilege made on each call, so nothing about the user is cached here.
 * Only two checks are answered locally: isRequestValid compares the Referer host with the server
 * name, and isManager looks the user up in sq_roomemcee. The only state an instance keeps is its
 * defaulturl.
 */
package com.alvavel.chat;

import cn.js.fan.db.Conn;
import cn.js.fan.web.Global;

import com.alvavel.oa.pvg.PrivDb;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class Privilege {
  boolean debug = false;
  /**
   * Per instance; it is "index.jsp" until setdefaulturl replaces it.
   */
  String defaulturl = "index.jsp";
  /**
   * Both key names start with Global.AppName, so each application gets its own keys; nothing in
   * this class reads them.
   */
  public static final String NAME = Global.AppName + "_NAME";
  public static final String PWDMD5 = Global.AppName + "_PWDMD5";
  Logger logger = Logger.getLogger(Privilege.class.getName());

  /**
   * requestValid: whether the request was sent from a page of this server (its Referer)
   *
   * @param request HttpServletRequest
   * @return boolean
   */
  public boolean isRequestValid(HttpServletRequest request) throws
      SQLException {
    // A request without a Referer gives null here and is rejected. Only the host is compared,
    // ignoring letter case, so a different port, path or query still passes. A relative Referer
    // has a null host, which equalsIgnoreCase treats as no match.
    String url = request.getHeader("Referer");
    try {
      if (url != null && request.getServerName().equalsIgnoreCase(new URI(url).getHost()))
        return true; //构成同一服务器
      else
        return false;
    } catch (URISyntaxException e) {
      // A Referer that does not parse as a URI counts as coming from elsewhere instead of raising
      // an error.
      return false;
    }
  }

  public boolean isUserPrivValid(HttpServletRequest request, String priv) {
    // A new OA Privilege on every call; no result is kept between calls.
    com.alvavel.oa.pvg.Privilege pvg = new com.alvavel.oa.pvg.Privilege();
    return pvg.isUserPrivValid(request, priv);
  }

  public boolean isMasterLogin(HttpServletRequest request) {
    // getSession(true) creates a session when there is none, so a first visit gets an empty
    // session and the answer false.
    HttpSession session = request.getSession(true);
    if (session.getAttribute("sq_master") == null)
      return false;
    return true;
  }

  public void setdefaulturl(String myurl) {
    defaulturl = myurl;
  }

  public String getdefaulturl() {
    return defaulturl;
  }

  public boolean isUserLogin(HttpServletRequest request) {
    com.alvavel.oa.pvg.Privilege pvg = new com.alvavel.oa.pvg.Privilege();
    return pvg.isUserLogin(request);
  }

  /**
   * 检查是否有权通过request修改或查询room的信息
   * @param request HttpServletRequest
   * @param name String
   * @param room String
   * @return boolean
   */
  public boolean isManager(HttpServletRequest request, String name, String room) {
    logger.info("isManager: room=" + room + " name=" + name);
    // The admin name passes for every room without a database query. name must not be null,
    // because equals is called on it.
    if (name.equals(PrivDb.PRIV_ADMIN))
      return true;

    boolean isvalid = false;
    String emcee = null;
    ResultSet rs = null;
    PreparedStatement ps = null;
    Conn conn = new Conn(Global.getDefaultDB());
    // Any row matching both the user and the room makes him a manager of that room.
    String sql = "select name from sq_roomemcee where name=? and room=?";
    try {
      ps = conn.prepareStatement(sql);
      ps.setString(1, name);
      ps.setString(2, room);
      rs = conn.executePreQuery();
      if (rs != null) {
        if (rs.next())
          isvalid = true;
      }
    } catch (SQLException e) {
      // An SQL failure is logged and leaves isvalid false, so a database error denies access.
      logger.error("isManager:" + e.getMessage());
    } finally {
      // Each close has its own try, so a failing ResultSet close still lets the statement and the
      // connection be closed.
      try {
        if (rs!=null) {
          rs.close();
          rs = null;
        }
      } catch (SQLException e) {
      }
      try {
        if (ps!=null) {
          ps.close();
          ps = null;
        }
      } catch (SQLException e) {
      }
      if (conn!=null) {
        conn.close();
        conn = null;
      }
    }
    return isvalid;
  }

  public String getUser(HttpServletRequest request) {
    com.alvavel.oa.pvg.Privilege pvg = new com.alvavel.oa.pvg.Privilege();
    return pvg.getUser(request);
  }

  public String getPwd(HttpServletRequest request) {
    com.alvavel.oa.pvg.Privilege pvg = new com.alvavel.oa.pvg.Privilege();
    return pvg.getPwd(request);
  }

}
