/*
 * Checks the copy of study rows to a consolidation parent. Before each test, archive.cfg points at
 * a local H2 database and dotcom.cfg names dev's parent cons with its own H2 URL. Both databases
 * get a fresh study table from schema.sql before StudySynchronizerTask's run() is called with
 * retry 0.
 */
package dotcom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Device dev and its parent cons, each with a database made from schema.sql; 1.2.4 is an order. */
class StudySynchronizerTaskTest {
    static final Path VAR = Paths.get(System.getenv("ARCHIVE_VAR"));
    static final String LOCAL = "jdbc:h2:" + VAR.resolve("sync/local");
    static final String PARENT = "jdbc:h2:" + VAR.resolve("sync/cons");

    @BeforeEach
    void setUp() throws Exception {
        Files.createDirectories(VAR);
        Files.writeString(VAR.resolve("archive.cfg"), "Database=" + LOCAL + "\n");
        // cons.dbonly=true is what DotcomConfig.isParentDbOnly reads, and cons.db is the URL that
        // syncQuery opens for the parent.
        Files.writeString(VAR.resolve("dotcom.cfg"), "self=dev\ndev.parent=cons\ncons.dbonly=true\ncons.db=" + PARENT);
        String schema = Files.readString(Paths.get("src/main/resources/schema.sql"));
        // Dropping the table first keeps out the rows of an earlier test, since the H2 files under
        // ARCHIVE_VAR persist between tests.
        sql(LOCAL, "drop table if exists study", schema,
                "insert into study values ('1.2.3', 'DOE^JANE', 'CT', false), ('1.2.4', 'ROE^RICHARD', 'MR', true)");
        sql(PARENT, "drop table if exists study", schema);
    }

    static void sql(String url, String... statements) throws SQLException {
        try (Connection c = DriverManager.getConnection(url)) {
            for (String sql : statements) {
                c.createStatement().execute(sql);
            }
        }
    }

    /** The parent's studies as "uid name" lines. */
    static String parentStudies() throws SQLException {
        String studies = "";
        try (Connection c = DriverManager.getConnection(PARENT)) {
            ResultSet rs = c.createStatement().executeQuery("select study_uid, patient_name from study order by 1");
            while (rs.next()) studies += rs.getString(1) + " " + rs.getString(2) + "\n";
        }
        return studies;
    }

    static int run(String... args) {
        return new StudySynchronizerTask().run(args, 0);
    }

    @Test
    void copiesAStudyToTheConsolidationParent() throws Exception {
        assertEquals(0, run("-s", "1.2.3"));
        sql(LOCAL, "update study set patient_name = 'DOE^J'");
        // Without -f the parent's row stays DOE^JANE despite the local rename, since syncQuery
        // returns when the study is already there.
        assertEquals(0, run("-s", "1.2.3"));
        // 1.2.4 is an order, and the test expects it not to reach the parent.
        assertEquals(0, run("-s", "1.2.4"));
        assertEquals("1.2.3 DOE^JANE\n", parentStudies());
        // -f deletes the parent's row and inserts it again, now as DOE^J.
        assertEquals(0, run("-f", "-s", "1.2.3"));
        assertEquals("1.2.3 DOE^J\n", parentStudies());
        assertEquals(1, run("-s", "9.9.9"));
    }

    @Test
    void refusesAParentThatIsNotAConsolidationServer() throws Exception {
        Files.writeString(VAR.resolve("dotcom.cfg"), "self=dev\ndev.parent=cons\ncons.db=" + PARENT);
        // Without cons.dbonly the task returns -1 and copies nothing.
        assertEquals(-1, run("-s", "1.2.3"));
        assertEquals("", parentStudies());
    }
}
