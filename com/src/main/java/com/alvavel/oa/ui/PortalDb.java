/*
 * Deletes every portal row of one user. A database error is logged and reported as false, while
 * deleting no rows still counts as success.
 */
package com.alvavel.oa.ui;

import com.cloudwebsoft.framework.db.JdbcTemplate;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * A user's portal, kept in oa_portal.
 */
public class PortalDb {
    Logger logger = Logger.getLogger(PortalDb.class.getName());

    public boolean deleteOfUser(String userName) {
        try {
            new JdbcTemplate().executeUpdate("delete from oa_portal where userName=?", new Object[] {userName});
            return true;
        } catch (SQLException e) {
            logger.error("deleteOfUser:" + e.getMessage());
            return false;
        }
    }
}
