/*
 * Caches privilege objects through ObjectCache, optionally backed by a PrivDb given to the
 * constructor.
 */
package com.alvavel.oa.pvg;

import cn.js.fan.base.ObjectCache;

public class PrivCache extends ObjectCache{
    public PrivCache() {
    }
    public PrivCache(PrivDb pd) {
        super(pd);
    }
}
