package cn.js.fan.db;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Replacement for the outside framework's Conn, written from its callers in this project.
 * One JDBC connection to the database that db.properties on the classpath names as
 * NAME.url, NAME.user and NAME.password;
 * it keeps the last statement it made, which the executePre* methods run.
 */
public class Conn {
    private static final Logger logger = Logger.getLogger(Conn.class.getName());
    private static final Properties dbs = new Properties();

    static {
        InputStream in = Conn.class.getResourceAsStream("/db.properties");
        if (in != null) {
            try {
                dbs.load(in);
                in.close();
            } catch (IOException e) {
                throw new IllegalStateException("db.properties: " + e.getMessage(), e);
            }
        }
    }
    private Connection con;
    private Statement stmt;
    private PreparedStatement pstmt;

    public Conn(String db) {
        try {
            con = DriverManager.getConnection(dbs.getProperty(db + ".url"),
                    dbs.getProperty(db + ".user"), dbs.getProperty(db + ".password", ""));
        } catch (SQLException e) {
            throw new IllegalStateException("Conn " + db + ": " + e.getMessage(), e);
        }
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        pstmt = con.prepareStatement(sql);
        return pstmt;
    }

    public ResultSet executePreQuery() throws SQLException {
        return pstmt.executeQuery();
    }

    public int executePreUpdate() throws SQLException {
        return pstmt.executeUpdate();
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        stmt = con.createStatement();
        return stmt.executeQuery(sql);
    }

    public int executeUpdate(String sql) throws SQLException {
        stmt = con.createStatement();
        return stmt.executeUpdate(sql);
    }

    public void beginTrans() throws SQLException {
        con.setAutoCommit(false);
    }

    public void commit() throws SQLException {
        con.commit();
        con.setAutoCommit(true);
    }

    public void rollback() {
        try {
            con.rollback();
            con.setAutoCommit(true);
        } catch (SQLException e) {
            logger.error("rollback:" + e.getMessage());
        }
    }

    public void close() {
        try {
            con.close();
        } catch (SQLException e) {
            logger.error("close:" + e.getMessage());
        }
    }
}
