package cn.js.fan.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Replacement for the outside framework's ParamUtil, written from its callers in this project.
 */
public class ParamUtil {
    /**
     * The parameter, or "" when it is absent.
     */
    public static String get(HttpServletRequest request, String name) {
        return get(request, name, true);
    }

    /**
     * The parameter; when it is absent, "" if notNull, else null.
     */
    public static String get(HttpServletRequest request, String name, boolean notNull) {
        String s = request.getParameter(name);
        if (s == null && notNull)
            return "";
        return s;
    }

    public static int getInt(HttpServletRequest request, String name) throws ErrMsgException {
        String s = request.getParameter(name);
        if (s == null || !StrUtil.isNumeric(s.trim()))
            throw new ErrMsgException("参数" + name + "必须为数字！");
        return Integer.parseInt(s.trim());
    }

    public static int getInt(HttpServletRequest request, String name, int defaultValue) {
        return StrUtil.toInt(request.getParameter(name), defaultValue);
    }

    public static long getLong(HttpServletRequest request, String name, long defaultValue) {
        return StrUtil.toLong(request.getParameter(name), defaultValue);
    }

    public static String[] getParameters(HttpServletRequest request, String name) {
        return request.getParameterValues(name);
    }
}
