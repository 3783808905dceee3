/*
 * Answers whether a study is an order from the is_order column of its row in the local database,
 * reached through the Database URL of archive.cfg.
 */
package imagemed.jsputil;

import imagemed.imsession.IMEnv;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Looks up studies in the local database (JDBC URL: Database in archive.cfg).
 */
public class OperToolbox {
    public static boolean isOrder(String studyUid) throws SQLException {
        try (Connection c = DriverManager.getConnection(IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "Database"))) {
            PreparedStatement ps = c.prepareStatement("select is_order from study where study_uid = ?");
            ps.setString(1, studyUid);
            ResultSet rs = ps.executeQuery();
            // A study without a row counts as not an order.
            return rs.next() && rs.getBoolean(1);
        }
    }
}
