package cn.js.fan.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Replacement for the outside framework's DateUtil, written from its callers in this project.
 */
public class DateUtil {
    /**
     * The date that s gives in pattern, or null when s is empty or does not fit.
     */
    public static Date parse(String s, String pattern) {
        if (s == null || s.trim().equals(""))
            return null;
        try {
            return new SimpleDateFormat(pattern).parse(s.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
