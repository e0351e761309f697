package cn.js.fan.web;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Replacement for the outside framework's Global, written from its callers in this project.
 * Reads the application's settings from global.properties on the classpath; the database
 * settings are Conn's, in db.properties.
 */
public class Global {
    private static final Properties props = new Properties();

    static {
        InputStream in = Global.class.getResourceAsStream("/global.properties");
        if (in != null) {
            try {
                props.load(in);
                in.close();
            } catch (IOException e) {
                throw new IllegalStateException("global.properties: " + e.getMessage(), e);
            }
        }
    }

    public static String AppName = get("AppName");
    public static String server = get("server");
    public static int port = Integer.parseInt(props.getProperty("port", "8080"));
    public static String virtualPath = get("virtualPath");
    public static int FileSize = Integer.parseInt(props.getProperty("FileSize", "1024"));

    private static String get(String key) {
        return props.getProperty(key, "").trim();
    }

    public static String getDefaultDB() {
        return get("defaultDB");
    }

    /**
     * The folder the application keeps its files in, ending with "/".
     */
    public static String getAppPath() {
        return new File(get("appPath")).getAbsolutePath() + "/";
    }
}
