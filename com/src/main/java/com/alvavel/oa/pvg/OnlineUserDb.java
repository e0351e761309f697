package com.alvavel.oa.pvg;

/**
 * The type that OnlineUserCache takes; the online users are kept in oa_online.
 */
public class OnlineUserDb {
}
