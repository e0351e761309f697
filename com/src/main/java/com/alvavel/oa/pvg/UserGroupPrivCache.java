/*
 * Object cache for UserGroupPrivDb entries; both constructors defer to ObjectCache.
 */
package com.alvavel.oa.pvg;

import cn.js.fan.base.ObjectCache;

public class UserGroupPrivCache extends ObjectCache {
    public UserGroupPrivCache() {
    }

    public UserGroupPrivCache(UserGroupPrivDb ugpd) {
        super(ugpd);
    }
}
