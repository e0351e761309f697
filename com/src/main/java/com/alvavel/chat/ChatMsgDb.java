/*
 * Extends QObjectDb, adding only a public constant nick string.
 */
package com.alvavel.chat;

import com.cloudwebsoft.framework.base.QObjectDb;

public class ChatMsgDb extends QObjectDb {
  public static final String NICK_SYSTEM = "yxbulletin";

}
