package com.cloudwebsoft.framework.util;

import org.apache.log4j.Logger;

/**
 * Replacement for the outside framework's LogUtil, written from its callers in this project.
 */
public class LogUtil {
    public static Logger getLog(Class c) {
        return Logger.getLogger(c.getName());
    }
}
