/*
 * Aborts the test run given by runId by sending command code 2 through the inherited session
 * request with a ten-second timeout, logging the outcome and always closing the progress display.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;

public class AbortTestSessionAction extends CommandTestSessionAction
{
	private final int runId;
	
	public AbortTestSessionAction(int runId)
	{
		super("AbortTestSessionAction");
		this.runId = runId;
	}
	
	
	@Override
	public boolean execute()
	{
		ActionLog.log("ATSA.execute");
		progress.init("Aborting test", "RID=" + runId);
		try
		{
			if(sendCommandSessionReqMessage(2, runId, TIMEOUT_10S))
			{
				ActionLog.log("ATSA.OK");
				progress.update("Success");
				return true;
			}
			ActionLog.log("ATSA.failed: " + error);
			progress.update("Failed");
		}
		finally
		{
			progress.done();
		}
		return false;
	}
}
