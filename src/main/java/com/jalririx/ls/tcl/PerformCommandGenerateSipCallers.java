/*
 * Implements the Tcl command "perform generateSipCallers", which rebuilds the caller list of a SIP
 * script object so that it holds the callers its steps refer to. cmd checks the word count and
 * subcommand name, resolves the handle in argv[2] to a P_SipFlow, reads the optional
 * -maintain_existing flag and then calls execute. execute gathers every caller name assigned to a
 * step role and rebuilds callerObjs in the order of P_SipFlow.ASSIGNED_CALLERS, reusing existing
 * Caller objects. When the number of callers changed and overwriting is allowed, it resets their
 * specs from DEFAULT_CALLERS. Failures come back from execute as a message string, which cmd
 * rethrows as a Tcl error.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.testcase.P_SipFlow;

import java.util.HashMap;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

// -------------------------------------------------------------
//	perform generateSipCallers <SIP_SCRIPT OBJ> [-maintain_existing]
// -------------------------------------------------------------

class PerformCommandGenerateSipCallers extends BaseCommand
{
	public static final String USAGE = 
			"--Generates the right set of Callers for given SIP Script object\n" + 
			"\n" + 
			"Usage: perform GenerateSipCallers SIP_SCRIPT <-maintain_existing> \n";

	@Override
	protected void cmd(Interp interp, TclObject[] argv) throws TclException
	{
		// Accepts "perform generateSipCallers HANDLE" (3 words) or the same followed by a flag (4
		// words); argv[0] is the command word itself.
		if (argv.length < 3 || argv.length > 4)
		{
			ActionLog.log("Invalid Arguments");
			throw TclUtil.InvalidArguments(USAGE);
		}
		String cmd;
		if (!(cmd=argv[1].toString().toLowerCase()).equals("generatesipcallers"))
		{
			ActionLog.log("invalid command");
			throw new TclException(interp, "Invalid command, "+USAGE);
		}

		boolean bOverwrite = true;
		P_SipFlow flow = null;
		TclAccess obj;
		// A handle that does not resolve to a P_SipFlow is rejected before any work is done.
		if ((obj=TclUtil.GetHandle(argv[2].toString())) instanceof P_SipFlow)
		{
			flow =(P_SipFlow)obj;
		}
		else
		{
			throw TclUtil.InvalidHandle(argv[2]);
		}
		// The flag is compared case-insensitively, and any other fourth word is ignored, which
		// leaves overwriting on.
		if (argv.length==4 && "-maintain_existing".equals(argv[3].toString().toLowerCase()))
		{
			bOverwrite = false;
		}

		String err;
		if ((err = execute(interp, flow, bOverwrite))!=null)
		{
			throw TclUtil.GenericException(err);
		}
	}
	
	/**
	 * Returns null on success or an error message otherwise. The progress report is closed with
	 * done() on every return path, and only RuntimeExceptions are caught and turned into messages.
	 */
	public final String execute(Interp interp, P_SipFlow flow, boolean bOverwrite) throws TclException
	{
		TclLoggedAction loggedAction = new TclLoggedAction("GenerateSipCallers");
		ActionLog.log("PC.generateSipCallers name="+flow.name);
		loggedAction.progress.init("Getting SIP Callers for Script ", "name="+flow.name);
		loggedAction.progress.update(10, "Validating");
		try
		{
			if (flow.id != 0)
			{
				loggedAction.progress.update(95, "Error: Invalid SIP Script ID");
				loggedAction.progress.done();
				ActionLog.log("perform failed: "+"Invalid SIP Script ID");
				return "Invalid SIP Script ID";
			}
			loggedAction.progress.update(33, "Updating Script Callers");
			HashMap<String, P_SipFlow.Caller> existingCallers = new HashMap<>();
			// Taken before callerObjs is cleared, so that the later size comparison can tell
			// whether the set of callers changed.
			int originalCount = flow.callerObjs.size();
			// "A" and "NET" are always kept, plus every caller assigned to a role
			HashMap<String, String> usedCallers = new HashMap<>();
			usedCallers.put("A", "A");
			usedCallers.put("NET", "NET");
			// A script with no steps keeps its caller list untouched.
			if (flow != null && flow.steps.size() > 0)
			{
				for (P_SipFlow.Caller caller : flow.callerObjs)
				{
					existingCallers.put(caller.name, caller);
				}
				for (P_SipFlow.Step step : flow.steps)
				{
					// roles of steps whose action is of class 4 are skipped
					if (step.action.classId != 4)
					{
						for (P_SipFlow.Role role : step.roleObjs)
						{
							String assignedCaller = role.assignedCaller;
							usedCallers.put(assignedCaller, assignedCaller);
						}
					}
				}
			}
			if (flow != null && flow.steps.size() > 0)
			{
				flow.callerObjs.clear();
				// The order of ASSIGNED_CALLERS sets the new order of callerObjs, and a used name
				// that is not in that array is dropped from the list.
				for (String name : P_SipFlow.ASSIGNED_CALLERS)
				{
					if (usedCallers.containsKey(name))
					{
						P_SipFlow.Caller caller = existingCallers.get(name);
						if (caller != null)
						{
							flow.callerObjs.add(caller);
						}
						else
						{
							// A name that is used but has no existing Caller gets a new one built
							// with fixed default values.
							flow.callerObjs.add(new P_SipFlow.Caller(name, "#(N1)", 1000, "S", 0));
						}
					}
				}
				// Example: if three callers remain out of an original four, row 2 of
				// DEFAULT_CALLERS is used and caller i takes column i. With -maintain_existing, or
				// with an unchanged count, specs and types stay as they were.
				if (flow.callerObjs.size() != originalCount && bOverwrite)
				{
					for (int i = 0; i < flow.callerObjs.size(); i++)
					{
						flow.callerObjs.get(i).spec = P_SipFlow.DEFAULT_CALLERS[flow.callerObjs.size() - 1][i];
						flow.callerObjs.get(i).type = "S";
					}
				}
			}
			loggedAction.progress.update(95, "SIP Script updated");
			loggedAction.progress.done();
			ActionLog.log("perform: OK");
			return null;
		}
		catch (RuntimeException e)
		{
			String msg = e.toString();
			loggedAction.progress.update(95, "Exception: "+msg);
			loggedAction.progress.done();
			ActionLog.log("perform failed: "+msg);
			return msg;
		}
	}

	@Override
	public boolean getHelp(Interp interp, int i, TclObject[] argv)
	{
		interp.setResult(USAGE);
		return true;
	}
}
