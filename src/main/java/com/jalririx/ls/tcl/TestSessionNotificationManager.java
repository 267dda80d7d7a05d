/*
 * Routes "runscr" notifications from the client notification dispatcher to per-run listeners.
 * getInstance creates the one manager on first use and registers it with the dispatcher under
 * "runscr". handleNotificationMessage then picks a message type by numeric id and parses the node
 * into an ActionRequest, CriteriaUpdate or ReportUpdate. It looks up the listener by the run id
 * the message carries and calls the matching listener method. The register and unregister methods
 * share the run-id table with this dispatch path. A message for a run with no registered listener
 * is dropped, in some cases with a log line.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.NotificationDispatcher;
import com.sseworks.sp.client.framework.NotificationListener;
import com.sseworks.sp.common.AppLog;
import com.sseworks.sp.product.coast.client.apps.runscr.RunscrNotificationInterface;
import com.sseworks.sp.product.coast.comm.xml.runscript.notification.ActionRequest;
import com.sseworks.sp.product.coast.comm.xml.runscript.notification.CriteriaUpdate;
import com.sseworks.sp.product.coast.comm.xml.runscript.notification.ReportUpdate;

import java.util.Hashtable;

import org.w3c.dom.Node;

/** Handles notifications for a test session.
 */
@SuppressWarnings("unused")
public class TestSessionNotificationManager implements NotificationListener
{
    /**
     * Created on the first getInstance call and kept for the life of the class.
     */
    private static TestSessionNotificationManager instance;
    private final AppLog logger = AppLog.getInstance();
	/**
	 * Holds one listener per run id. A second put for the same id replaces the first listener. As
	 * a Hashtable it rejects null keys and values.
	 */
	private final Hashtable<Integer, RunscrNotificationInterface> listeners = new Hashtable<Integer, RunscrNotificationInterface>();
	
	public static TestSessionNotificationManager getInstance()
	{
		// Registration with the dispatcher happens only in the same step that creates the
		// instance, so repeated getInstance calls in one thread register the handler once.
		if (instance == null)
		{
			instance = new TestSessionNotificationManager();
			NotificationDispatcher.getInstance().registerHandler("runscr", instance);
		}
		return instance;
	}

