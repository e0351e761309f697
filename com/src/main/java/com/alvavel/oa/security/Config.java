/*
 * Keeps one shared instance, made when the class loads, over config_security.properties;
 * getIntProperty reads a key as an int through the base class.
 */
package com.alvavel.oa.security;

/**
 * Security settings such as the password rules, read from config_security.properties.
 */
public class Config extends com.alvavel.oa.Config {
    private static final Config instance = new Config();

    private Config() {
        super("/config_security.properties");
    }

    public static Config getInstance() {
        return instance;
    }

    public int getIntProperty(String key) {
        return getInt(key);
    }
}
