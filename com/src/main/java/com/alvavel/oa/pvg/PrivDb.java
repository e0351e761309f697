/*
 * Names the administrator privilege, which Privilege also compares with the user name admin.
 */
package com.alvavel.oa.pvg;

/**
 * A privilege; PRIV_ADMIN is the administrator's, which the user admin holds.
 */
public class PrivDb {
    public static final String PRIV_ADMIN = "admin";
}
