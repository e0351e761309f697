/*
 * Reads config_sso.properties; getBooleanProperty gives true only for "true" in any case, and
 * false otherwise, null included.
 */
package com.alvavel.oa.sso;

/**
 * Settings of the user synchronisation to other systems, read from config_sso.properties.
 */
public class Config extends com.alvavel.oa.Config {
    public Config() {
        super("/config_sso.properties");
    }

    public boolean getBooleanProperty(String key) {
        return Boolean.parseBoolean(get(key));
    }
}
