/*
 * Asks the parent device to synchronize one study, but only while DotcomConfig.isParentDbOnly()
 * holds; otherwise runCommand and getPeer both bail out. parseArguments stores the study UID and
 * force flag in props, and runCommand reads them by the same keys. getRetrySec spreads longer
 * retry delays with random jitter.
 */
package dotcom;

import imagemed.dotcom.DotcomConfig;
import imagemed.dotcom.StudySynchronizer;
import imagemed.exception.IMException;
import imagemed.imsession.IMEnv;
import imagemed.jsputil.OperToolbox;
import imagemed.util.GetOpt;
import imagemed.util.IMNetScript;
import imagemed.util.Syslog;

import java.sql.SQLException;
import java.util.Properties;
import java.util.Random;

public class StudySynchronizerTask extends IMNetScript {
	static Syslog operLogger = new Syslog("SynchronizerTask", 0, IMEnv.getEnv("LOG_OPER_FACILITY"));
    static Syslog genLogger = new Syslog("SynchronizerTask", 0, IMEnv.getEnv("LOG_FACILITY"));
	
    /**
     * A single Random is shared by all instances and used only for the retry jitter.
     */
    static Random randomDelta = new Random();
    
	/**
	 * Takes -s with a study UID and the flag -f. It returns false on an unknown option, a GetOpt
	 * error or any thrown Throwable.
	 */
	protected boolean parseArguments(String[] args, Properties props) {
		boolean ret = true;
        try {
            GetOpt go = new GetOpt(args, "fs:");
            String opt = null;
            while (null != (opt = go.getNextOption())) {
                if ("s".equals(opt)) {
                	props.setProperty("studyUid", go.getArgument());
                } else if ("f".equals(opt)) {
                	props.setProperty("isForced", "true");
                } else ret = false;
            }
            
            if (0 != go.getError()) ret = false;
            
        } catch (Throwable thr) {
            ret = false;
        }
        
		return ret;
	}

	/**
	 * Returns -1 when isParentDbOnly is false, 0 for an order or a finished sync, and 1 when the
	 * parent id is null or an SQLException or IMException is caught.
	 */
	protected int runCommand(Properties props, int retry) {
        try {
        	if (!DotcomConfig.isParentDbOnly()) {
                genLogger.syslog(3, "StudySynchronizeTask : Parent is not a consolidation worklist server." );
                return -1;
            }
        	            
	        String studyUid = props.getProperty("studyUid");
	        boolean isForced = "true".equals(props.getProperty("isForced", "false")); 
	                
	        String parentId = IMEnv.getDotcomConfig().getSelfDevice().getParent();
	        
	    	genLogger.syslog(7, "StudySynchronizeTask:: start synchronizing "+studyUid+" to "+parentId+" isForced: "+isForced+" ["+this+"]");

	        // The order check runs before the parent check, so an order returns 0 even when no
	        // parent is known.
	        if (OperToolbox.isOrder(studyUid)) {
	            genLogger.syslog(7, "StudySynchronizeTask:: "+studyUid+" is an order. No sync!");
	            return 0;
	        }
	    
	        if (parentId == null) {
	            genLogger.syslog(3, "StudySynchronizeTask:: Parent ID could not be determined");
	            return 1;
	        }
	
	     	StudySynchronizer.syncQuery(parentId, studyUid, isForced);
	     	
	     	genLogger.syslog(7, "StudySynchronizeTask:: synchronizing "+studyUid+" to "+parentId+" finished ["+this+"]");
	     	return 0;
	     	
	    } catch (SQLException e) {
	        genLogger.syslog(3, "StudySynchronizeTask:: " + e.toString());
	    } catch (IMException e) {
	    	genLogger.syslog(3, "StudySynchronizeTask:: " + e.toString());
	    }
	
	    return 1;
	}

	/**
	 * Returns null both when isParentDbOnly is false and when an IMException is caught, because
	 * peer then stays null.
	 */
	protected String getPeer(Properties props) {
        String peer = null;
        try {
            if (DotcomConfig.isParentDbOnly()) {
                peer =  IMEnv.getDotcomConfig().getSelfDevice().getParent();
            } else {
            	genLogger.syslog(3, "StudySynchronizeTask::getPeer(): Parent is not a consolidation worklist server." );
            	return null;
            }
        } catch (IMException e) {
        	genLogger.syslog(3, "StudySynchronizeTask::getPeer(): " + e.toString());
        }
        return peer; 
	}

	@Override
	public int getRetrySec(int retry) {
		// Base delays of 10 seconds or less are kept as they are. Larger ones get nextInt(11)
		// minus 5 added, so 60 becomes anything from 55 to 65, and the result never drops below 6.
		int baseSec = super.getRetrySec(retry);
		if(baseSec <= 10) return baseSec;
		// add a random jitter of -5..+5 seconds to spread the retries
		return baseSec + randomDelta.nextInt(11) - 5;
	}

    public static void main(String[] args) {
        int ret = new StudySynchronizerTask().run(args, 0);
        System.out.println("Return: " + ret);
    }

}
