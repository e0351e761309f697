package com.alvavel.oa.upgrade.domain;

/**
 * The answer about a version that an upgrade package is checked against.
 */
public class VersionResponse {
}
