/*
 * Implements "perform SaveAsTcl HANDLE FILE_PATHNAME". It resolves the handle in objv[2] and picks
 * a serialization for the object's type. The types are DmfData, a TestSession's model, a
 * ScriptInfo test case via DumpTestCaseCreates, or MessageEditorData. It writes the resulting Tcl
 * text to the path in objv[3], creating parent directories first. DumpTestCaseCreates builds a
 * script that opens with an ls::retrieve line and passes sorted report entries to the ScriptInfo's
 * dumpTclConfig.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.comm.xml.system.UdixUtil;
import com.sseworks.sp.common.AppLog;
import com.sseworks.sp.common.Strings;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.comm.msgeditor.MessageEditorData;
import com.sseworks.sp.product.coast.comm.tcprofile.DmfData;
import com.sseworks.sp.product.coast.comm.xml.system.ScriptInfo;
import com.sseworks.sp.product.coast.testcase.NVPair;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

class PerformCommandDumpTcl extends BaseCommand
{
	public static final String USAGE = 
			"--Generate the Tcl Script to create an object\n"
			+ "\nUsage: perform SaveAsTcl [ TEST_SESSION_HANDLE | DMF_HANDLE | ME_HANDLE ] FILE_PATHNAME \n"
			+ "       perform SaveAsTcl [ TEST_CASE_HANDLE | TEST_CASE_DDN_PATH ] FILE_PATHNAME \n";
	// saveastcl handle file_name
	@Override
	protected void cmd(Interp ip, TclObject[] objv) throws TclException
	{
		String action, ddnOrId;
		List handle;

		if (objv.length != 4)
		{
			throw TclUtil.InvalidArguments(USAGE);
		}

		action = objv[1].toString().toLowerCase();

		if (action.equals("saveastcl"))
		{
			// If the parse yields null or an empty list, or GetHandle returns null, nothing is
			// written, and the command still logs OK and returns.
			if ( (handle = TclUtil.Parse(ddnOrId = objv[2].toString())) != null && handle.size()>0 )
			{
				TclUtil.DisplayTrace(handle);

				TclAccess obj = TclUtil.GetHandle(handle);
				if (obj != null )
				{
					String handles = null;

					if (obj instanceof DmfData)
					{
						DmfData d = (DmfData)obj;
						// Lite-edition DMFs with any studio scenarios are refused; every other DMF
						// serializes through toTcl.
						if ("lite".equals(d.getEdition()) && d.studioScenarioCount > 0)
						{
							throw TclUtil.GenericException("Studio Scenarios cannot be saved as Tcl");
						}
						else
						{
							handles = d.toTcl();
						}
					}
					else if (obj instanceof TestSession)
					{
						handles = ((TestSession)obj).model.toTcl();
					}
					else if (obj instanceof ScriptInfo)
					{
						handles = DumpTestCaseCreates((ScriptInfo)obj);
					}
					else if (obj instanceof MessageEditorData)
					{
						handles = ((MessageEditorData)obj).toTcl();
					}
					else
					{
						// A handle of any type not listed above is an invalid-handle error.
						throw TclUtil.InvalidHandle(objv[2]);
					}
					
					// A null serialization fails as "Nothing to save" instead of producing an
					// empty file.
					if (handles == null)
					{
						throw TclUtil.GenericException("Nothing to save");
					}
					
					File file = new File(objv[3].toString());
					// getAbsoluteFile gives even a bare name such as "out.tcl" a non-null parent;
					// the mkdirs result is ignored, so a directory failure shows up when the
					// FileWriter opens.
					file.getAbsoluteFile().getParentFile().mkdirs();
					FileWriter writer = null;
					try
					{
						// FileWriter replaces any existing file content and uses the platform
						// default charset.
						writer = new FileWriter(file);
						writer.write(handles);
						ip.setResult("");
					}
					catch (Exception e)
					{
						// The full stack trace goes only to the debug log; the Tcl error carries
						// just the exception message.
						TclUtil.Log(TclUtil.LOG_DEBUG, AppLog.getStackTrace(e));
						throw TclUtil.GenericException(e.getMessage());
					}
					finally
					{
						// Closing in finally flushes the written text; an exception from close is
						// dropped after the result is already set.
						if (writer != null)
						{
							try
							{
								writer.close();
							}
							catch (Exception e)
							{
								// ignore close failure
							}
						}
					}
				}
			}
			ActionLog.log("perform: OK");
			return;
		}
		else
		{
			ActionLog.log("invalid command");
			throw new TclException(ip,"Invalid command, " + USAGE);
		}
	}

	@Override
	public boolean getHelp(Interp ip, int level, TclObject[] objv) {
		ip.setResult(USAGE);
		return true;
	}
	
	public static String DumpTestCaseCreates(ScriptInfo tc) throws TclException
	{
		StringBuilder handleLines = new StringBuilder();

		String tcHandle = "$tc_";

		// The root name passes through UdixUtil.toUdixName and is wrapped in double quotes; the
		// library id is inserted unquoted.
		handleLines.append("set tc_ [ls::retrieve TestCase -libraryId " + tc.getRootRepository() + " \"" + UdixUtil.toUdixName(tc.getRootName()) + "\"]\n");

		// The TreeMap sorts entries by key, so output order is stable, and a key repeated in a
		// later report overwrites the earlier value.
		Map<String, String> arrayEntries = new TreeMap<>();

		Map<String, ArrayList<NVPair>> reports = tc.getLauncher().getReports(tc.getP2Parameters());

		// Iterate on all reports for this testcase
		for (String key : reports.keySet())
		{
			ArrayList<NVPair> nvPairs = reports.get(key);

			for (NVPair nvp : nvPairs)
			{
				try
				{
					// For a pair named "Rate[abc]" under report key "R", i is 4, varValue is
					// "Rate" and varName is "abc]". varName goes to Strings.TrimEnd with 1, and
					// the stored value is "R - Rate". An index of -1 (no bracket) or 0 (leading
					// bracket) skips the pair.
					int i = nvp.name.indexOf("[");

					// skip it if there is no start of an id
					if ( i <= 0) continue;

					String varName = nvp.name.substring(i + 1);
					String varValue = nvp.name.substring(0, i);
					arrayEntries.put(Strings.TrimEnd(varName, 1), key+" - "+varValue);
				}
				catch (Exception e)
				{
					// ignore
				}
			}
		}

		// dumpTclConfig appends the remaining lines after the retrieve line, using "$tc_" and the
		// collected entries.
		tc.dumpTclConfig(tcHandle, handleLines, arrayEntries);
		return handleLines.toString();
	}
}
