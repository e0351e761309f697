/*
 * Caches RoleDb objects through ObjectCache. It also keeps a table of each role's departments,
 * which is static and so shared by every instance; refreshAdminDepts drops one role's entry.
 */
package com.alvavel.oa.pvg;

import cn.js.fan.base.ObjectCache;

import java.util.Hashtable;

/**
 * Cache for RoleDb objects; it holds the departments each role administers.
 */
public class RoleCache extends ObjectCache {
    private static Hashtable adminDepts = new Hashtable();

    public RoleCache() {
    }

    public RoleCache(RoleDb rd) {
        super(rd);
    }

    /**
     * Drops what is held for the role's departments.
     */
    public void refreshAdminDepts(String roleCode) {
        adminDepts.remove(roleCode);
    }
}
