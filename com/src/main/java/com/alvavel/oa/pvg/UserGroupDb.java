package com.alvavel.oa.pvg;

/**
 * The type that UserGroupCache takes.
 */
public class UserGroupDb {
}
