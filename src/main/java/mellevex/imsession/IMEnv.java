/*
 * Hands out one shared JDBC connection built from the DB_URL, DB_USER and DB_PASSWORD environment
 * variables.
 */
package mellevex.imsession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class IMEnv extends IMEnvBase
    {
    private static Connection db;

    public static synchronized Connection getDB() throws SQLException
        {
        // Reopens the connection when it was never made or has been closed.
        if (db == null || db.isClosed())
            db = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"), getEnv("DB_PASSWORD"));
        return db;
        }
    }
