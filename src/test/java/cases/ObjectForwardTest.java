/*
 * Exercises object forwarding on the file system. Before each test the folders under ARCHIVE_VAR
 * and HOME/devices are wiped and rebuilt with study ST1, archive.cfg, dotcom.cfg and a store
 * state, and standard error is captured so log lines can be checked. Each forwarding test runs
 * ObjectForward's run() with retry 0 and checks its return code, the copies under the device
 * folders, the reference files, the store state and the queued tasks. The last tests check GetOpt,
 * StoreState.getNextToStudyTop and StudyToolbox.getDICOMTag on the same setup.
 */
package cases;

import static org.junit.jupiter.api.Assertions.*;

import imagemed.dicom.DicomTag;
import imagemed.imsession.IMEnv;
import imagemed.jsputil.StudyToolbox;
import imagemed.util.GetOpt;
import imagemed.util.StoreState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Study ST1 (a.dcm: CT, HIGH; b.dcm: MR, implicit VR; c.dcm: CT) on device mid, below top, above child1. */
class ObjectForwardTest {
    static final Path VAR = Paths.get(System.getenv("ARCHIVE_VAR"));
    static final Path DEV = Paths.get(System.getenv("HOME"), "devices");
    final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @BeforeEach
    void setUp() throws IOException {
        for (Path dir : new Path[] {VAR, DEV}) {
            // Reverse order deletes each entry before the folder holding it, so each folder is
            // empty when it is deleted; the try closes the walk.
            try (Stream<Path> s = Files.exists(dir) ? Files.walk(dir) : Stream.empty()) {
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(VAR.resolve("data/ST1/.info"));
        Files.createDirectories(DEV.resolve("child1"));
        for (String f : new String[] {"a.dcm", "b.dcm", "c.dcm"}) {
            Files.copy(Paths.get("src/test/resources/study", f), VAR.resolve("data/ST1/" + f));
        }
        write("archive.cfg", "DataRepository=" + VAR.resolve("data") + "\n");
        // mid is this device, with top above it and child1 and leaf below it.
        write("dotcom.cfg", "self=mid\nmid.parent=top\nchild1.parent=mid\nleaf.parent=child1\n");
        write("data/ST1/.info/storestate.rec", "top=top\n");
        // Syslog writes to standard error, so log holds every log line from here on.
        System.setErr(new PrintStream(log, true));
    }

    static void write(String file, String text) throws IOException {
        Files.writeString(VAR.resolve(file), text);
    }

    static String read(String file) throws IOException {
        return Files.exists(VAR.resolve(file)) ? Files.readString(VAR.resolve(file)) : "";
    }

    /** The queued tasks, sorted; the queue is emptied. */
    static String queued() throws IOException {
        // Sorting makes the result independent of the order in which the tasks were queued.
        String tasks = read("cpu.queue").lines().sorted().reduce("", (a, b) -> a + b + "\n");
        // Deleting the file lets each call see only the tasks queued since the previous call.
        Files.deleteIfExists(VAR.resolve("cpu.queue"));
        return tasks;
    }

    static int run(String... args) {
        return new ObjectForward().run(args, 0);
    }

    @Test
    void forwardsAnObjectToAChild() throws IOException {
        assertEquals(0, run("-s", "ST1", "-o", "a.dcm", "-H", "child1", "-u", "alice", "-t", "30"));
        assertTrue(Files.exists(DEV.resolve("child1/ST1/a.dcm")));
        assertTrue(read("data/ST1/.info/storestate.rec").contains("staged=child1"));
        // Forwarding to a child leaves one reference, child_child1, on the study folder.
        assertEquals("child_child1=1\n", read("refs/STUDYDIR/ST1.ref"));
        assertTrue(log.toString().contains("local1.6 ObjectForward: INFO OBJECT fwd alice a.dcm ST1 DOE^JANE CT child1 -"));
    }

    @Test
    void queuesACommitmentForTheDeviceNextToTheStudyTop() throws IOException {
        Files.createDirectories(DEV.resolve("top"));
        assertEquals(0, run("-s", "ST1", "-o", "a.dcm", "-H", "top", "-C", "top"));
        assertEquals("commit_top=1\n", read("refs/OBJECTFILE/ST1/a.dcm.ref"));
        assertEquals("", read("refs/STUDYDIR/ST1.ref"));
        assertEquals("0229 class cases.CommitmentSender -f -s \"ST1\" -o \"a.dcm\" -H \"top\"\n", queued());
    }

    @Test
    void retriesWhenTheDeviceIsUnreachable() throws IOException {
        // Without the top device folder the attempt returns 1, which IMNetScript treats as a
        // retry: getRetrySec(0) gives the 10 s in the log.
        assertEquals(1, run("-s", "ST1", "-o", "a.dcm", "-H", "top", "-C", "top"));
        assertEquals("", read("refs/OBJECTFILE/ST1/a.dcm.ref"));
        assertTrue(log.toString().contains("fwd.top.ST1.0 ERROR: Forwarding ST1 to top [Retry #0]"));
        assertTrue(log.toString().contains("Retry in 10 s"));
    }

    @Test
    void rejectsWhatItCannotForward() throws IOException {
        // No host gives -3; the unknown letter -x makes parsing fail, so run() returns -2; a
        // missing object gives -1 and a FAILED message.
        assertEquals(-3, run("-s", "ST1", "-o", "a.dcm"));
        assertEquals(-2, run("-s", "ST1", "-o", "a.dcm", "-H", "child1", "-x"));
        assertEquals(-1, run("-s", "ST1", "-o", "x.dcm", "-H", "child1"));
        assertTrue(log.toString().contains("ERROR OBJECT fwd [unknown] x.dcm ST1 DOE^JANE CT child1"));
        assertTrue(log.toString().contains("fwd.child1.ST1.failed FAILED: Forwarding ST1 to child1"));
        write("data/ST1/.info/obsolete", "");
        // An obsolete study counts as done: 0 is returned and nothing is copied.
        assertEquals(0, run("-s", "ST1", "-o", "a.dcm", "-H", "child1"));
        assertFalse(Files.exists(DEV.resolve("child1/ST1")));
    }

    @Test
    void forwardsTheOtherObjectsOfAnEditedStudy() throws IOException {
        Files.createDirectories(DEV.resolve("child1/ST1"));
        Files.createFile(DEV.resolve("child1/ST1/a.dcm"));
        String task = " class cases.ObjectForward -s \"ST1\" -o \"%s.dcm\" -H \"child1\" -r \"%s.dcm\"\n";
        // With -E and a.dcm already on child1, the other objects b.dcm and c.dcm are queued as
        // forwards with -r a.dcm. Each takes forward_child1 on itself and fwd_<object>_child1 on
        // a.dcm.
        assertEquals(0, run("-s", "ST1", "-o", "a.dcm", "-H", "child1", "-E"));
        assertEquals(String.format("0198" + task + "0198" + task, "b", "a", "c", "a"), queued());
        assertEquals("forward_child1=1\n", read("refs/OBJECTFILE/ST1/b.dcm.ref"));
        assertEquals("fwd_b.dcm_child1=1\nfwd_c.dcm_child1=1\n", read("refs/OBJECTFILE/ST1/a.dcm.ref"));
        // the queued task, as it stands, forwards b.dcm and drops both of its references
        assertEquals(0, run("-s", "ST1", "-o", "b.dcm", "-H", "child1", "-r", "a.dcm"));
        assertEquals("", read("refs/OBJECTFILE/ST1/b.dcm.ref"));
        assertEquals("fwd_c.dcm_child1=1\n", read("refs/OBJECTFILE/ST1/a.dcm.ref"));

        // The rule file is trimmed and its blank lines are dropped, so only MR remains and only
        // b.dcm, the MR object, is queued.
        write("data/ST1/.info/fwdrules.child1", "\n MR \n");
        write("archive.cfg", read("archive.cfg") + "ExternalStore=child1\n");
        assertEquals(0, run("-s", "ST1", "-o", "a.dcm", "-H", "child1", "-E"));
        assertEquals(String.format("0224" + task, "b", "a"), queued());

        write("data/ST1/.info/fwdrules.child1", "study\n");
        write("archive.cfg", "DataRepository=" + VAR.resolve("data") + "\n");
        assertEquals(0, run("-s", "ST1", "-o", "b.dcm", "-H", "child1", "-E"));
        assertEquals(String.format("0197" + task + "0197" + task, "a", "b", "c", "b"), queued());
    }

    @Test
    void getOptReportsUnknownLettersAndMissingArguments() {
        // -Ex gives E and then ? for the unknown x; -sST1 gives s with its argument attached; a
        // final -H lacks its argument and gives ?, the second error.
        assertEquals("E ? s=ST1 ? errors: 2", options("s:H:E", "-Ex", "-sST1", "-H"));
        // -s takes the next word as its argument even though it starts with '-', and -- ends the
        // options, so the last -E is never read.
        assertEquals("s=-E errors: 0", options("s:E", "-s", "-E", "--", "-E"));
    }

    static String options(String optString, String... args) {
        GetOpt go = new GetOpt(args, optString);
        String seen = "";
        for (String opt; (opt = go.getNextOption()) != null;) {
            seen += opt + (go.getArgument() == null ? " " : "=" + go.getArgument() + " ");
        }
        return seen + "errors: " + go.getError();
    }

    @Test
    void findsTheNextDeviceTowardTheStudyTop() throws Exception {
        // Traced from mid: for leaf, the walk leaf, child1 finds child1, whose parent is mid. For
        // top and for an unknown other, no step has parent mid, so mid's own parent top is
        // returned. mid itself or a missing top gives null.
        String[][] cases = {{"top=leaf", "child1"}, {"top=top", "top"}, {"top=other", "top"}, {"top=mid", null}, {"", null}};
        for (String[] c : cases) {
            write("data/ST1/.info/storestate.rec", c[0]);
            StoreState ss = new StoreState("ST1");
            ss.load();
            assertEquals(c[1], ss.getNextToStudyTop(IMEnv.getDotcomConfig().getSelfDevice()), c[0]);
        }
    }

    @Test
    void readsAnImplicitVrObjectPastASequence() {
        String b = VAR.resolve("data/ST1/b.dcm").toString();
        assertEquals("DOE^JANE", StudyToolbox.getDICOMTag(b, new DicomTag(0x0010, 0x0010)));
        assertEquals("MR", StudyToolbox.getDICOMTag(b, new DicomTag(0x0008, 0x0060)));
        // (0032,000C) is absent, so the scan reaches the end of the file and gives null.
        assertNull(StudyToolbox.getDICOMTag(b, new DicomTag(0x0032, 0x000C)));
    }
}
