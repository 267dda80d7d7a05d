/*
 * Resumes a test session paused at a wait step by taking the session's pending continue action and
 * sending it to the server. Progress and failure text go through the inherited progress and error
 * fields. execute takes the action and, if none is ready while the state string ends with
 * "_Waiting", retries once after a pause. It then hands the action to sendSessionActionRequest.
 * Every return path calls progress.done() and clears the session reference.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.product.coast.comm.xml.session.config.SessionAction;
import com.sseworks.sp.product.coast.comm.xml.model.session.SessionActionRequest;

/**
 * Action for continuing a TestSession which is in a WAIT step
 */
public class ContinueTestSessionAction extends CommandTestSessionAction 
{
	private TestSession testSession = null;
	
	public ContinueTestSessionAction(TestSession testSession)
	{
		super("ContinueTestSessionAction");
		this.testSession = testSession;
	}

	@Override
	public boolean execute()
	{
		ActionLog.log("CTSA.execute");
		
    	progress.init("Resuming test", "RID=" + testSession.runId);
    	
    	progress.update("Searching for WAIT event");
    	
    	SessionAction action = testSession.takeContinueAction();
    	if (action == null)
    	{
    		// If the test state is _Waiting, check once more after a short pause
    		if (testSession.testState.endsWith("_Waiting"))
    		{
	    		// The 300 ms pause gives the session time to produce a continue action before the
	    		// single retry. An interrupt is swallowed and the retry still runs.
	    		try { Thread.sleep(300); } catch (InterruptedException e) {}
	    		action = testSession.takeContinueAction();
	    		// This return sits outside the try/finally, so it must call done() and clear the
	    		// session itself.
	    		if (action == null) {
	    			ActionLog.log("CTSA.Ok: No continue action available");
	    			progress.update("Failed, not in a true wait step"); 
					error = "Failed, not fully in Wait step";
	    			progress.done();
	    			testSession = null;
	    			return false;
	    		}
    		}
    	}
    	
	    try 
	    {
	    	// A null action reaches here only when the state did not end with "_Waiting". The
	    	// check separates a finished test from one that is simply not at a wait step.
	    	if (action == null)
	    	{
	    		// Check if the test completed
	    		if (testSession.isRunning() == false)
	    		{
	    			ActionLog.log("CTSA.Ok: Not running");
	    			progress.update("Test no longer running"); 
					error = "Test completed";
	    			return false;
	    		}

	    		ActionLog.log("CTSA.Ok: Not waiting");
	    		progress.update("Not continued, not waiting"); 
				error = "Not in Wait step";
	    		return false;
	    	}
	    	progress.update("Sending request to TAS and TS");
			if (!sendSessionActionRequest(action))
			{
				ActionLog.log("CTSA.failed: " + error);
				progress.update("Failed"); 
				return false;
			}

			ActionLog.log("CTSA.OK");
			progress.update("Success");
	    	return true;
	    }
	    finally 
	    {
			// Runs for all three returns inside the try, so progress is closed once on each of
			// those paths.
			progress.done();
	    	testSession = null;
	    }
	}

	private boolean sendSessionActionRequest(SessionAction action)
	{
		SessionActionRequest reqData = new SessionActionRequest();
		reqData.setAction(action);

		// The action is serialized to XML and sent with the TIMEOUT_10S limit. A null response
		// means the send itself failed, so the connection's last error is reported instead.
		ServerResponse ret = ClientConnection.getInstance().sendRequest(1, 8, "runscr", reqData.toXml(true), TIMEOUT_10S);
		progress.update("Response received");
		if (ret == null)
		{
			error = "Error sending resumt Test Session request to the server: " + ClientConnection.getInstance().getLastError();
			return false;
		}
		// Any status other than 200 counts as failure, and the response is passed to the inherited
		// applyResponse.
		if (ret.getStatus() != 200)
		{
			this.applyResponse(ret);
			return false;
		}
		return true;
	}
}
