/*
 * Forwards one DICOM object of a study to a peer device by running the objforward.sh script,
 * keeping the study's store state and reference counts in step and writing an operator log line.
 * parseArguments turns the command-line options into Properties keys, and runCommand, cleanup,
 * toPrintString and getWatsonMessage read those same keys back, so the key names must match across
 * all of them. runCommand stages the target in the store state and takes a commit reference before
 * the script runs, and releases that reference if the script fails. On success it may fan out the
 * study's other objects or start a commitment task, and cleanup drops the forward, pbrFile and
 * external-store references for the same object.
 */
package cases;

import imagemed.dicom.DicomTag;
import imagemed.dotcom.DotcomDevice;
import imagemed.exception.IMException;
import imagemed.imsession.IMEnv;
import imagemed.jsputil.StudyToolbox;
import imagemed.util.DrWatson;
import imagemed.util.GetOpt;
import imagemed.util.Helper;
import imagemed.util.IMNetScript;
import imagemed.util.ReferenceCounter;
import imagemed.util.RepositoryHandler;
import imagemed.util.StoreState;
import imagemed.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

public class ObjectForward extends IMNetScript {
    /**
     * operLogger carries the operator log lines written by createLogEntry, while genLogger carries
     * the diagnostic messages of runCommand.
     */
    static Syslog operLogger = new Syslog("ObjectForward", 0, IMEnv.getEnv("LOG_OPER_FACILITY"));
    static Syslog genLogger = new Syslog("ObjectForward", 0, IMEnv.getEnv("LOG_FACILITY"));

    /**
     * Reads the options s, o, H, r, u, i, m and C (each with an argument) and the flag E into
     * props. It returns false on null args, an unknown option, a GetOpt error or any thrown
     * Throwable, though props may already hold keys set before the failure.
     */
    protected boolean parseArguments(String[] args, Properties props) {
        if (args == null) return false;

        boolean ret = true;
        try {
            GetOpt go = new GetOpt(args, "s:o:H:u:i:m:C:t:r:E");
            String opt = null;
            while (null != (opt = go.getNextOption())) {
                if ("s".equals(opt)) {
                    props.setProperty("study", go.getArgument());
                } else if ("o".equals(opt)) {
                    props.setProperty("file", go.getArgument());
                } else if ("H".equals(opt)) {
                    props.setProperty("hostid", go.getArgument());
                } else if ("r".equals(opt)) {
                    props.setProperty("pbrFile", go.getArgument());
                } else if ("u".equals(opt)) {
                    props.setProperty("user", go.getArgument());
                } else if ("i".equals(opt)) {
                    props.setProperty("drWatsonId", go.getArgument());
                } else if ("m".equals(opt)) {
                    props.setProperty("drWatsonMessage", go.getArgument());
                } else if ("C".equals(opt)) {
                    props.setProperty("commitHost", go.getArgument());
                } else if ("E".equals(opt)) {
                    props.setProperty("hasEditChanges", "true");
                } else if ("t".equals(opt)) {
                    // Accepted with its argument; nothing here uses it.
                } else {
                    ret = false;
                }
            }

            if (0 != go.getError()) {
                ret = false;
            }

        } catch (Throwable thr) {
            ret = false;
        }
        return ret;
    }

    /**
     * The peer is the target host id given with -H, or null when it was not given.
     */
    protected String getPeer(Properties props) {
        return props.getProperty("hostid");
    }

