/*
 * Reads the room fields from an HTTP request into this object's own fields and logs a message for
 * each bad value instead of stopping at the first one. The checkInsert, checkDel and checkUpdate
 * entry points each call init, then the chk methods they need, then report. Callers should read
 * the getters only after that sequence has run.
 */
package com.alvavel.chat;

import cn.js.fan.base.AbstractCheck;
import cn.js.fan.db.SQLFilter;
import cn.js.fan.util.ErrMsgException;
import cn.js.fan.util.ParamUtil;
import cn.js.fan.util.StrUtil;

import javax.servlet.http.HttpServletRequest;

public class RoomCheck extends AbstractCheck {

  /**
   * If the id parameter cannot be read as an int, the message is logged and the field keeps its
   * prior value, which is 0 on a new instance.
   */
  public int chkId(HttpServletRequest request) {
    try {
      id = ParamUtil.getInt(request, "id");
    } catch (ErrMsgException e) {
      log(e.getMessage());
    }
    return id;
  }

  /**
   * An empty name and a name that fails SQLFilter.isValidSqlParam each log their own message, so
   * one value can log both. The value is stored either way.
   */
  public String chkName(HttpServletRequest request) {
    name = ParamUtil.get(request, "name");
    if (name.equals(""))
      log("名称必须填写！");
    if (!SQLFilter.isValidSqlParam(name))
      log("请勿使用' ; 等字符！");
    return name;
  }

  public String chkTopic(HttpServletRequest request) {
    topic = ParamUtil.get(request, "topic");
    if (topic.equals(""))
      log("主题必须填写！");
    if (!SQLFilter.isValidSqlParam(topic))
      log("请勿使用' ; 等字符！");
    return topic;
  }

  /**
   * If parsing fails, peopleNum keeps its default of 100.
   */
  public int chkPeopleNum(HttpServletRequest request) {
    try {
      peopleNum = ParamUtil.getInt(request, "peopleNum");
    } catch (ErrMsgException e) {
      log(e.getMessage());
    }
    return peopleNum;
  }

  /**
   * Only a numeric value equal to 1 turns music on: "1" gives true, while "2", "yes" or a missing
   * parameter give false.
   */
  public boolean chkPlayMusic(HttpServletRequest request) throws
      ErrMsgException {
    try {
      String strpm = ParamUtil.get(request, "playMusic", false);
      if (strpm == null) {
        playMusic = false;
        return playMusic;
      } else {
        int pm = 0;
        // The numeric test keeps parseInt from throwing, so a non-numeric value leaves pm at 0.
        if (StrUtil.isNumeric(strpm))
          pm = Integer.parseInt(strpm);
        playMusic = pm==1;
      }
    } catch (Exception e) {
      log(e.getMessage());
    }
    return playMusic;
  }

  /**
   * init runs before any chk call and report runs after all of them, so every field's messages are
   * gathered before report is reached. The method returns true whenever report returns normally.
   */
  public boolean checkInsert(HttpServletRequest request) throws ErrMsgException {
    init();
    chkName(request);
    chkTopic(request);
    chkPeopleNum(request);
    chkPlayMusic(request);
    report();
    return true;
  }

  public boolean checkDel(HttpServletRequest request) throws ErrMsgException {
    init();
    chkId(request);
    report();
    return true;
  }

  /**
   * This does the same as checkInsert and also reads the id, which the update needs to find the
   * row.
   */
  public boolean checkUpdate(HttpServletRequest request) throws ErrMsgException {
    init();
    chkId(request);
    chkName(request);
    chkTopic(request);
    chkPeopleNum(request);
    chkPlayMusic(request);
    report();
    return true;
  }

  public RoomCheck() {
  }

  public String getName() {
    return name;
  }

  public String getTopic() {
    return topic;
  }

  public int getPeopleNum() {
    return peopleNum;
  }

  public boolean isPlayMusic() {
    return playMusic;
  }

  public int getId() {
    return id;
  }


  private String name, topic;
  private int peopleNum = 100;
  private boolean playMusic = false;
  private int id;
}
