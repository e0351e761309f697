/*
 * Deletes all slide-menu group rows of one user. The result is false only when the database
 * throws, which is logged; a user without groups still gets true.
 */
package com.alvavel.oa.ui.menu;

import com.cloudwebsoft.framework.db.JdbcTemplate;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * A user's slide-menu groups, kept in oa_slide_menu_group.
 */
public class SlideMenuGroupDb {
    Logger logger = Logger.getLogger(SlideMenuGroupDb.class.getName());

    public boolean deleteOfUser(String userName) {
        try {
            new JdbcTemplate().executeUpdate("delete from oa_slide_menu_group where userName=?", new Object[] {userName});
            return true;
        } catch (SQLException e) {
            logger.error("deleteOfUser:" + e.getMessage());
            return false;
        }
    }
}