    /**
     * Each case parses msg and stops after logging if parsing fails. It then finds the listener by
     * run id and stops if there is none. Where a listener call sits in a try block, any Throwable
     * is handed back to that listener's handleThrowable instead of reaching the dispatcher. The
     * from argument is used only in the default log message.
     */
    public final void handleNotificationMessage(int nid, String from, Node msg) 
    {   
        switch (nid)
        {        	  	
        	case 3:
			{
				// Action request: the listener is keyed by the action's own run id. Its log queue
				// is cleared before the new action is added. These calls are not wrapped, so a
				// listener exception leaves this method.
				ActionRequest um = new ActionRequest();
				if (!um.parse(msg))
				{
					logger.error("Error parsing Action Request message from TAS");
					break;
				}
				logger.debug("Received Action Request Message: " + um.getAction().getName());
				RunscrNotificationInterface listener = listeners.get(um.getAction().getRunId());		
				if (listener != null)
				{
					listener.clearLogQueue();
					listener.addNewAction(um.getAction());  					
				}
				break;
			}      			
        	case 4:
        	{
        		// Test-case progress: the data field carries the criteria id as a decimal integer.
        		CriteriaUpdate um = new CriteriaUpdate();
        		if (!um.parse(msg))
        		{
        			logger.warning("RunNotificationMessage Failed to parse, error: " + um.getParseError());
					if (msg != null) {logger.debug(msg.toString());}
        			break;
        		}
                RunscrNotificationInterface listener = listeners.get(um.getRunId());
                if (listener == null)
                {
                	break;
                }
                // This parse sits outside the try block, so non-numeric data throws
                // NumberFormatException out of this method rather than going to handleThrowable.
                int criteriaId = Integer.parseInt(um.getData());              
                try 
                {              	       
                	listener.clearLogQueue();
                    listener.statusTestCaseProgress(um.getMessage(), criteriaId, um.getCid(), um.getPid());
                }
                catch (Throwable e)
                {
                    listener.handleThrowable(e);
                }
                break;
        	}     		 
        	case 7:
        	{
        		// Test-case state: the status is forwarded together with cid and pid after the log
        		// queue is cleared.
        		CriteriaUpdate um = new CriteriaUpdate();
        		if (!um.parse(msg))
        		{
        			logger.warning("RunNotificationMessage Failed to parse, error: " + um.getParseError());
					if (msg != null) {logger.debug(msg.toString());}
        			break;
        		}
                RunscrNotificationInterface listener = listeners.get(um.getRunId());
                if (listener == null)
                {
                	break;
                }
                try 
                {              	       
                	listener.clearLogQueue();
                    listener.statusTestCaseState(um.getStatus(), um.getCid(), um.getPid());
                }
                catch (Throwable e)
                {
                    listener.handleThrowable(e);
                }
                break;
        	}
        	case 5:
        	{
                // Plain log text: unlike the progress and state cases, the log queue is not
                // cleared first.
                CriteriaUpdate um = new CriteriaUpdate();
                if (!um.parse(msg))
                {
        			logger.warning("RunNotificationMessage Failed to parse, error: " + um.getParseError());
					if (msg != null) {logger.debug(msg.toString());}
                	break;
                }
                RunscrNotificationInterface listener = listeners.get(um.getRunId());
                if (listener == null)
                {
                	break;
                }
                
                try 
                {              	       
                    listener.statusLog(um.getMessage());
                }
                catch (Throwable e)
                {
                    listener.handleThrowable(e);
                }
                break;
        	}
            case 6:
        	{
                // Error text is passed to the listener as is.
                CriteriaUpdate um = new CriteriaUpdate();
                if (!um.parse(msg))
                {
        			logger.warning("RunNotificationMessage Failed to parse, error: " + um.getParseError());
					if (msg != null) {logger.debug(msg.toString());}
                	break;
                }
                RunscrNotificationInterface listener = listeners.get(um.getRunId());
                if (listener == null)
                {
                	break;
                }
                
                try 
                {              	       
                    listener.statusError(um.getMessage());
                }
                catch (Throwable e)
                {
                    listener.handleThrowable(e);
                }
                break;
        	}
        	case 8:
        	{        
        		// Overall state: parse failures and a missing listener are logged as errors here,
        		// not skipped quietly.
        		CriteriaUpdate um = new CriteriaUpdate();
                if (!um.parse(msg))
                {
        			logger.error("RunNotificationMessage Failed to parse, error: " + um.getParseError());
					if (msg != null) {logger.debug(msg.toString());}
                	break;
                }
        		logger.debug("processOverallState: Received Status: " + um.getStatus());
                RunscrNotificationInterface listener = listeners.get(um.getRunId());
                if (listener == null)
                {
                	logger.error("No listener for RUNID: " + um.getRunId());
                	break;
                }
                try 
                {       
                	listener.clearLogQueue();
                    listener.statusOverallState(um.getStatus(), um.getMessage());
                }
                catch (Throwable e)
                {
                    listener.handleThrowable(e);
                }
                break;
        	}
			case 9:
        	{
                CriteriaUpdate um = new CriteriaUpdate();
                if (!um.parse(msg))
                {
        			logger.warning("RunNotificationMessage Failed to parse, error: " + um.getParseError());
					if (msg != null) {logger.debug(msg.toString());}
                	break;
                }
                RunscrNotificationInterface listener = listeners.get(um.getRunId());
                if (listener == null)
                {
                	logger.error("No listener for RUNID: " + um.getRunId());
                	break;
                }
                // cid acts as a selector. -1 means overall progress, with data parsed as an
                // integer inside the try block. -2 means a new result-file list carried in the
                // message. Any other cid writes the message to the log prefixed "Report Progress:
                // ".
                if (um.getCid() == -1)
                {
                	// Overall Progress Update
                    try 
                    {             
                		listener.clearLogQueue();
                        listener.statusOverallProgress(um.getMessage(), Integer.parseInt(um.getData()));
                    }
                    catch (Throwable e)
                    {
                        listener.handleThrowable(e);
                    }
                }
                else if (um.getCid() == -2)
                {
                	// Updated result files list
                    listener.updateResultFilesList(um.getMessage());
                }
                else
                {
                    // Report Update
                    listener.statusLog("Report Progress: " + um.getMessage());
                }
                break;
        	}
        	case 10:
        	{
                // Warning text is forwarded unchanged.
                CriteriaUpdate um = new CriteriaUpdate();
                if (!um.parse(msg))
                {
        			logger.warning("RunNotificationMessage Failed to parse, error: " + um.getParseError());
					if (msg != null) {logger.debug(msg.toString());}
                	break;
                }
                RunscrNotificationInterface listener = listeners.get(um.getRunId());
                if (listener == null)
                {
                	break;
                }

                try 
                {              	       
                    listener.statusWarning(um.getMessage());
                }
                catch (Throwable e)
                {
                    listener.handleThrowable(e);
                }
                break;
        	}        
        	case 11:
        	{
                // Criterion status: the message is logged first. If statusLog throws,
                // statusCriterion is skipped for this message.
                CriteriaUpdate um = new CriteriaUpdate();
                if (!um.parse(msg))
                {
        			logger.warning("RunNotificationMessage Failed to parse, error: " + um.getParseError());
					if (msg != null) {logger.debug(msg.toString());}
                	break;
                }
                RunscrNotificationInterface listener = listeners.get(um.getRunId());
                if (listener == null)
                {
                	break;
                }

                try 
                {              	       
                    listener.statusLog(um.getMessage());
                    listener.statusCriterion(um.getCid(), um.getPid(), um.getStatus());
                }
                catch (Throwable e)
                {
                    listener.handleThrowable(e);
                }
                break;
        	}
            case 13:
            {
                // Port capture: parse failure and a missing listener are logged as errors.
                CriteriaUpdate um = new CriteriaUpdate();
                if (!um.parse(msg))
                {
        			logger.error("RunNotificationMessage Failed to parse, error: " + um.getParseError());
					if (msg != null) {logger.debug(msg.toString());}
                	break;
                }
    			logger.debug("processPortCaptureUpdate: Received Status: " + um.getStatus());
                RunscrNotificationInterface listener = listeners.get(um.getRunId());
                if (listener == null)
                {
                	logger.error("No listener for RUNID: " + um.getRunId());
                	break;
                }
                // Two separate try blocks keep a failing statusLog from blocking the capture
                // update below.
                try 
                {              
                    listener.statusLog(um.getMessage());
                }
                catch (Throwable e)
                {
                    listener.handleThrowable(e);
                }
                try 
                {              
                    // Two flags are derived here. pid == 1 gives the first flag, and a status
                    // starting with lowercase "t" gives the second. For example, pid 1 with status
                    // "true" gives true, true; pid 0 with status "false" gives false, false.
                    listener.statusPortCapture(um.getCid(), um.getData(), um.getPid() == 1, um.getStatus().startsWith("t"));
                }
                catch (Throwable e)
                {
                    listener.handleThrowable(e);
                }
                break;
            }
            case 14:
            {
                // Events for the given cid and pid are passed through.
                CriteriaUpdate um = new CriteriaUpdate();
                if (!um.parse(msg))
                {
        			logger.warning("RunNotificationMessage Failed to parse, error: " + um.getParseError());
					if (msg != null) {logger.debug(msg.toString());}
                	break;
                }
                RunscrNotificationInterface listener = listeners.get(um.getRunId());
                if (listener == null)
                {
                	break;
                }
                try 
                {              
                    listener.statusEvents(um.getCid(), um.getPid(), um.getEvents());
                }
                catch (Throwable e)
                {
                    listener.handleThrowable(e);
                }
                break;
            }
        	case 2: 
			{
				// Report update: the whole parsed ReportUpdate goes to the listener. A missing
				// listener is logged only at debug level.
				ReportUpdate um = new ReportUpdate();
				if (!um.parse(msg))
				{
					logger.error("Error parsing ReportUpdate message from TAS");
					break;
				}
				logger.debug("Received report update with " + um.getTabItems().size() + " tab items");
				RunscrNotificationInterface listener = listeners.get(um.getRunId());		
				if (listener == null)
				{
					logger.debug("No listener for RUNID: " + um.getRunId());
                	break;
				}
				try 
				{       
					listener.reportUpdate(um);
				}
				catch (Throwable e)
				{
					// The stack trace is logged before the listener sees the Throwable.
					logger.error(AppLog.stackTraceToString(e.getStackTrace()));
					listener.handleThrowable(e);
				}
				break;
			}
        	default:
        	{
        		// An unknown id is logged and the message is otherwise ignored.
        		logger.warning("Invalid Product Notification. nid = " + nid + " from = " + from);
        	}
        }
    }
    
