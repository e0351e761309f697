/*
 * Handles room admin requests. Each method first requires the admin privilege, then validates the
 * parameters with RoomCheck, then writes through RoomDb. A failed privilege check or failed
 * validation ends the call with an ErrMsgException before any database change.
 */
package com.alvavel.chat;

import cn.js.fan.util.ErrMsgException;

import javax.servlet.http.HttpServletRequest;

public class RoomMgr {
  public boolean update(HttpServletRequest request, com.alvavel.oa.pvg.Privilege privilege) throws ErrMsgException {
    String priv = "admin";
    if (!privilege.isUserPrivValid(request, priv)) {
      throw new ErrMsgException("权限非法");
    }
    RoomCheck rc = new RoomCheck();
    rc.checkUpdate(request);

  	// The room is loaded by id before the new values are set, so save targets that row. An unknown
  	// id leaves no row to update, and save returns false.
  	RoomDb rd = new RoomDb();
	  rd = rd.getRoomDb(rc.getId());
	  rd.setName(rc.getName());
	  rd.setTopic(rc.getTopic());
	  rd.setPeopleNum(rc.getPeopleNum());
		rd.setPlayMusic(rc.isPlayMusic());

	  return rd.save();
  }

  public boolean insert(HttpServletRequest request, com.alvavel.oa.pvg.Privilege privilege) throws ErrMsgException {
    String priv = "admin";
    if (!privilege.isUserPrivValid(request, priv)) {
      throw new ErrMsgException("权限非法");
    }
    RoomCheck rc = new RoomCheck();
    rc.checkInsert(request);

    RoomDb rd = new RoomDb();
    boolean re = rd.insert(rc.getName(), rc.getTopic(), rc.getPeopleNum(), rc.isPlayMusic());

    return re;
  }

  public boolean del(HttpServletRequest request, com.alvavel.oa.pvg.Privilege privilege) throws ErrMsgException {
    String priv = "admin";
    if (!privilege.isUserPrivValid(request, priv)) {
      throw new ErrMsgException("权限非法");
    }
    RoomCheck rc = new RoomCheck();
    rc.checkDel(request);

    RoomDb rd = new RoomDb();
	  // del removes the row whose id came from the request.
	  rd = rd.getRoomDb(rc.getId());
	  return rd.del();
  }

  public RoomMgr() {
  }
}
