/*
 * Object cache for RolePrivDb entries; both constructors defer to ObjectCache.
 */
package com.alvavel.oa.pvg;

import cn.js.fan.base.ObjectCache;

public class RolePrivCache extends ObjectCache {
    public RolePrivCache() {
        super();
    }

    public RolePrivCache(RolePrivDb rpd) {
        super(rpd);
    }
}
