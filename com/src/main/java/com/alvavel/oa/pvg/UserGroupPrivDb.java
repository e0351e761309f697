package com.alvavel.oa.pvg;

/**
 * The type that UserGroupPrivCache takes.
 */
public class UserGroupPrivDb {
}
