package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ServerResponse;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Base class for client actions. Each one records a name, an error (null means success) and a
 * progress log, and it registers itself in a static history when constructed.
 */
public class TclLoggedAction
{
	// Store the last 10 commands
	private static final ArrayBlockingQueue<TclLoggedAction> history = new ArrayBlockingQueue(10, true);
	private static TclLoggedAction lastCommand;

	static public String GetHistory()
	{
		StringBuilder h = new StringBuilder();
		for (TclLoggedAction a : history)
		{
			h.append("Action: " + a.name + "\n");
			h.append(a.getProgressHistory());
			if (a.error == null)
			{
				h.append("Result: Success\n");
			}
			else
			{
				h.append("Result Error: " + a.error + "\n");
			}
		}
		return h.toString();
	}
	
	static public void PrintHistory()
	{
		System.out.println(GetHistory());
	}
	
	static public TclLoggedAction GetLastCommand()
	{
		return lastCommand;
	}

	static public void PrintLastCommand()
	{
		if (lastCommand != null)
		{
			System.out.println("Action: " + lastCommand.name);
			System.out.println("Progress:");
			System.out.print(lastCommand.getProgressHistory());
			if (lastCommand.error == null)
			{
				System.out.println("Result: Success");
			}
			else
			{
				System.out.println("Result Error: " + lastCommand.error);
			}			
		}
	}
	
	private final String name;  
	protected String error = null;
	protected final ProgressMonitor progress = new ProgressMonitor();
	
	protected TclLoggedAction(String name)
	{
		this.name = name;
		// When the queue is full, the oldest action is dropped to make room. Registration happens
		// at construction, before the action does any work.
		if (!history.offer(this))
		{
			history.poll();
			history.offer(this);
		}
		// Static, so it is shared by all threads. It points at the most recently constructed
		// action.
		lastCommand = this;
	}

	/**
	 * @return the error
	 */
	public String getError()
	{
		return error;
	}

	/**
	 * @return the progress
	 */
	public String getProgressHistory()
	{
		return progress.toString();
	}

	public void printErrors()
	{
		System.out.println("Error: " + error);
		progress.print();
	}

	/**
	 * Sets an error string then logs it to the client ActionLog and sets the progress message
	 * @return Always returns false (to be used as { if (condition) { return fail("Error message"); } }
	 */
	protected final boolean fail(String errorMessage)
	{
		// Also ends the progress monitor.
		error = errorMessage;
		ActionLog.log("Action.failed " + error);
		progress.update(error);
		progress.done();
		return false;
	}

	/**
	 * Sets the error string from the response to the request if there was a nack or no response.
	 * Also updates the progress message.
	 */
	protected final void applyResponse(ServerResponse response)
	{
		if (response == null)
		{
			error = "Unable to Process Request";
			progress.update(error);
		}
		else
		{
			response.getMessage();
			// The error format is "<status>:<reason>", for example "404:Not Found".
			error = response.getStatus() + ":" + response.getMessage();
			progress.update("Response: " + error);
		}
	}
}
