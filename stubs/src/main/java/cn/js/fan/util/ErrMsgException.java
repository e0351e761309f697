package cn.js.fan.util;

/**
 * Replacement for the outside framework's ErrMsgException, written from its callers in this
 * project: a checked exception whose message is shown to the user.
 */
public class ErrMsgException extends Exception {
    public ErrMsgException(String msg) {
        super(msg);
    }
}
