/*
 * Gives tests direct access to the database and to servlets. exec, get and count run SQL with
 * bound parameters on the default database. request builds a mock request whose session already
 * holds a user name under the key the privilege classes read. call fills that request from a query
 * string and runs a servlet on it, so a request reused over calls keeps its session. dropUser
 * clears one name out of a fixed list of tables.
 */
package com.alvavel;

import cn.js.fan.db.Conn;
import cn.js.fan.web.Global;

import com.cloudwebsoft.framework.db.JdbcTemplate;
import com.alvavel.chat.Privilege;

import java.net.URLDecoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Test helpers: SQL against the database of global.properties, and requests of a logged-in user.
 */
public class TestDb {
    public static void exec(String sql, Object... params) throws Exception {
        new JdbcTemplate().executeUpdate(sql, params);
    }

    /**
     * The first column of the first row, or null.
     */
    public static String get(String sql, Object... params) throws Exception {
        Conn conn = new Conn(Global.getDefaultDB());
        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            // JDBC parameters count from 1, hence i + 1.
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            ResultSet rs = conn.executePreQuery();
            return rs.next() ? rs.getString(1) : null;
        } finally {
            conn.close();
        }
    }

    public static int count(String sql, Object... params) throws Exception {
        // Meant for count queries, which always return one row; with no row, get returns null and
        // parseInt throws NumberFormatException.
        return Integer.parseInt(get(sql, params));
    }

    /**
     * A request whose session holds the user as logged in; user null for none.
     */
    public static MockHttpServletRequest request(String user) {
        MockHttpServletRequest req = new MockHttpServletRequest();
        if (user != null)
            req.getSession().setAttribute(Privilege.NAME, user);
        return req;
    }

    /**
     * Removes a user made by a test, with his rows in the other tables.
     */
    public static void dropUser(String name) throws Exception {
        // Each entry is table:column. Only these fixed names enter the SQL text; the user name is
        // bound as a parameter.
        String[] tables = {"users:name", "user_setup:userName", "Member:RegName", "user_of_role:userName", "user_of_group:userName",
                "user_priv:userName", "dept_user:userName", "account:userName", "oa_portal:userName", "oa_slide_menu_group:userName",
                "oa_favorite:userName", "sq_roomemcee:name"};
        for (String t : tables) {
            String[] p = t.split(":");
            exec("delete from " + p[0] + " where " + p[1] + "=?", name);
        }
    }

    /**
     * Sends the servlet a request with the query string (its parameters set from it) and the
     * session of req; gives what it answers.
     */
    public static String call(HttpServlet servlet, MockHttpServletRequest req, String query) throws Exception {
        req.setQueryString(query);
        // Without this, a reused request would keep the parameters of the previous call.
        req.removeAllParameters();
        for (String kv : query.split("&")) {
            // The split is made at the first = only, so = inside a value survives, and each pair
            // must have one. Only the value is URL-decoded; for example %23%24%23 becomes #$#.
            String[] p = kv.split("=", 2);
            req.addParameter(p[0], URLDecoder.decode(p[1], "utf-8"));
        }
        MockHttpServletResponse res = new MockHttpServletResponse();
        // The casts select the public service(ServletRequest, ServletResponse), which passes the
        // call on to the HTTP handling.
        servlet.service((ServletRequest) req, (ServletResponse) res);
        return res.getContentAsString(java.nio.charset.StandardCharsets.UTF_8);
    }
}
