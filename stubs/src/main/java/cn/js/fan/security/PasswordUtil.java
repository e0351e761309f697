package cn.js.fan.security;

import javax.servlet.http.HttpServletRequest;

/**
 * Replacement for the outside framework's PasswordUtil, written from its callers in this project.
 * check gives 1 for a good password; strength is the least number of kinds of characters
 * (lower-case letters, upper-case letters, digits, others) that it must mix.
 */
public class PasswordUtil {
    private static final int OK = 1;
    private static final int TOO_SHORT = -1;
    private static final int TOO_LONG = -2;
    private static final int TOO_WEAK = -3;

    private int result = OK;
    private int minLen, maxLen, strength;

    public int check(String pwd, int minLen, int maxLen, int strength) {
        this.minLen = minLen;
        this.maxLen = maxLen;
        this.strength = strength;
        if (pwd == null || pwd.length() < minLen)
            result = TOO_SHORT;
        else if (maxLen > 0 && pwd.length() > maxLen)
            result = TOO_LONG;
        else {
            boolean lower = false, upper = false, digit = false, other = false;
            for (char c : pwd.toCharArray()) {
                if (Character.isLowerCase(c)) lower = true;
                else if (Character.isUpperCase(c)) upper = true;
                else if (Character.isDigit(c)) digit = true;
                else other = true;
            }
            int kinds = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
            result = kinds < strength ? TOO_WEAK : OK;
        }
        return result;
    }

    public String getResultDesc(HttpServletRequest request) {
        switch (result) {
            case TOO_SHORT: return "密码长度不能少于" + minLen + "位！";
            case TOO_LONG: return "密码长度不能超过" + maxLen + "位！";
            case TOO_WEAK: return "密码须含有大写字母、小写字母、数字、其它字符中的至少" + strength + "种！";
            default: return "";
        }
    }
}
