/*
 * Tracks chat users, keeping one MessageQueue per user in list and a last-activity time in
 * milliseconds in active. add and drop keep both tables in step. A posted message is copied to
 * every queue except the sender's. Polling through getMessage refreshes the poller's time, so
 * inactive can find users who stopped polling.
 */
package com.alvavel.chat;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class UserList  {

  public int userNum() {
    return list.size();
  }

  protected boolean add(String user) {
    if (exist(user))
      return false;
    list.put(user, new MessageQueue());
    // Setting the time here is what lets inactive read a Long for every user in list.
    touch(user);
	return true;
  }

  protected Enumeration list() {
    return list.keys();
  }

  protected boolean drop(String user) {
	if (!exist(user))
	  return false;
    list.remove(user);
	active.remove(user);
	return true;
  }

  protected boolean exist(String user) {
    return list.containsKey(user);
  }

  protected void addMessage(Message m) {
    // putting a message in every user's queue, but...
    Enumeration users = list.keys();
    while (users.hasMoreElements()) {
      String user = (String) users.nextElement();
	  // since it was this user's said it, don't put it in his/her queue.
	  if (user.equals(m.getUser()))
		continue;
	  addUserMessage(user, m);
    }
  }

  private void addUserMessage(String user, Message m) {
    MessageQueue mq = (MessageQueue) list.get(user);
    mq.add(m);
  }

  /**
   * The user must have been added, because get returns null for an unknown user.
   */
  protected void resetUser(String user) {
    MessageQueue mq = (MessageQueue) list.get(user);
    mq.reset();
  }

  protected Enumeration getMessage(String user) {
	// update last active as they poll periodically
	// for messages
	touch(user);
    MessageQueue mq = (MessageQueue) list.get(user);
    return mq.listMessages();
  }

  protected void touch(String user) {
	if (exist(user))
      active.put(user, new Long(System.currentTimeMillis()));
  }

  /**
   * timeout is in milliseconds. With now at 100000 and timeout at 30000 the cutoff is 70000, so a
   * user last seen at 65000 is returned and one seen at 80000 is not.
   */
  protected Enumeration inactive(int timeout) {
    Vector inactive = new Vector();
	long now = System.currentTimeMillis();
	long when = now - timeout;
	Enumeration users =  list.keys();
	while (users.hasMoreElements()) {
      String user = (String) users.nextElement();
      // This relies on every key of list having an entry in active, which add and drop maintain.
      long la = ((Long)active.get(user)).longValue();
      if (la < when)
		inactive.addElement(user);
    }
    return inactive.elements();
  }
  public UserList() {
  }

  public Hashtable list = new Hashtable();
	private Hashtable active = new Hashtable();
}
