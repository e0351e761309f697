package com.alvavel.oa.sso;

import org.apache.log4j.Logger;

/**
 * Stand-in for the user synchronisation to other systems, which are not here: it logs what it
 * would send.
 */
public class SyncUtil {
    private static final Logger logger = Logger.getLogger(SyncUtil.class.getName());

    public void userSync(Object user, String deptCode, String op, String opUser) {
        logger.info("userSync op=" + op + " user=" + user + " dept=" + deptCode + " by " + opUser);
    }
}
