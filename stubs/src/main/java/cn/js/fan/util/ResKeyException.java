package cn.js.fan.util;

/**
 * Replacement for the outside framework's ResKeyException, written from its callers in this
 * project: a checked exception of the data layer.
 */
public class ResKeyException extends Exception {
    public ResKeyException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
