/*
 * Each ChatRoom creates its own UserList at construction and exposes it.
 */
package com.alvavel.chat;

public class ChatRoom {
    private UserList users = null;

    public ChatRoom() {
        users = new UserList();
    }

    public UserList getUsers() {
        return users;
    }

}
