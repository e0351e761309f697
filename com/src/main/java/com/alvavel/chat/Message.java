/*
 * Holds one chat message as a sender and its text, and the three-argument constructor also writes
 * it to the database through ChatMsgDb. The text is split on "#$#": user messages carry six fields
 * after a leading separator, while messages from "yxbulletin" start with an action name. toString
 * joins sender and text with ChatService.infg for poll replies.
 */
package com.alvavel.chat;

import cn.js.fan.util.ResKeyException;
import cn.js.fan.util.StrUtil;

import com.cloudwebsoft.framework.db.JdbcTemplate;
import com.cloudwebsoft.framework.util.LogUtil;

import java.util.Date;

public class Message {
    private String user;
    private String message;

    public Message(String user, String message) {
        this.user = user;
        this.message = message;
    }

    public Message(String user, String message, String room) {
        this.user = user;
        this.message = message;
        
        saveMessage(user, message, room);
    }
    
    public boolean saveMessage(String nick,String msg, String room){
    	Date talktime=new Date();
    	
    	String infgReg = "#\\$#";
    	String infg = "#$#";
        // The -1 limit keeps trailing empty fields, so "#$#n#$#bob#$#e#$#i#$#c#$#" still yields
        // index 6 as an empty say.
        String[] aryword = msg.split(infgReg, -1);
        
        if (!nick.equals("yxbulletin")){
        	//#$# private/public #$# saytoname #$# expression #$# add-image font-color say
        	boolean isSecret = false;
            // Only the exact value "y" marks a private message, which is stored as 1; anything
            // else is stored as 0.
            if("y".equals(aryword[1]))
            	isSecret = true;
            else
            	isSecret = false;        	
            String saytoname = aryword[2];
            String expression = aryword[3];
            String addimg = aryword[4];
            String color = aryword[5];
            String say = aryword[6];

            //插入数据库
            ChatMsgDb cmd = new ChatMsgDb();
            try{
            	cmd.create(new JdbcTemplate(), new Object[]{room,nick,saytoname,expression,addimg,color,say,new Integer(isSecret?1:0),talktime,""});
            }catch(ResKeyException e){
            	LogUtil.getLog(getClass()).error(StrUtil.trace(e));
            	return false;
            }
        }else{
        	ChatMsgDb cmd = new ChatMsgDb();
        	String action =aryword[0];
        	// Skipping p + 3, the length of "#$#", keeps the text after the action; e.g.
        	// "login#$#alice" stores action "login" and text "alice".
        	int p = msg.indexOf(infg);
        	msg = msg.substring(p + 3);
            try{
            	cmd.create(new JdbcTemplate(), new Object[]{room,nick,"","","","",msg,new Integer(0),talktime,action});
            }catch(ResKeyException e){
            	LogUtil.getLog(getClass()).error(StrUtil.trace(e));
            	return false;
            }
        }        
        
        return true;
    }
    

    public String toString() {
        return user + ChatService.infg + message;
    }

    protected String getUser() {
        return user;
    }

    protected String getMessage() {
        return message;
    }

}
