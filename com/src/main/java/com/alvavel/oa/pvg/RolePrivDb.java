package com.alvavel.oa.pvg;

/**
 * The type that RolePrivCache takes.
 */
public class RolePrivDb {
}
