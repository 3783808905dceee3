package imagemed.dotcom;

import imagemed.exception.IMException;
import imagemed.imsession.IMEnv;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Copies a study's row from the local database into the study table of a parent that is a
 * database only (JDBC URL: &lt;parent&gt;.db in dotcom.cfg).
 */
public class StudySynchronizer {
    static final String COLUMNS = "study_uid, patient_name, modality, is_order";

    /** A study that the parent holds already stays as it is, unless isForced replaces it. */
    public static void syncQuery(String parentId, String studyUid, boolean isForced) throws SQLException, IMException {
        String parentDb = IMEnv.getDotcomConfig().getProperty(parentId + ".db");
        if (parentDb == null) throw new IMException("No database for the parent " + parentId);
        try (Connection local = DriverManager.getConnection(IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "Database"));
                Connection parent = DriverManager.getConnection(parentDb)) {
            ResultSet row = query(local, "select " + COLUMNS + " from study where study_uid = ?", studyUid);
            if (!row.next()) throw new IMException("No study " + studyUid + " in the local database");
            if (isForced) {
                query(parent, "delete from study where study_uid = ?", studyUid);
            } else if (query(parent, "select 1 from study where study_uid = ?", studyUid).next()) {
                return;
            }
            PreparedStatement ins = parent.prepareStatement("insert into study (" + COLUMNS + ") values (?, ?, ?, ?)");
            for (int i = 1; i <= 4; i++) {
                ins.setObject(i, row.getObject(i));
            }
            ins.executeUpdate();
        }
    }

    private static ResultSet query(Connection c, String sql, String studyUid) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        ps.setString(1, studyUid);
        return ps.execute() ? ps.getResultSet() : null;
    }
}
