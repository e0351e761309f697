/*
 * Caches online-user records through ObjectCache, backed by the given OnlineUserDb, and counts
 * every row of oa_online with getObjectCount.
 */
package com.alvavel.oa.pvg;

import cn.js.fan.base.ObjectCache;

public class OnlineUserCache extends ObjectCache {
    public OnlineUserCache(OnlineUserDb dd) {
        super(dd);
    }

    public static final String ALLCOUNTSQL = "select count(*) from oa_online";

    // 取得当前在线用户总数
    public int getAllCount() {
        return getObjectCount(ALLCOUNTSQL);
    }
}
