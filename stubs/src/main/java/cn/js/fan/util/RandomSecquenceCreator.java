package cn.js.fan.util;

import java.security.SecureRandom;

/**
 * Replacement for the outside framework's RandomSecquenceCreator, written from its callers in
 * this project.
 */
public class RandomSecquenceCreator {
    private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom random = new SecureRandom();

    /**
     * A random string of len letters and digits.
     */
    public static String getId(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        return sb.toString();
    }
}
