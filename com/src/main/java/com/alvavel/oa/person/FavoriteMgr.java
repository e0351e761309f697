/*
 * Keeps the users' quick-menu entries in oa_favorite. Rows whose userName is empty are the
 * defaults, which are copied when a user is set up and removed with the user.
 */
package com.alvavel.oa.person;

import com.cloudwebsoft.framework.db.JdbcTemplate;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * The users' quick-menu entries, kept in oa_favorite; the entries of no user are the defaults.
 */
public class FavoriteMgr {
    Logger logger = Logger.getLogger(FavoriteMgr.class.getName());

    /**
     * Gives the user the default entries.
     */
    public boolean initQuickMenu4User(String userName) {
        // The insert-select copies name, url and orders from every default row under the user's
        // name. It does not look for rows the user already has.
        return update("insert into oa_favorite (userName,name,url,orders) select ?,name,url,orders from oa_favorite where userName=''", userName);
    }

    public boolean deleteQuickMenu4User(String userName) {
        return update("delete from oa_favorite where userName=?", userName);
    }

    private boolean update(String sql, String userName) {
        try {
            // The row count is ignored, so the result is true whenever no SQLException is thrown,
            // even when nothing was copied or deleted.
            new JdbcTemplate().executeUpdate(sql, new Object[] {userName});
            return true;
        } catch (SQLException e) {
            logger.error("update:" + e.getMessage());
            return false;
        }
    }
}
