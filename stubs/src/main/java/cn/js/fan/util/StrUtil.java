package cn.js.fan.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

/**
 * Replacement for the outside framework's StrUtil, written from its callers in this project.
 */
public class StrUtil {
    public static String UrlEncode(String s) {
        try {
            return URLEncoder.encode(getNullStr(s), "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getNullStr(String s) {
        return s == null ? "" : s;
    }

    public static String getNullString(String s) {
        return getNullStr(s);
    }

    public static String trace(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * The value as a quoted SQL string literal, with quotes and backslashes escaped.
     */
    public static String sqlstr(String s) {
        return "'" + getNullStr(s).replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /**
     * True for a whole number, optionally signed.
     */
    public static boolean isNumeric(String s) {
        return s != null && s.matches("-?\\d+");
    }

    public static int toInt(String s, int defaultValue) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long toLong(String s, long defaultValue) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * The parts of s between the delimiters, or null when s is null or empty.
     */
    public static String[] split(String s, String delim) {
        if (s == null || s.equals(""))
            return null;
        return s.split(java.util.regex.Pattern.quote(delim));
    }

    /**
     * Java strings are already Unicode and JDBC writes them as UTF-8, so the text is kept as is.
     */
    public static String UnicodeToUTF8(String s) {
        return s;
    }

    public static String getIp(HttpServletRequest request) {
        return request.getRemoteAddr();
    }
}