    /**
     * Returns -3 when study, file or host id is missing, 0 for an obsolete study, 1 when the self
     * device or the store state cannot be handled, and -1 when the object file is absent.
     * Otherwise it returns the mapped script exit code on failure and 0 after any successful run.
     */
    protected int runCommand(Properties props, int retry) {
        String studyPath = props.getProperty("study");
        String objectFile = props.getProperty("file");
        String hostid = props.getProperty("hostid");
        String pbrFileName = props.getProperty("pbrFile");
        String user = props.getProperty("user");
        String commitHost = props.getProperty("commitHost");
        boolean hasEditChanges = "true".equals(props.getProperty("hasEditChanges"));

        if (studyPath == null || objectFile == null || hostid == null) {
            genLogger.syslog(3, "Missing arguments: [" + studyPath + "/" + objectFile + "/" + hostid + "]");
            return -3;
        }

        genLogger.syslog(7, "Object Forward "+studyPath+" "+objectFile+" "+hostid);

        // An obsolete study counts as done, so returning 0 stops all further work without
        // reporting an error.
        if (StudyToolbox.isStudyObsolete(studyPath)) {
            genLogger.syslog(3, "The study " + studyPath + " is nuked/obsoleted");
            return 0;
        }

        DotcomDevice dev = null;
		try {
			dev = IMEnv.getDotcomConfig().getSelfDevice();
		} catch (IMException e1) {
			genLogger.syslog(3, "Dotcom Configuration contains no information on current device");
			return 1;
		}

        // studyDataDir is reused below for the DICOM tag read, the forward rules file and the
        // listing of sibling files.
        String studyDataDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, studyPath);

        File dicomFl = new File(studyDataDir + "/" + objectFile);
        if (!dicomFl.exists()) {
            createLogEntry(studyPath, objectFile, hostid, user, "The dicom file does not exist");
            return -1;
        }

        StoreState ss = new StoreState(studyPath);
        String nextToStudyTop = null;
        try {
            ss.load();
			// nextToStudyTop decides whether a child reference is created, whether a commit
			// reference is added and later removed, and whether a commitment is sent.
			nextToStudyTop = ss.getNextToStudyTop(dev);
			
			// Only a direct child or parent of this device is staged. If the host is not yet among
			// the store state's dotcom devices, it is added with --setstaged in mode 1, and a
			// STUDYDIR reference child_<host> is taken unless that host is the one next to the
			// study top.
			if (dev.isChild(hostid) || dev.isParent(hostid)) {
		    	String[] devs = ss.getDotcomDevices();
		    	boolean staged = false;
		    	if (devs != null) {
		    		for (int i = 0; i < devs.length; i++) {
		    	    	if (hostid.equals(devs[i])) {
		    	    		staged = true;
		    	    		break;
		    	    	}
		    	    }
		    	}
		    	if (!staged) {
		    		Vector<String> arg = new Vector<String>();
		    		arg.add("--setstaged");
		    		arg.add(hostid);
		    	
		    		ss.setMode(1);
		    		ss.modify(arg);
		    		
		    		if (!hostid.equals(nextToStudyTop)) {
						ReferenceCounter.createReference("STUDYDIR",
							    studyPath, "child_"+hostid);
		    		}
		    	}
	    	}
			
			// This commit_<host> reference is taken before the script runs and released in the
			// failure branch with the identical key, so the two names must stay in step.
			if (hostid.equals(nextToStudyTop)) {
				ReferenceCounter.addReference("OBJECTFILE", 
						studyPath+"/"+objectFile, "commit_"+hostid);
			}
			
		} catch (IMException e1) {
			genLogger.syslog(3, "IMException caught when loading storestate.rec file for "+studyPath);
			return 1;
		}

        // Seven fixed slots hold the script path and the -s, -o and -H pairs, and each optional -r
        // or -u pair adds two. For example, both given makes 11, and idx then ends equal to cmdSz,
        // so no slot stays null.
        int cmdSz = 7;
        if (pbrFileName != null) cmdSz += 2;
        if (user != null) cmdSz += 2;

        String[] cmdBuff = new String[cmdSz];

        int idx = 0;
        cmdBuff[idx++] = IMEnv.getEnv("CASES_HOME") + "/objforward.sh";
        cmdBuff[idx++] = "-s";
        cmdBuff[idx++] = studyPath;
        cmdBuff[idx++] = "-o";
        cmdBuff[idx++] = objectFile;
        cmdBuff[idx++] = "-H";
        cmdBuff[idx++] = hostid;

        if (pbrFileName != null) {
            cmdBuff[idx++] = "-r";
            cmdBuff[idx++] = pbrFileName;
        }

        if (user != null) {
            cmdBuff[idx++] = "-u";
            cmdBuff[idx++] = user;
        }

        int ret = Helper.runCommandEx(cmdBuff, new String[]{"HOME=" + IMEnv.getEnv("HOME")}).getExitCode();
        // Exit codes above 124 are folded into -1, so 126 becomes -1, which getWatsonMessage
        // reports as a final failure.
        if (ret > 124) ret = -1;

