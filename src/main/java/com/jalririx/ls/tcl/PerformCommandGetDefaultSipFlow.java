/*
 * Implements "perform GetDefaultSipFlow", which fetches one of the numbered default SIP flows for
 * an interface from SipFlowCatalog and returns it to Tcl as a reflected Java object. It can also
 * store the flow under a variable name in a parameters handle. cmd decodes the positional
 * arguments by their count and calls execute, which checks the id and the interface name before it
 * queries the catalog. A failure is returned as a message, which cmd rethrows as a Tcl error.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.comm.sip.SipFlowCatalog;
import com.sseworks.sp.product.coast.comm.xml.system.ParametersHandle;
import com.sseworks.sp.product.coast.testcase.P_SipFlow;

import java.util.Map;

import tcl.lang.Interp;
import tcl.pkg.java.ReflectObject;
import tcl.lang.TclException;
import tcl.lang.TclObject;

// -------------------------------------------------------------
//	perform GetDefaultSipFlow FLOW_ID ... 
// -------------------------------------------------------------

class PerformCommandGetDefaultSipFlow extends BaseCommand
{
	public static final String USAGE = 
			"--Gets a default Sip Flow Template to a test case parameter\n" + 
			"\n" + 
			"Usage: perform GetDefaultSipFlow <INTERFACE_NAME> FLOW_ID < PARAMETER_VARNAME PARAMETERS_HANDLE > \n" + 
			"       INTERFACE_NAME - Gm, I2, Nc, Mw, or ISC\n";

	@Override
	protected void cmd(Interp interp, TclObject[] argv) throws TclException
	{
		if (argv.length < 3 || argv.length > 6)
		{
			ActionLog.log("Invalid Arguments");
			throw TclUtil.InvalidArguments(USAGE);
		}
		String cmd;
		if (!(cmd=argv[1].toString().toLowerCase()).equals("getdefaultsipflow"))
		{
			ActionLog.log("invalid command");
			throw new TclException(interp, "Invalid command, "+USAGE);
		}
		int argNum = 2;
		String InterfaceName = "Gm";
		String varName = null;
		Map varSpace = null;

		// The word count decides the layout: 3 is "ID", 4 is "IFACE ID", 5 is "ID VAR HANDLE" and
		// 6 is "IFACE ID VAR HANDLE". Without an interface name, "Gm" is used.
		if (argv.length==4 || argv.length==6)
		{
			InterfaceName = argv[argNum++].toString();
		}
		int id = TclUtil.ParseInt(argv[argNum++]);

		if (argv.length >= 5)
		{
			varName = argv[argNum++].toString();
			TclAccess handle;
			// If the handle is not a ParametersHandle, varSpace stays null and the flow is only
			// set as the Tcl result, with no error raised.
			if ((handle=TclUtil.GetHandle(argv[argNum].toString())) instanceof ParametersHandle)
			{
				varSpace = (((ParametersHandle)handle).variables);
			}
		}
		String err;
		if ((err = execute(interp, InterfaceName, id, varName, varSpace))!=null)
		{
			throw TclUtil.GenericException(err);
		}
	}
	
	/**
	 * Returns null on success or an error message otherwise. done() is called on every return
	 * path, and only RuntimeExceptions are converted into messages.
	 */
	public final String execute(Interp interp, String InterfaceName, int id, String varName, Map varSpace) throws TclException
	{
		TclLoggedAction loggedAction = new TclLoggedAction("GetDefaultSipFlow");
		ActionLog.log("PC.getDefaultSipFlow id="+id);
		loggedAction.progress.init("Getting Default SIP Flow", "id="+id);
		loggedAction.progress.update(10, "Validating");
		try
		{
			// Only ids 1 through 3 are accepted, and the id then picks which default flow the
			// catalog returns.
			if (id <= 0 || id > 3)
			{
				loggedAction.progress.update(95, "Error: Invalid SIP Flow ID");
				loggedAction.progress.done();
				ActionLog.log("perform failed: "+"Invalid SIP Flow ID");
				return "Invalid SIP Flow ID";
			}
			int IfId;
			try
			{
				// Any exception from the interface lookup becomes a returned message prefixed
				// "Invalid, ".
				IfId = TclUtil.CheckRangeAsInt("InterfaceName", InterfaceName, P_SipFlow.INTERFACES);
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
			P_SipFlow obj = SipFlowCatalog.forInterface(IfId).getDefaultFlow(id);
			if (obj != null)
			{
				loggedAction.progress.update(95, "SIP Flow found");
				loggedAction.progress.done();
				ActionLog.log("perform: OK");
				interp.setResult(ReflectObject.newInstance(interp, obj.getClass(), obj));
				// Storage needs both a variable name and a parameter map, while the Tcl result is
				// set regardless.
				if (varName!=null && varSpace!=null)
				{
					varSpace.put(varName, obj);
				}
				return null;
			}
			else
			{
				ActionLog.log("perform failed: "+"The SIP Flow was not found");
				loggedAction.progress.update("The SIP Flow was not found");
				loggedAction.progress.done();
				return "The SIP Flow was not found";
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
