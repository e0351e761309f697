/*
 * Logs a user into the web session and answers questions about that session's user. login checks
 * the password through UserMgr and only then stores the name and the MD5 of the password under the
 * chat Privilege keys. getUser and getPwd read those values back without creating a session.
 * isUserPrivValid builds on getUser: the user named admin passes every check, and any other user
 * is looked up for a direct or role-based grant.
 */
package com.alvavel.oa.pvg;

import cn.js.fan.db.Conn;
import cn.js.fan.security.SecurityUtil;
import cn.js.fan.web.Global;

import com.alvavel.oa.person.UserDb;
import com.alvavel.oa.person.UserMgr;
import com.alvavel.oa.person.WrongPasswordException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * The logged-in user of the web session, kept under the keys that com.alvavel.chat.Privilege
 * names, and his privileges.
 */
public class Privilege {
    Logger logger = Logger.getLogger(Privilege.class.getName());

    /**
     * Checks name and password and keeps the user in the session.
     */
    public void login(HttpServletRequest request, String name, String pwd) throws WrongPasswordException {
        // Authentication comes first, so a wrong password leaves no session and no stored name.
        if (!new UserMgr().Auth(name, pwd))
            throw new WrongPasswordException();
        HttpSession session = request.getSession(true);
        session.setAttribute(com.alvavel.chat.Privilege.NAME, name);
        // Only the hash is kept, and getPwd returns this hash rather than the typed password.
        session.setAttribute(com.alvavel.chat.Privilege.PWDMD5, SecurityUtil.MD5(pwd));
    }

    public boolean isUserLogin(HttpServletRequest request) {
        return getUser(request) != null;
    }

    public String getUser(HttpServletRequest request) {
        // getSession(false) never creates a session, so a visitor without one gets null instead of
        // an empty session.
        HttpSession session = request.getSession(false);
        return session == null ? null : (String) session.getAttribute(com.alvavel.chat.Privilege.NAME);
    }

    public String getPwd(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        return session == null ? null : (String) session.getAttribute(com.alvavel.chat.Privilege.PWDMD5);
    }

    /**
     * Whether the logged-in user holds priv himself or through one of his roles; admin holds all.
     */
    public boolean isUserPrivValid(HttpServletRequest request, String priv) {
        String user = getUser(request);
        if (user == null)
            return false;
        // The user name is compared with the privilege constant, so the account named admin holds
        // every privilege without a query.
        if (user.equals(PrivDb.PRIV_ADMIN))
            return true;
        // The first half finds a direct grant in user_priv, the second a grant through any role of
        // the user; one row from either is enough.
        String sql = "select priv from user_priv where userName=? and priv=? union " +
                     "select p.priv from user_role_priv p, user_of_role r where r.roleCode=p.roleCode and r.userName=? and p.priv=?";
        Conn conn = new Conn(Global.getDefaultDB());
        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            // The four placeholders take user, priv, user, priv in that order, two for each half
            // of the union.
            ps.setString(1, user);
            ps.setString(2, priv);
            ps.setString(3, user);
            ps.setString(4, priv);
            ResultSet rs = conn.executePreQuery();
            return rs.next();
        } catch (SQLException e) {
            logger.error("isUserPrivValid:" + e.getMessage());
            // A database error is logged and counts as not holding the privilege.
            return false;
        } finally {
            conn.close();
        }
    }

    /**
     * The unit the logged-in user belongs to.
     */
    public String getUserUnitCode(HttpServletRequest request) {
        return new UserDb().getUserDb(getUser(request)).getUnitCode();
    }
}
