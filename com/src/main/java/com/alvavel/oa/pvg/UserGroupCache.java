/*
 * Object cache for UserGroupDb entries; constructors defer to ObjectCache.
 */
package com.alvavel.oa.pvg;

import cn.js.fan.base.ObjectCache;

public class UserGroupCache extends ObjectCache {
    public UserGroupCache() {
    }

    public UserGroupCache(UserGroupDb ug) {
        super(ug);
    }
}
