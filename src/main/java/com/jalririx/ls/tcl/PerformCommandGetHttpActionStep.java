/*
 * Implements "perform GetHttpActionStep", which looks up an HTTP action by id in the
 * HttpFlowCatalog for an interface, wraps it in a new P_HttpFlow.Step and returns that step to Tcl
 * as a reflected object. cmd reads an optional interface name (default "Ut") and the action id,
 * then calls execute with no flow. When execute is given a flow, it also appends the new step to
 * that flow's steps. Errors come back as a message, which cmd rethrows as a Tcl error.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.comm.http.HttpFlowCatalog;
import com.sseworks.sp.product.coast.testcase.P_HttpFlow;

import tcl.lang.Interp;
import tcl.pkg.java.ReflectObject;
import tcl.lang.TclException;
import tcl.lang.TclObject;

// -------------------------------------------------------------
//	perform GetHttpActionStep 
// -------------------------------------------------------------

class PerformCommandGetHttpActionStep extends BaseCommand
{
	public static final String USAGE = 
			"--Gets an HTTP Action as a Step object\n" + 
			"\n" + 
			"Usage: perform GetHttpActionStep < INTERFACE_NAME > ACTION_ID \n" + 
			"       INTERFACE_NAME - Ut, Ua, CSC-4\n";

	@Override
	protected void cmd(Interp interp, TclObject[] argv) throws TclException
	{
		// Accepts "perform GetHttpActionStep ID" or "perform GetHttpActionStep IFACE ID", and
		// argNum ends up on the id in either form.
		if (argv.length < 3 || argv.length > 4)
		{
			ActionLog.log("Invalid Arguments");
			throw TclUtil.InvalidArguments(USAGE);
		}
		String cmd;
		if (!(cmd=argv[1].toString().toLowerCase()).equals("gethttpactionstep"))
		{
			ActionLog.log("invalid command");
			throw new TclException(interp, "Invalid command, "+USAGE);
		}
		int argNum = 2;
		String iface = "Ut";
		if (argv.length==4)
		{
			iface = argv[argNum++].toString();
		}
		int id = TclUtil.ParseInt(argv[argNum]);
		String err;
		if ((err = execute(interp, iface, id, null))!=null)
		{
			throw TclUtil.GenericException(err);
		}
	}
	
	/**
	 * Returns null on success or an error message otherwise. Each path closes the progress report
	 * with done(), and only RuntimeExceptions are caught.
	 */
	public final String execute(Interp interp, String iface, int id, P_HttpFlow flow) throws TclException
	{
		TclLoggedAction loggedAction = new TclLoggedAction("GetHttpActionStep");
		ActionLog.log("PC.getHttpActionStep id="+id);
		loggedAction.progress.init("Getting HTTP Action", "id="+id);
		loggedAction.progress.update(10, "Validating");
		try
		{
			// Only action ids 1 through 3 reach the catalog query.
			if (id <= 0 || id > 3)
			{
				loggedAction.progress.update(95, "Error: Invalid HTTP Action ID");
				loggedAction.progress.done();
				ActionLog.log("perform failed: "+"Invalid HTTP Action ID");
				return "Invalid HTTP Action ID";
			}
			int interfaceId;
			try
			{
				interfaceId = TclUtil.CheckRangeAsInt("InterfaceName", iface, P_HttpFlow.INTERFACES);
			}
			catch (Exception e)
			{
				// A failed interface check is returned as a message prefixed "Invalid HTTP Flow,
				// ".
				String msg = "Invalid HTTP Flow, "+e.getMessage();
				loggedAction.progress.update(95, "Error: "+msg);
				loggedAction.progress.done();
				ActionLog.log("perform failed: "+msg);
				return msg;
			}

			loggedAction.progress.update(50, "Querying");
			P_HttpFlow.Action ao = HttpFlowCatalog.forInterface(interfaceId).getAction(id);
			if (ao != null)
			{
				// Every call wraps the action in a new Step, so two calls give two distinct step
				// objects.
				P_HttpFlow.Step so = new P_HttpFlow.Step(ao);
				loggedAction.progress.update(95, "HTTP Action found");
				loggedAction.progress.done();
				ActionLog.log("perform: OK");
				interp.setResult(ReflectObject.newInstance(interp, so.getClass(), so));
				// The step is appended only when a flow was passed in; cmd always passes null.
				if (flow!=null)
				{
					flow.steps.add(so);
				}
				return null;
			}
			else
			{
				ActionLog.log("perform failed: "+"The HTTP Action was not found");
				loggedAction.progress.update("The HTTP Action was not found");
				loggedAction.progress.done();
				return "The HTTP Action was not found";
			}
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
