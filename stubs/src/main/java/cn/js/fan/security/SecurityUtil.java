package cn.js.fan.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Replacement for the outside framework's SecurityUtil, written from its callers in this project.
 */
public class SecurityUtil {
    /**
     * False when the value holds ' or ; (the characters the callers' messages warn about).
     */
    public static boolean isValidSqlParam(String s) {
        return s == null || (s.indexOf('\'') == -1 && s.indexOf(';') == -1);
    }

    /**
     * Lower-case hex MD5 digest of the UTF-8 bytes of s.
     */
    public static String MD5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
