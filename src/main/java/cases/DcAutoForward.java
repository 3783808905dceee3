package cases;

import imagemed.imsession.IMEnv;
import imagemed.util.Helper;
import imagemed.util.ReferenceCounter;

/**
 * Queues the forward of one object to a device as an ObjectForward task; the references it takes
 * keep the objects until that task ends.
 */
public class DcAutoForward {
    public static void startForwardToDev(String studyPath, String objectFile, String pbrFile, String priority,
            String hostid, String user, boolean hasEditChanges) {
        ReferenceCounter.addReference("OBJECTFILE", studyPath + "/" + objectFile, "forward_" + hostid);
        String command = "cases.ObjectForward -s \"" + studyPath + "\" -o \"" + objectFile + "\" -H \"" + hostid + "\"";
        if (pbrFile != null) {
            ReferenceCounter.addReference("OBJECTFILE", studyPath + "/" + pbrFile, "fwd_" + objectFile + "_" + hostid);
            command += " -r \"" + pbrFile + "\"";
        }
        if (user != null) command += " -u \"" + user + "\"";
        if (hasEditChanges) command += " -E";
        Helper.startTask(command, priority, "class", IMEnv.getEnv("TASKD_CPU_QUEUE"));
    }
}
