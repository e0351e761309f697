package cn.js.fan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import cn.js.fan.base.AbstractCheck;
import cn.js.fan.security.PasswordUtil;
import cn.js.fan.util.ErrMsgException;
import cn.js.fan.util.StrUtil;

import org.junit.Test;

public class FrameworkRulesTest {
    @Test
    public void reportThrowsTheCollectedMessagesUntilInit() throws Exception {
        AbstractCheck check = new AbstractCheck() {};
        check.log("a");
        check.log("b");
        try {
            check.report();
            fail();
        } catch (ErrMsgException e) {
            assertEquals("a\nb", e.getMessage());
        }
        check.init();
        check.report();
    }

    @Test
    public void sqlstrQuotesAndEscapes() {
        assertEquals("'it''s \\\\ x'", StrUtil.sqlstr("it's \\ x"));
        assertEquals("''", StrUtil.sqlstr(null));
        assertNull(StrUtil.split("", ","));
    }

    @Test
    public void passwordRules() {
        PasswordUtil pu = new PasswordUtil();
        String[][] cases = {{"ab1", "密码长度不能少于6位！"}, {"abcdefghijk", "密码长度不能超过10位！"},
                {"abcdefg", "密码须含有大写字母、小写字母、数字、其它字符中的至少2种！"}, {"abcdef1", ""}};
        for (String[] c : cases) {
            assertEquals(c[0], c[1].equals(""), pu.check(c[0], 6, 10, 2) == 1);
            assertEquals(c[1], pu.getResultDesc(null));
        }
    }
}
