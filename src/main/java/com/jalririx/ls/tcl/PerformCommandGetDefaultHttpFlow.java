/*
 * Implements "perform GetDefaultHttpFlow", which fetches the default HTTP super flow for an
 * interface from HttpFlowCatalog and returns it to Tcl as a reflected Java object. It can also
 * store the flow under a variable name in a parameters handle. cmd decodes the positional
 * arguments by their count and calls execute, which checks the flow id and the interface name
 * before it queries the catalog. execute reports a failure as a returned message, which cmd
 * rethrows as a Tcl error.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.comm.http.HttpFlowCatalog;
import com.sseworks.sp.product.coast.comm.xml.system.ParametersHandle;
import com.sseworks.sp.product.coast.testcase.P_HttpFlow;

import java.util.Map;

import tcl.lang.Interp;
import tcl.pkg.java.ReflectObject;
import tcl.lang.TclException;
import tcl.lang.TclObject;

// -------------------------------------------------------------
//	perform GetDefaultHttpFlow FLOW_ID ... 
// -------------------------------------------------------------

class PerformCommandGetDefaultHttpFlow extends BaseCommand
{
	public static final String USAGE = 
			"--Gets a default HTTP Super Flow Template to a test case parameter\n" + 
			"\n" + 
			"Usage: perform GetDefaultHttpFlow <INTERFACE_NAME> FLOW_ID < PARAMETER_VARNAME PARAMETERS_HANDLE > \n" + 
			"       INTERFACE_NAME - WebRTC\n";

	@Override
	protected void cmd(Interp interp, TclObject[] argv) throws TclException
	{
		if (argv.length < 3 || argv.length > 6)
		{
			ActionLog.log("Invalid Arguments");
			throw TclUtil.InvalidArguments(USAGE);
		}
		String cmd;
		if (!(cmd=argv[1].toString().toLowerCase()).equals("getdefaulthttpflow"))
		{
			ActionLog.log("invalid command");
			throw new TclException(interp, "Invalid command, "+USAGE);
		}
		int argNum = 2;
		String interfaceName = "WebRTC";
		String varName = null;
		Map varSpace = null;

		// The word count decides the layout: 3 is "ID", 4 is "IFACE ID", 5 is "ID VAR HANDLE" and
		// 6 is "IFACE ID VAR HANDLE". Without an interface name, "WebRTC" is used.
		if (argv.length==4 || argv.length==6)
		{
			interfaceName = argv[argNum++].toString();
		}
		int id = TclUtil.ParseInt(argv[argNum++]);

		if (argv.length >= 5)
		{
			varName = argv[argNum++].toString();
			TclAccess handle;
			// A handle that is not a ParametersHandle leaves varSpace null, so the flow is only
			// set as the result and no variable is stored, without any error.
			if ((handle=TclUtil.GetHandle(argv[argNum].toString())) instanceof ParametersHandle)
			{
				varSpace = (((ParametersHandle)handle).variables);
			}
		}
		String err;
		if ((err = execute(interp, interfaceName, id, varName, varSpace))!=null)
		{
			throw TclUtil.GenericException(err);
		}
	}
	
	/**
	 * Returns null on success or an error message otherwise. Every path closes the progress report
	 * with done(), and only RuntimeExceptions are caught and turned into messages.
	 */
	public final String execute(Interp interp, String interfaceName, int id, String varName, Map varSpace) throws TclException
	{
		TclLoggedAction loggedAction = new TclLoggedAction("GetDefaultHttpFlow");
		ActionLog.log("PC.getDefaultHttpFlow id="+id);
		loggedAction.progress.init("Getting Default HTTP Flow", "id="+id);
		loggedAction.progress.update(10, "Validating");
		try
		{
			// Only the id 999 passes this check. The id is not passed on to the catalog, which is
			// asked for its default flow without one.
			if (!(id==999))
			{
				loggedAction.progress.update(95, "Error: Invalid HTTP Flow ID");
				loggedAction.progress.done();
				ActionLog.log("perform failed: "+"Invalid HTTP Flow ID");
				return "Invalid HTTP Flow ID";
			}
			int interfaceId;
			try
			{
				// Any exception from the interface check becomes a returned message prefixed
				// "Invalid, ".
				interfaceId = TclUtil.CheckRangeAsInt("InterfaceName", interfaceName, P_HttpFlow.INTERFACES);
			}
			catch (Exception e)
			{
				String msg = "Invalid, "+e.getMessage();
				loggedAction.progress.update(95, "Error: "+msg);
				loggedAction.progress.done();
				ActionLog.log("perform failed: "+msg);
				return msg;
			}

			loggedAction.progress.update(50, "Querying");
			P_HttpFlow flow = HttpFlowCatalog.forInterface(interfaceId).getDefaultFlow();
			if (flow != null)
			{
				loggedAction.progress.update(95, "HTTP Super Flow found");
				loggedAction.progress.done();
				ActionLog.log("perform: OK");
				interp.setResult(ReflectObject.newInstance(interp, flow.getClass(), flow));
				// The flow is stored only when both a name and a parameter map were supplied; the
				// Tcl result is set in either case.
				if (varName!=null && varSpace!=null)
				{
					varSpace.put(varName, flow);
				}
				return null;
			}
			else
			{
				ActionLog.log("perform failed: "+"The HTTP Super Flow was not found");
				loggedAction.progress.update("The HTTP Super Flow was not found");
				loggedAction.progress.done();
				return "The HTTP Super Flow was not found";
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
