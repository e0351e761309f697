package cn.js.fan.base;

import org.apache.log4j.Logger;

/**
 * Replacement for the outside framework's AbstractForm, written from its callers in this project:
 * a check that also has a logger.
 */
public abstract class AbstractForm extends AbstractCheck {
    protected Logger logger = Logger.getLogger(getClass().getName());
}
