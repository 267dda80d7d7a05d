/*
 * Sends a test-update command for one run and judges the reply. execute reports progress, then
 * sends command 12 with the update text and an "unchecked" flag through the inherited
 * sendCommandSessionReqMessage. It then accepts or rejects the reply text. A null reply or a
 * non-OK reply makes execute return false with error set.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.comm.xml.system.NameValue;

/** Update TAS
 */
@SuppressWarnings("unused")
public class UpdateTestSessionAction extends CommandTestSessionAction
{
	/**
	 * Passed as the wait limit to the command request.
	 */
	public static final int TIMEOUT_UPDATE = 15000;
    private final int runId;
    private final boolean unchecked;
	private final String updates;
	// Success response
    private String response = null;
    
    public UpdateTestSessionAction(int runId, boolean unchecked, String updates)
    {
    	super("UpdateTestSessionAction");
    	this.runId = runId;
    	this.unchecked = unchecked;
    	this.updates = updates;
    }
    
    @Override
    public boolean execute()
    {
    	ActionLog.log("UTSA.execute");
		progress.init("Updating test", "RID=" + runId + " updates: " + updates + (unchecked ? "unchecked" : ""));
		try
		{
            // Send action to update the test
            NameValue pu = new NameValue("unchecked", String.valueOf(unchecked));
            // A null reply means the command itself failed; error is expected to hold the
            // reason at that point.
            String reply = sendCommandSessionReqMessage(12, runId, updates, pu, TIMEOUT_UPDATE);
            if (reply == null)
            {
        		ActionLog.log("UTSA.failed: " + error); 
        		progress.update("Failed");
        		return false;
            }
            {
        		// Set to an empty string as soon as any reply arrives, and never filled further.
        		// getResponse therefore returns null before a reply and "" after one.
        		response = "";
		        if (!unchecked)
        		{
	        		// In checked mode, the reply is split on "/" and every part must be OK,
	        		// ignoring case. "OK/ok" succeeds, while "OK/bad" fails with the whole reply
	        		// stored in error.
	        		String[] parts = reply.split("[/]");
	        		for (int i = 0; i < parts.length; ++i)
	        		{
	        			if (!parts[i].equalsIgnoreCase("OK"))
	        			{
	        				error = reply;
	        		        ActionLog.log("UTSA.Errors: " + error);
	        				progress.update("Errors: " + error);
	        				return false;
	        			}
	        		}
        		}
        		else
        		{
        			// In unchecked mode, the whole reply must be exactly OK, ignoring case.
        			if (!reply.equalsIgnoreCase("OK"))
        			{
        				error = reply;
        		        ActionLog.log("UTSA.Errors: " + error);
        				progress.update("Errors: " + error);
        				return false;
        			}
        		}
        		ActionLog.log("UTSA.OK");
    			progress.update("Success: " + response);	
    			return true;
            }
        }
		finally
		{
			// Runs on every return path, including the early failures, so the progress display
			// always finishes.
			progress.done();
		}
    }
    public String getResponse() 
    {
		return response;
	}
}
