/*
 * Carries the message and the cause of a failed upgrade step up to the caller.
 */
package com.alvavel.oa.upgrade.service;

/**
 * An upgrade step that failed; unchecked, so that the upgrade utilities declare no exceptions.
 */
public class UpgradeException extends RuntimeException {
    public UpgradeException(String message, Throwable cause) {
        super(message, cause);
    }
}
