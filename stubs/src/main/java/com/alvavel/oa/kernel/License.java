package com.alvavel.oa.kernel;

import cn.js.fan.util.ErrMsgException;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the product's licence check, which cannot be had here. No licence can be had, so
 * validate always refuses and no edition (government, group, platform) is licensed.
 */
public class License {
    private static final License instance = new License();

    public static License getInstance() {
        return instance;
    }

    public void validate(HttpServletRequest request) throws ErrMsgException {
        throw new ErrMsgException("许可证无效：未安装许可证");
    }

    public boolean isGov() {
        return false;
    }

    public boolean isGroup() {
        return false;
    }

    public boolean isPlatform() {
        return false;
    }
}
