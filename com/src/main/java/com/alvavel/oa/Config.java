/*
 * Loads a properties resource from the classpath once, when the object is built, reading it as
 * UTF-8. get returns a value with surrounding spaces trimmed, or "" when the key is missing, and
 * getInt parses that value. A missing resource or a read error makes the constructor throw
 * IllegalStateException.
 */
package com.alvavel.oa;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The OA settings, read from config_oa.properties on the classpath.
 */
public class Config {
    private Properties props = new Properties();

    public Config() {
        this("/config_oa.properties");
    }

    protected Config(String resource) {
        // The leading slash makes the path start at the classpath root rather than at this class's
        // package.
        InputStream in = Config.class.getResourceAsStream(resource);
        if (in == null)
            throw new IllegalStateException(resource + " not found");
        try {
            props.load(new InputStreamReader(in, "utf-8"));
            in.close();
        } catch (IOException e) {
            throw new IllegalStateException(resource + ": " + e.getMessage(), e);
        }
    }

    protected String get(String key) {
        return props.getProperty(key, "").trim();
    }

    public int getInt(String key) {
        // A missing key gives "", which parseInt rejects with NumberFormatException.
        return Integer.parseInt(get(key));
    }
}
