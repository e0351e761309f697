/*
 * Maintains the sq_roomemcee table, which pairs user names with rooms and stores an ordering in
 * sort. setEmcees replaces a room's whole list from request parameters, and delEmcee removes a
 * user from every room.
 */
package com.alvavel.chat;

import cn.js.fan.db.Conn;
import cn.js.fan.util.ErrMsgException;
import cn.js.fan.util.ParamUtil;
import cn.js.fan.web.Global;

import com.alvavel.forum.person.UserDb;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class RoomEmceeDb {
  Logger logger = Logger.getLogger(RoomEmceeDb.class.getName());

  /**
   * 删除用户的 chat管理权
   * @param userName String
   * @return int
   */
  public int delEmcee(String userName) {
    // Returns the number of rows removed. The result is 0 when the user had no rows or when the
    // delete failed and was logged.
    int count = 0;
    String sql = "delete from sq_roomemcee where name=?";
    Conn conn = new Conn(Global.getDefaultDB());
    try {
      PreparedStatement ps = conn.prepareStatement(sql);
      ps.setString(1, userName);
      count = conn.executePreUpdate();
    } catch (SQLException e) {
      logger.error("delEmcee:" + e.getMessage());
    } finally {
      if (conn!=null) {
        conn.close();
        conn = null;
      }
    }
    return count;
  }

  /**
   * 为room设置管理员，去掉原来的管理员
   * @param request HttpServletRequest
   * @return boolean
   */
  public boolean setEmcees(HttpServletRequest request) throws
      ErrMsgException {
    String room = ParamUtil.get(request, "room");
    if (room.equals("")) {
      throw new ErrMsgException("茶室名称不能为空！");
    }

    String[] emcees = ParamUtil.getParameters(request, "emcees");
    if (emcees == null)
      throw new ErrMsgException("您未选择茶室！");

    // Every name is checked against UserDb before any write, so one unknown user stops the call
    // with no rows changed.
    int len = emcees.length;
    UserDb ud = new UserDb();
    for (int i=0; i<len; i++) {
      ud = ud.getUser(emcees[i]);
      if (ud==null || !ud.isLoaded())
        throw new ErrMsgException("用户：" + emcees[i] + "不存在！");
    }
    Conn conn = new Conn(Global.getDefaultDB());
    String sql;
    boolean re = false;
    try {
      // The room's old rows are deleted first so that the new list fully replaces them.
      sql = "delete from sq_roomemcee where room=?";
      PreparedStatement ps = conn.prepareStatement(sql);
      ps.setString(1, room);
      ps.executeUpdate();
      sql = "insert into sq_roomemcee (name,room,sort) values (?,?,?)";
      ps = conn.prepareStatement(sql);
      for (int i=0; i<len; i++) {
        ps.setString(1, emcees[i]);
        ps.setString(2, room);
        // sort is the name's position in the request: emcees [a, b] give a the sort 0 and b the
        // sort 1.
        ps.setInt(3, i);
        ps.executeUpdate();
      }
      // re becomes true only after the delete and every insert have run without an SQLException.
      re = true;
    }
    catch (SQLException e) {
      logger.error("setEmcees" + e.getMessage());
    }
    finally {
      if (conn!=null) {
        conn.close();
        conn = null;
      }
    }
    return re;
  }

}
