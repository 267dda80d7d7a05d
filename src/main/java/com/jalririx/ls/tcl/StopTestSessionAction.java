/*
 * Asks the server to stop a test session by sending command 1 for the session id with the
 * TIMEOUT_10S limit, and logs the outcome. progress.done sits in finally, so the progress monitor
 * is ended on every path.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;

/**
 * Stop a test session
 */
public class StopTestSessionAction extends CommandTestSessionAction
{
	private final int sessionId;

	public StopTestSessionAction(int sessionId)
	{
		super("StopTestSessionAction");
		this.sessionId = sessionId;
	}

	@Override
	public boolean execute()
	{
		ActionLog.log("STSA.execute");
		progress.init("Stopping test", "RID=" + sessionId);

		try
		{
			if (sendCommandSessionReqMessage(1, sessionId, TIMEOUT_10S))
			{
				ActionLog.log("STSA.OK");
				progress.update("Success");
				return true;
			}
			
			ActionLog.log("STSA.failed: " + error);
			progress.update("Failed");
		}
		finally
		{
			progress.done();
		}
		return false;
	}
}