	/** Registers the notification listener to receive notifications for the given runId
	 *  Only one listener per runId is allowed.
	 *  @param runId The TAS RunId listener is interested in
	 *  @param listener The listener to be notified of the status of the test
	 */
	public final boolean registerNotificationListener(int runId, RunscrNotificationInterface listener)
	{
		// Always returns true. Any listener already held for runId is replaced without notice.
		logger.debug("Registering listener for RUNID: " + runId);
		listeners.put(runId, listener);
		return true;
	}
	
	/** Deregisters the listener if it is the one registered for the runId
	 * @param listener The listener
	 */
	public final void unregisterNotificationListener(int runId, RunscrNotificationInterface listener) 
	{
		logger.debug("Deregistering listener at RUNID: " + runId + " for " + listener);
		// Compares by reference, so only the exact registered object removes the entry. A distinct
		// listener for the same run leaves it in place and logs a warning.
		RunscrNotificationInterface t = listeners.get(runId);
		if (t == listener)
			listeners.remove(runId);
		else
			logger.warning("Listener not found");
	}
	public final void unregisterNotificationListener(int runId)
	{
		// Removes whatever listener is held for runId, without checking which one it is.
		RunscrNotificationInterface t = listeners.get(runId);
		if (t != null)
			listeners.remove(runId);
	}
	public final void unregisterAll()
	{
		// Empties the table only. The manager stays registered with the dispatcher, so later
		// messages find no listener.
		listeners.clear();
	}
}