        if (ret == 0 || ret == 72) {
            // with edit changes, exit code 72 means the modified objects are forwarded as well
            genLogger.syslog(7, "Object Forward "+studyPath+" "+objectFile+" "+hostid+" #5");

            // With edit changes and exit 72, the study's other plain files are each forwarded on
            // their own and the method returns 0 at once, so no commitment is sent and no operator
            // log line is written for this object.
            if (hasEditChanges && ret == 72) {
                String externalStore = IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "ExternalStore");

                // Reads a DICOM tag of the forwarded object and treats the value HIGH as high
                // priority.
                boolean highPriority = "HIGH".equals(StudyToolbox.getDICOMTag(
                        studyDataDir + "/" + objectFile, new DicomTag(0x0032, 0x000C)));

                // The priority code defaults to 0197. A host that is the ExternalStore gets 0224,
                // which wins over a HIGH tag, and otherwise HIGH gives 0198.
                String priorityV = "0197";
                if (hostid.equals(externalStore)) {
                    priorityV = "0224";
                } else if (highPriority) {
                    priorityV = "0198";
                }
                // check forward rules for this device
                Collection<String> forwardRules = null;
                // A missing or unreadable rules file is ignored and leaves forwardRules null,
                // which means every sibling file is forwarded.
                try {
                    forwardRules = StudyToolbox.readRulesFromFile(studyDataDir + "/.info/fwdrules." + hostid);
                } catch (IOException e) {
                }

                TreeSet<String> studyObjs = null;
                // Rules containing study mean the whole study, so no filter set is built;
                // otherwise only the objects collected by the rules pass the filter below.
                if (forwardRules != null && !forwardRules.contains("study")) {
                    studyObjs = new TreeSet<String>();
                    StudyToolbox.collectObjectsByRules(studyPath, forwardRules, studyObjs, null);
                }

                File studyDir = new File(studyDataDir);
                File[] dicomFiles = studyDir.listFiles();
                // Directories, hidden files and the object the script already sent are skipped,
                // and each remaining file is started as its own forward to the host with the
                // chosen priority code.
                for (int i = 0; i < dicomFiles.length; i++) {
                    if (dicomFiles[i].isDirectory() || dicomFiles[i].isHidden()) continue;
                    String dicomFN = dicomFiles[i].getName();
                    if (objectFile.equals(dicomFN)) continue;
                    if (studyObjs != null) {
                        if (!studyObjs.contains(dicomFN)) continue;
                    }
                    DcAutoForward.startForwardToDev(studyPath, dicomFN, objectFile, priorityV, hostid, null, false);
                }
                return 0;
            }

            if (commitHost != null) {
                // send a commitment when the target is the next device to the study top or the external store
                genLogger.syslog(7, "Object Forward "+studyPath+" "+objectFile+" "+hostid+" #Send Commitment");
                // A commitment goes out when the host is next to the study top, or when the
                // archive is configured as external and the host is its ExternalStore.
                boolean sendCommit = false;
                if (hostid.equals(nextToStudyTop)) sendCommit = true;
                else if ("external".equals(IMEnv.getConfigProperty(IMEnv.getEnv("ARCHIVE_VAR") + "/archive.cfg", "Archive"))) {
                    sendCommit = hostid.equals(IMEnv.getConfigProperty(
                            IMEnv.getEnv("ARCHIVE_VAR") + "/archive.cfg", "ExternalStore"));
                }
                if (sendCommit) {
                    String commitCommand = IMEnv.getEnv("CASES_HOME");
                    int idxOfC = commitCommand.lastIndexOf('/');
                    if (idxOfC != -1) {
                        commitCommand = commitCommand.substring(idxOfC + 1);
                    }
                    commitCommand += ".CommitmentSender -f -s \"" + studyPath + "\" -o \"" + objectFile + "\" -H \"" + commitHost + "\"";
                    Helper.startTask(commitCommand, "0229",
                            "class", IMEnv.getEnv("TASKD_CPU_QUEUE"));
                }
            }

