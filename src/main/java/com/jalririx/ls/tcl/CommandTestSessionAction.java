/*
 * Serves as the base for session control actions. Subclasses supply execute and call these
 * helpers, which put a command code, run id and payload into a SessionCommandRequest. The helpers
 * send that request over the shared ClientConnection and return the server's message on status
 * 200, or null otherwise. A send failure sets error directly, and a non-200 reply goes through
 * applyResponse.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.comm.xml.system.NameValue;
import com.sseworks.sp.product.coast.comm.xml.session.runtime.SessionCommandRequest;

/**
 * Simply run a named command on a Test Session
 */
public abstract class CommandTestSessionAction extends TclLoggedAction 
{
	
	/**
	 * Timeouts in milliseconds, for subclasses to pass as the timeout argument.
	 */
	public  static final int TIMEOUT_30S = 30*1000;	// 30 sec time out
	public static final int TIMEOUT_10S = 10*1000;   
	public  static final int TIMEOUT_2M = 120*1000; // 2 min

	public CommandTestSessionAction(String s)
	{
		super(s);
	}
	
	abstract public boolean execute();
	
	/**
	 * Sends an empty data string. It returns true only when the reply has status 200 and a
	 * non-null message, so a 200 with a null message still gives false.
	 */
	public boolean sendCommandSessionReqMessage(int commandCode, int runId, int time_out)
	{
        if (null != sendCommandSessionReqMessage(commandCode, runId, "", time_out))
        	return true;
        else
        	return false;
	}

	public String sendCommandSessionReqMessage(int commandCode, int runId, String dataStr, int timeOutMillis)
	{		
		SessionCommandRequest mreq = new SessionCommandRequest();	//from request
		mreq.setRunId(runId);
		mreq.setCommand(commandCode);
		// Here the payload goes in the request's data field, with no parameters added.
		mreq.setData(dataStr);
		
		ServerResponse rsp = null;
		ClientConnection connection = ClientConnection.getInstance();
		// Send the request
		rsp = connection.sendRequest(1, 6, "runscr", mreq.toXml(true), timeOutMillis);

		progress.update("Response received");
		// A null response means the request never completed, so error is set from the connection's
		// last error instead of from a response.
		if (rsp == null) {
			error = "Error sending Control Session request to the server: "+connection.getLastError();
			progress.update(error);
			return null;
		}
		else if (rsp.getStatus() == 200)
		{
			return rsp.getMessage();
		}
		else {
			applyResponse(rsp);
			return null;
		}
	}

	/**
	 * Puts the command name in the data field and adds exactly one name/value parameter. The
	 * status handling matches the variant above.
	 */
	public String sendCommandSessionReqMessage(int commandCode, int runId, String command, NameValue data, int timeOutMillis)
	{
		SessionCommandRequest mreq = new SessionCommandRequest();	//from request
		mreq.setRunId(runId);
		mreq.setCommand(commandCode);
		mreq.setData(command);  // this would be the command name
		// add this data
		mreq.getParameters().add(data);

		ServerResponse rsp = null;
		ClientConnection connection = ClientConnection.getInstance();
		// Send the request
		rsp = connection.sendRequest(1, 6, "runscr", mreq.toXml(true), timeOutMillis);

		progress.update("Response received");
		if (rsp == null) {
			error = "Error sending Control Session request to the server: "+connection.getLastError();
			progress.update(error);
			return null;
		}
		else if (rsp.getStatus() != 200) {		
			// dump any other errors, such as time out error
			applyResponse(rsp);
			return null;
		}
		//OK
		return rsp.getMessage();  
	}    
}
