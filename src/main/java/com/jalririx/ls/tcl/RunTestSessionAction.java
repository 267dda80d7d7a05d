/*
 * Starts a test session on the server through three calls that must run in order. create validates
 * the model and sends it as a run request. prepare asks the server to ready resources. start sets
 * up client-side stats and notifications and sends the start command. create stores the server's
 * run id and report items on the shared TestSession, and prepare and start read them from there.
 * Interim 100 replies are shown as progress until a final reply arrives. Most failures set error,
 * reset the session and return false, and execute drives the sequence once and then clears its
 * references.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.SystemResources;
import com.sseworks.sp.product.coast.client.TestCaseSystem;
import com.sseworks.sp.product.coast.client.JarLoader;
import com.sseworks.sp.product.coast.comm.stats.IntervalStats;
import com.sseworks.sp.product.coast.comm.xml.session.config.TestStep;
import com.sseworks.sp.product.coast.comm.xml.session.config.StepSequenceValidator;
import com.sseworks.sp.product.coast.comm.xml.session.runtime.SessionCommandRequest;
import com.sseworks.sp.product.coast.comm.xml.session.config.SessionModel;
import com.sseworks.sp.product.coast.comm.xml.session.model.TestSessionParser;
import com.sseworks.sp.product.coast.comm.xml.session.runtime.RunSessionRequest;
import com.sseworks.sp.product.coast.comm.xml.session.runtime.RunSessionResponse;
import com.sseworks.sp.product.coast.comm.xml.session.config.TsGroup;
import com.sseworks.sp.product.coast.comm.xml.system.TsInfo;

import java.util.List;
import java.util.Vector;

public class RunTestSessionAction extends CommandTestSessionAction
{
    /**
     * Used as the timeout for queuing and for each wait on run, prepare and start replies; 3000 *
     * 100 gives 300000.
     */
    public static final int TIMEOUT_RUN_SESSION_REQUEST = 3000 * 100;
    /**
     * Timeout for the session command 2 that start sends when client-side setup fails; 15 * 1000
     * gives 15000.
     */
    public static final int TIMEOUT_ABORT = 15 * 1000;

    private final ClientConnection serverClient = ClientConnection.getInstance();

    /**
     * Set in the constructor and cleared in execute's finally block; its runId is filled by create
     * and read by prepare and start.
     */
    private TestSession session;
    
    /**
     * When true, create sets the force flag on the run request to 1.
     */
    private final boolean forceRun;

    /**
     * The session's model, captured at construction; validated and serialized in create, and given
     * the run id in start.
     */
    private SessionModel testRun;


    public RunTestSessionAction(TestSession session, boolean force)
    {
        super("RunTestSessionAction");
        this.session = session;
        this.testRun = this.session.model;
        this.forceRun = force;
    }

    
    /**
     * Refuses a session that is already running and disconnects a previous run when the model
     * still holds a nonzero run id. It then runs create, prepare and start, stopping at the first
     * that returns false, so it returns true only if all three succeed.
     */
    @Override
    public boolean execute()
    {
        ActionLog.log("RTSA.execute");
        progress.init("Starting Test Session", testRun.getRepositoryInfo().getName());

        if (session.isRunning())
        {
            error = "This TestSession is already running";
            ActionLog.log("RTSA.error " + error);
            progress.update(error);
            return false;
        }

        if (testRun.getRunId() != 0)
        {
            // Disconnect it if it has a valid id
            TclUtil.Log("Disconnecting previous test");
            session.disconnect();
        }
        
        TclUtil.Log("Initializing Test");
        
        // An exception from any step is printed, set as the error and reported as false, and the
        // session is reset.
        try
        {
            // Each later step is skipped once ok turns false, so a failed create never sends the
            // prepare or start requests.
            boolean ok = create();

            if (ok)
            {
            	TclUtil.Log("Preparing Resources");
            	ok = prepare();
            }
            
            if (ok)
            {
            	TclUtil.Log("Starting Test");
            	ok = start();                
            }
            
            return ok;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            error = e.toString();
            session.reset();
            return false;
        }
        finally
        {
            // Cleared whether the steps succeed, fail or throw, so any later call to create,
            // prepare or start on this object would fail on the null session.
            session = null;
            testRun = null;
        }
    }

    
    /**
     * Drops the old notification listener, validates the model into a parser and queues its XML as
     * a run request. A 350 reply fails without resetting the session, and 100 replies are shown
     * and waited past. A 200 reply is parsed for the run id and report items that prepare and
     * start rely on. Any other final code, or no reply, goes to applyResponse.
     */
    public boolean create()
    {
        ActionLog.log("RTSA.creating running test");

        if (session.isRunning())
        {
            error = "This TestSession is already running";
            ActionLog.log("RTSA.error " + error);
            progress.update(error);
            return false;
        }

        // Unregister notifications for the previously running test
        TestSessionNotificationManager.getInstance().unregisterNotificationListener(session.runId, session);

        TestSessionParser parser = new TestSessionParser();
        
        // validateSession has already set error when it returns false; the session is reset here.
        if (!validateSession(parser))
        {
            session.reset();
            return false;
        }

        // Combine all model data into the request to be sent to the TAS
        RunSessionRequest request = new RunSessionRequest();
        request.setSessionData(parser.toXml());
        
        if (forceRun)
        {
        	request.setForce(1);
        }
        
        // Put the request on the server's outbound queue
        int reqId = serverClient.queueRequest(
                1, 5,
                "runscr", request.toXml(true), null,
                TIMEOUT_RUN_SESSION_REQUEST);

        // -1 means the request could not be queued; the connection's last error is appended to the
        // message.
        if (reqId == -1)
        {
            error = "Error sending Run session request to the server: " + serverClient.getLastError();
            ActionLog.log("--failed" + error);
            session.reset();
            return false;
        }

        // Waits on the queued id; a null reply is treated as a send failure.
        ServerResponse response = serverClient.waitForResponse(reqId, true, TIMEOUT_RUN_SESSION_REQUEST);
        if (response == null)
        {
            error = "Error sending Run Session request to the server: " + serverClient.getLastError();
            session.reset();
            return false;
        }
        if (response.getStatus() == 350)
        {
        	// One or more test servers are not at the default version
        	error = "One or more of the test servers are not the default version..." + response.getMessage();
        	return false;
        }

        // Code 100 is an interim progress reply: its message is shown and the wait repeats. The
        // loop ends on any code other than 100, or when no reply came.
        while (response != null && response.getStatus() == 100)
        {
            progress.update(response.getMessage());
            response = serverClient.waitForResponse(reqId, true, TIMEOUT_RUN_SESSION_REQUEST);
        }

        RunSessionResponse sessionInfo = new RunSessionResponse();

        // Only a 200 reply carries the run data; any other final code, or no reply, goes to
        // applyResponse and resets the session.
        if (response != null && response.getStatus() == 200)
        {
            // A 200 body that fails to parse reports the parser's own error text.
            if (sessionInfo.parse(response.getBody()) == false)
            {
                error = sessionInfo.getParseError();
                session.reset();
                return false;
            }
            else
            {
                // Save report items and session id
            	session.runId = sessionInfo.getRunId();
                session.reportItems = sessionInfo.getReportItems();
            }
        }
        else
        {
            applyResponse(response);
            session.reset();
            return false;
        }
        return true;
    }

    
    /**
     * Expects create to have set session.runId and reportItems. It builds one test server name per
     * TsGroup in model order, creates the IntervalStats with the session as listener, registers
     * for notifications and marks the session connected. An exception or OutOfMemoryError during
     * this setup sends session command 2 for the run and resets the session. Only after that is
     * command 0 sent synchronously.
     */
    public final boolean start()
    {
        progress.update("Registering Client-Side Listeners");
        ActionLog.log("RTSA.starting runid=" + session.runId);

        // Create the IntervalStats object
        try
        {
            // Entry idx holds the server name for TsGroup idx; for example, two groups give a
            // two-element array in the same order.
            String[] tsServerNames = new String[testRun.getTsGroups().size()];

            for (int idx = 0; idx < tsServerNames.length; ++idx)
            {
                TsGroup group = testRun.getTsGroups().get(idx);
                int tsId = group.getTsId();
                tsServerNames[idx] = SystemResources.getInstance().getTestServerName(tsId);
            }

            error = JarLoader.getInstance().load(testRun);
            
            session.intervalStats = new IntervalStats(testRun, tsServerNames, session.reportItems, new TestCaseSystem(new TsInfo(), null));
            session.intervalStats.addListener(session);

            // Register for server-side notifications
            TestSessionNotificationManager.getInstance().registerNotificationListener(session.runId, session);

            // The model gets the run id only after setup succeeds, so a later execute on this
            // model sees a nonzero id and disconnects this run first.
            testRun.setRunId(session.runId);
            session.connected = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            error = "Error preparing client for starting the test";
            ActionLog.log("--failed, aborting: " + error);
            // Before resetting, sends session command 2 for this run id and waits up to
            // TIMEOUT_ABORT.
            sendCommandSessionReqMessage(2, session.runId, TIMEOUT_ABORT);
            session.reset();
            return false;
        }
        catch (OutOfMemoryError ex)
        {
            // Clearing the reference lets the partly built stats be garbage collected before the
            // abort request is sent.
            session.intervalStats = null;
            error = "Error preparing client for starting the test, Out Of Memory!";
            ActionLog.log("--failed, aborting:" + error);
            sendCommandSessionReqMessage(2, session.runId, TIMEOUT_ABORT);
            session.reset();
            return false;
        }

        progress.update("Sending Start Request");
        SessionCommandRequest request = new SessionCommandRequest();
        request.setRunId(session.runId);
        request.setCommand(0);
        if (null != testRun.getRepositoryInfo())
        {
            testRun.getRepositoryInfo().getName();
        }
        // The state is set before the start request is sent; a failed send then resets the
        // session.
        session.statusOverallState("STARTING", "Sending start");

        // Send the start session request to the server
        ServerResponse response = serverClient.sendRequest(1, 6, "runscr", request.toXml(true), RunTestSessionAction.TIMEOUT_RUN_SESSION_REQUEST);

        if (response == null)
        {
            error = "Error sending start session request to the server: " + serverClient.getLastError();
            ActionLog.log("--failed to start:" + error);
            session.reset();
            return false;
        }
        // Unlike create and prepare, start sends synchronously and does not loop on 100 replies,
        // so anything but 200 fails.
        if (response.getStatus() != 200)
        {
            applyResponse(response);
            ActionLog.log("--failed to start:" + error);
            session.reset();
            return false;
        }

        progress.update("Test Started");
        ActionLog.log("--OK");

        return true;
    }
    
    
	/**
	 * Queues session command 7 for the run id from create and shows each 100 reply as progress. It
	 * succeeds only on a final 200; a null or other final reply goes to applyResponse and resets
	 * the session.
	 */
	public final boolean prepare()
    {
        progress.update("Preparing Resources");
        ActionLog.log("RTSA.preparing runid=" + session.runId);
        SessionCommandRequest request = new SessionCommandRequest();
        request.setRunId(session.runId);
        request.setCommand(7);
        
        // Put the request on the server's outbound queue
        int reqId = serverClient.queueRequest(1, 6,
                "runscr", request.toXml(true), null, TIMEOUT_RUN_SESSION_REQUEST);

        if (reqId == -1)
        {
            error = "Error sending prepare session request to the server: " + serverClient.getLastError();
            ActionLog.log("--failed" + error);
            session.reset();
            return false;
        }

        ServerResponse response = serverClient.waitForResponse(reqId, true, TIMEOUT_RUN_SESSION_REQUEST);
        
        // Exits on the first code other than 100, or when no reply came; only 200 counts as
        // success.
        while (response != null && response.getStatus() == 100)
        {
            progress.update(response.getMessage());
            response = serverClient.waitForResponse(reqId, true, TIMEOUT_RUN_SESSION_REQUEST);        	
        }

        if (response == null || response.getStatus() != 200)
        {
            applyResponse(response);
            ActionLog.log("--failed" + error);
            session.reset();
            return false;
        }
        
        ActionLog.log("--OK");
        return true;
    }

    
    /**
     * Returns false with error set at the first problem found. On success it copies the model into
     * the parser, which create then serializes. Warnings alone pass, because only hasErrors after
     * findErrors fails the check.
     */
    private boolean validateSession(TestSessionParser parser)
    {
    	if (session.findErrors())
    	{
    		// session had errors or warnings
    		progress.update("Test Session has warnings");
    		if (session.hasErrors)
    		{
    			error = "Test failed validation, has errors or warnings";
    			return false;
    		}
    	}

        // Either value being -1 rejects the whole sequence.
        int startSteps = testRun.getFirstStep();
        int endSteps = testRun.getLastStep();

        // validate the step sequence
        if (startSteps == -1 || endSteps == -1)
        {
            error = "Invalid step sequence";
            return false;
        }
        
        testRun.getStepOrder();
        Vector cases = testRun.getTsGroups();
        List steps = testRun.getSteps();

        // ensure that all the test cases referenced by the model really exist
        for (int idx = 0; idx < steps.size(); ++idx)
        {
            // Each step's indexes are checked by looking them up. A negative index skips the
            // lookup, while an out-of-range one throws and is reported with a 1-based step number.
            // For example, tcIndex 5 on the third step, in a group holding 3 test cases, gives
            // "Invalid Test Case in Step 3".
            TestStep tstep = (TestStep)steps.get(idx);
            try
            {
            	int gi = tstep.getTsIndex();
            	int ti = tstep.getTcIndex();
	            if (gi >= 0 && ti >= 0)
	            {
		            TsGroup group = (TsGroup)cases.get(gi);
		            group.getTestCases().get(ti);
	            }
            }
            catch (Exception ex)
            {
                error = "Invalid Test Case in Step " + (idx + 1);
                return false;
            }
            try
            {
	            // Same lookup check for the predecessor indexes, with its own message.
	            int pgi = tstep.getPredecessorTsIndex();
	            int pti = tstep.getPredecessorTcIndex();
	            if (pgi >= 0 && pti >= 0)
	            {
		            TsGroup group = (TsGroup)cases.get(pgi);
		            group.getTestCases().get(pti);
	            }
            }
            catch (Exception ex)
            {
                error = "Invalid Predecessor Test Case in Step " + (idx + 1);
                return false;
            }
        }

        // validate the step order
        try
        {
        	// The validator's step index is 0-based, so 1 is added for the message.
        	StepSequenceValidator ssv = new StepSequenceValidator((TestStep[])steps.toArray(new TestStep[0]));
        	ssv.validate(testRun);
        }
        catch (StepSequenceValidator.StepValidationException ssve)
        {
        	error = "Step " + (ssve.getStepIndex()+1) + " " + ssve.getMessage();
        	return false;
        }

        // make sure the ts ids are valid
        for (int idx = 0; idx < cases.size(); ++idx)
        {
            TsGroup group = (TsGroup)cases.get(idx);
            // determine test server id
            int tsId = group.getTsId();
            // Every group's ts id must resolve to a test server name, the same lookup start later
            // uses to build the IntervalStats.
            if (SystemResources.getInstance().getTestServerName(tsId) == null)
            {
                error = "Test Server ID(" + tsId + ") not found";
                return false;
            }
        }

        // Repository validation returns null when valid, so any non-null result is the error text.
        error = testRun.getRepositoryInfo().validate();
        if (error != null)
        {
        	return false;
        }
        
        // the infrastructure portion of the model looks good at this point
        // copy the user's model to the parser object 
        parser.setSession(testRun);

        return true;
    }
}