            // writing oper log entry
            createLogEntry(studyPath, objectFile, hostid, user, null);
        } else {
        	// On failure the commit reference taken before the script is released, and the exit
        	// code is returned as it stands.
        	if (hostid.equals(nextToStudyTop)) {
                ReferenceCounter.removeReference("OBJECTFILE", 
                		studyPath+"/"+objectFile, "commit_"+hostid);
            }
            return  ret;
        }

        return 0;
    }

    /**
     * Writes one operator log line with space-separated fields: a null user shows as [unknown],
     * and a missing name or modality shows as -. Spaces in errMsg become underscores so the
     * message stays one field, and a null errMsg logs an INFO line instead of an ERROR line.
     */
    void createLogEntry(String studyId, String objectFile, String destinationId, String user, String errMsg) {
        Properties studyData = StudyToolbox.getStudyDataForLogs(studyId);
        String usr = user;
        if (usr == null) usr = "[unknown]";
        String patientName = studyData.getProperty("PNAME", "-");
        String modality = studyData.getProperty("MODALITY", "-");
        if (errMsg != null) {
            operLogger.syslog(3, "ERROR OBJECT fwd " + usr + " " + objectFile + " " + studyId + " " + patientName + " "
                    + modality + " " + destinationId + " - - - - - - " + errMsg.replace(' ', '_'));

        } else {
            operLogger.syslog(6, "INFO OBJECT fwd " + usr + " " + objectFile + " " + studyId + " "
                    + patientName + " " + modality + " " + destinationId + " - - - - - - -");
        }
    }

    protected void cleanup(Properties props) {
        String study = props.getProperty("study");
        String file = props.getProperty("file");
        String hostid = props.getProperty("hostid");
        String pbr = props.getProperty("pbrFile");

        if (null == study || null == file || hostid == null) return;

        ReferenceCounter.removeReference("OBJECTFILE", study + "/" + file, "forward_" + hostid);
        if (pbr != null) {
            ReferenceCounter.removeReference("OBJECTFILE", study + "/" + pbr, "fwd_" + file + "_" + hostid);
        }

        if ("external".equals(IMEnv.getConfigProperty(IMEnv.getEnv("ARCHIVE_VAR") + "/archive.cfg", "Archive"))) {
            if (hostid.equals(IMEnv.getConfigProperty(IMEnv.getEnv("ARCHIVE_VAR") + "/archive.cfg", "ExternalStore"))) {
                ReferenceCounter.removeReference("OBJECTFILE",
                        study + "/" + file, "commit_dev_" + hostid);
            }
        }
    }

    protected String toPrintString(Properties props) {
        String study = props.getProperty("study");
        String file = props.getProperty("file");
        String hostid = props.getProperty("hostid");
        String pbrFileName = props.getProperty("pbrFile");
        String user = props.getProperty("user");

        // No default is applied here, so a missing user or study prints as null.
        StringBuffer sb = new StringBuffer("Forward DICOM file " + study + "/" + file + " to " + hostid
                + " [user: " + user + "]");
        if (pbrFileName != null) {
            sb.append(" [PbR: " + pbrFileName + "]");
        }
        return sb.toString();
    }

    /**
     * Reports -1 as a final FAILED message, and a positive code only on retries 0, 10, 20 and so
     * on. For example, retry 20 with code 1 gives the id fwd.<host>.<study>.20 unless -i supplied
     * another base id, while zero and other negative codes such as -3 give null.
     */
    protected DrWatson getWatsonMessage(Properties props, int retry, int retCode) {
        String study = props.getProperty("study");
        String hostid = props.getProperty("hostid");

        String id = props.getProperty("drWatsonId", "fwd." + hostid + "." + study);
        String msg = props.getProperty("drWatsonMessage", "Forwarding " + study + " to " + hostid);
        if (retCode == -1) return new DrWatson(id + ".failed", 1, 0, "FAILED: " + msg);
        if (retCode > 0 && retry % 10 == 0) return new DrWatson(id + "." + retry, 1, 0, "ERROR: " + msg + " [Retry #" + retry + "]");
        return null;
    }

    public static void main(String[] args) {
        int ret = new ObjectForward().run(args, 0);
        System.out.println("Return: " + ret);
    }

}
