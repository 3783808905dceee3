package imagemed.jsputil;

import imagemed.dicom.DicomTag;
import imagemed.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * Reads a study's data folder and the DICOM objects in it.
 */
public class StudyToolbox {
    static final DicomTag MODALITY = new DicomTag(0x0008, 0x0060);

    /** The study's data folder is gone (nuked) or holds .info/obsolete. */
    public static boolean isStudyObsolete(String studyPath) {
        File dir = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, studyPath));
        return !dir.isDirectory() || new File(dir, ".info/obsolete").exists();
    }

    /** PNAME and MODALITY of the study's first object, each left out when not found. */
    public static Properties getStudyDataForLogs(String studyPath) {
        Properties data = new Properties();
        File[] objects = objects(studyPath);
        if (objects.length == 0) return data;
        String pname = getDICOMTag(objects[0].getPath(), new DicomTag(0x0010, 0x0010));
        String modality = getDICOMTag(objects[0].getPath(), MODALITY);
        if (pname != null) data.setProperty("PNAME", pname);
        if (modality != null) data.setProperty("MODALITY", modality);
        return data;
    }

    public static Collection<String> readRulesFromFile(String file) throws IOException {
        List<String> rules = new ArrayList<String>();
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (!line.isBlank()) rules.add(line.trim());
        }
        return rules;
    }

    /** Objects whose modality is one of the rules go into matched, the others into unmatched if not null. */
    public static void collectObjectsByRules(String studyPath, Collection<String> rules,
            Collection<String> matched, Collection<String> unmatched) {
        for (File f : objects(studyPath)) {
            if (rules.contains(getDICOMTag(f.getPath(), MODALITY))) {
                matched.add(f.getName());
            } else if (unmatched != null) {
                unmatched.add(f.getName());
            }
        }
    }

    /**
     * The trimmed value of a top-level element of a DICOM Part 10 file in explicit or implicit VR
     * little endian; null when it is absent or the file can't be read.
     */
    public static String getDICOMTag(String file, DicomTag tag) {
        try (FileChannel ch = FileChannel.open(Paths.get(file))) {
            ByteBuffer b = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size()).order(ByteOrder.LITTLE_ENDIAN);
            if (b.getInt(128) != 0x4D434944) return null; // "DICM"
            // the meta information, explicit VR, begins with its length in (0002,0000)
            int metaEnd = 144 + b.getInt(140);
            String ts = scan(b.position(132), metaEnd, 0x00020010, true);
            return scan(b.position(metaEnd), b.limit(), tag.group << 16 | tag.element, !"1.2.840.10008.1.2".equals(ts));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Reads elements up to end or a delimiter; gives the value of the wanted tag, or null. */
    private static String scan(ByteBuffer b, int end, int want, boolean explicit) {
        while (b.position() < end) {
            int tag = (b.getShort() & 0xFFFF) << 16 | (b.getShort() & 0xFFFF);
            int len;
            if (explicit && (tag >>> 16) != 0xFFFE) {
                String vr = "" + (char) b.get() + (char) b.get();
                if ("OB OD OF OL OV OW SQ SV UC UN UR UT UV".contains(vr)) {
                    b.getShort(); // reserved
                    len = b.getInt();
                } else {
                    len = b.getShort() & 0xFFFF;
                }
            } else {
                len = b.getInt();
            }
            if (tag == 0xFFFEE00D || tag == 0xFFFEE0DD) return null; // end of an item or a sequence
            if (len == -1) {
                scan(b, end, 0, explicit); // undefined length: skip to its delimiter
            } else if (tag == want) {
                byte[] v = new byte[len];
                b.get(v);
                return new String(v, StandardCharsets.ISO_8859_1).trim();
            } else {
                b.position(b.position() + len);
            }
        }
        return null;
    }

    private static File[] objects(String studyPath) {
        File[] files = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, studyPath))
                .listFiles(f -> f.isFile() && !f.isHidden());
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }
}
