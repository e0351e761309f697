/*
 * Maps one row of the sq_chatroom table onto fields. load, save, del and insert each open their
 * own Conn on the default database and close it in a finally block. The id constructor and
 * getRoomDb fill the fields through load; setters then change them in memory, and save writes them
 * back by id. Database errors are logged and become a false result or unchanged fields rather than
 * exceptions.
 */
package com.alvavel.chat;

import cn.js.fan.db.Conn;
import cn.js.fan.web.Global;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class RoomDb  {
  String connname = "";
  Logger logger = Logger.getLogger(RoomDb.class.getName());

  /**
   * An empty default database name is only logged; the object is still built.
   */
  public RoomDb() {
    this.connname = Global.getDefaultDB();
    if (connname.equals(""))
      logger.info("Directory:默认数据库名不能为空");
  }

  public RoomDb(int id) {
    this.connname = Global.getDefaultDB();
    if (connname.equals(""))
      logger.info("Directory:默认数据库名不能为空");
    this.id = id;
    load();
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setSort(int sort) {
    this.sort = sort;
  }

  public void setTopic(String topic) {
    this.topic = topic;
  }

  public void setPeopleNum(int peopleNum) {
    this.peopleNum = peopleNum;
  }


  public void setId(int id) {
    this.id = id;
  }

  public void setPlayMusic(boolean playMusic) {
    this.playMusic = playMusic;
  }

  public String getName() {
    return name;
  }

  public int getSort() {
    return sort;
  }

  public String getTopic() {
    return topic;
  }

  public int getPeopleNum() {
    return peopleNum;
  }

  public int getId() {
    return id;
  }

  public boolean isPlayMusic() {
    return playMusic;
  }

  /**
   * Fields are filled only when a row with this id exists; otherwise they keep their current
   * values, so a missing room on a new instance leaves name null and peopleNum 0. Any exception is
   * logged, not thrown.
   */
  public void load() {
    ResultSet rs = null;
	  Conn conn = new Conn(connname);
	  try {
      PreparedStatement ps = conn.prepareStatement(LOAD);
      ps.setInt(1, id);
	    rs = conn.executePreQuery();
	    if(rs!=null && rs.next()) {
        name = rs.getString(1);
        topic = rs.getString(2);
        peopleNum = rs.getInt(3);
				// playMusic is stored as an int column, where 1 means true and anything else means
				// false.
				playMusic = (rs.getInt(4)==1);
	    }
    }
    catch(Exception e) {
      logger.error("loadFromDb:" + e.getMessage());
    }
    finally{
      if (rs!=null) {
        try{
          rs.close();
        }catch(Exception e){}
        rs = null;
      }
      if (conn!=null) {
		    conn.close();
		    conn = null;
      }
	  }
	}

  /**
   * Returns a new, loaded instance for the given id and leaves the receiver unchanged.
   */
  public RoomDb getRoomDb(int id) {
    return new RoomDb(id);
  }

  /**
   * Parameters must follow the SAVE column order, which puts playMusic before peopleNum, unlike
   * INSERT. Returns true only when exactly one row was updated, so an id with no matching row
   * gives false.
   */
  public synchronized boolean save() {
	  boolean re = false;
		int pm = playMusic?1:0;
    Conn conn = new Conn(connname);
    PreparedStatement pstmt = null;
    try {
      pstmt = conn.prepareStatement(SAVE);
      pstmt.setString(1, name);
      pstmt.setString(2, topic);
			pstmt.setInt(3, pm);
      pstmt.setInt(4, peopleNum);
      pstmt.setInt(5, id);
      re = conn.executePreUpdate()==1 ? true : false;
    }catch (SQLException e) {
      logger.error(e.getMessage());
    }finally {
	    if (conn!=null) {
		    conn.close();
		    conn = null;
      }
    }
    return re;
  }

  /**
   * Deletes by the current id and returns true only when exactly one row was removed.
   */
  public boolean del() {
    PreparedStatement pstmt = null;
	  boolean re = false;
		Conn conn = new Conn(connname);
    try {
      pstmt = conn.prepareStatement(DEL);
      pstmt.setInt(1, this.id);
      re = conn.executePreUpdate()==1 ? true : false;
    }catch (SQLException e) {
			logger.error("del:" + e.getMessage());
    }finally {
      if (conn!=null) {
        conn.close();
        conn = null;
      }
    }
		return re;
  }

  /**
   * Values come in as arguments rather than fields, so the instance state is neither read nor
   * changed, and the id is left to the database. Here peopleNum is bound before playMusic,
   * matching INSERT's column list.
   */
  public synchronized boolean insert(String name, String topic, int peopleNum,
                                        boolean playMusic) {
    Conn conn = new Conn(connname);
    PreparedStatement pstmt = null;
    boolean re = false;
    try {
      pstmt = conn.prepareStatement(INSERT);
      pstmt.setString(1, name);
      pstmt.setString(2, topic);
      pstmt.setInt(3, peopleNum);
			int pm = playMusic?1:0;
      pstmt.setInt(4, pm);
      re = conn.executePreUpdate()==1 ? true : false;
    }catch (SQLException e) {
      logger.error(e.getMessage());
    }finally {
      if (conn!=null) {
        conn.close();
        conn = null;
      }
    }
    return re;
  }

	private String name;
	private int sort;
	private String topic;
	private int peopleNum;
	private int id;
	private boolean playMusic = false;


  public static final String LOAD = "select name,topic,peopleNum,playMusic from sq_chatroom where id=?";
  public static final String INSERT = "insert into sq_chatroom (name, topic, peopleNum, playMusic) values(?,?,?,?)";
  /**
   * Placeholder order is name, topic, playMusic, peopleNum, id, and save binds in that order.
   */
  public static final String SAVE = "update sq_chatroom set name=?,topic=?,playMusic=?,peopleNum=? where id=?";
  public static final String DEL = "delete from sq_chatroom where id=?";
}
