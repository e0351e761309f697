/*
 * Keeps one user's messages in arrival order in a Vector, which callers read through an
 * enumeration and empty with reset.
 */
package com.alvavel.chat;

import java.util.Enumeration;
import java.util.Vector;

public class MessageQueue {

    private Vector messageq = new Vector();

    protected void add(Message message) {
        // Add message to the end.
        messageq.addElement(message);
    }

    protected Enumeration listMessages() {
        return messageq.elements();
    }

    protected void reset() {
        // Remove all messages from the list
        messageq.removeAllElements();
    }
}
