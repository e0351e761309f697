package cn.js.fan.base;

import cn.js.fan.util.ErrMsgException;

/**
 * Replacement for the outside framework's AbstractCheck, written from its callers in this project.
 * The checks log their messages; report throws them all together.
 */
public abstract class AbstractCheck {
    private StringBuilder msgs = new StringBuilder();

    public void init() {
        msgs = new StringBuilder();
    }

    public void log(String msg) {
        if (msgs.length() > 0)
            msgs.append("\n");
        msgs.append(msg);
    }

    public void report() throws ErrMsgException {
        if (msgs.length() > 0)
            throw new ErrMsgException(msgs.toString());
    }
}
