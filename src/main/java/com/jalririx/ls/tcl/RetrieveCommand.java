/*
 * Implements the Tcl `retrieve` command. It dispatches on the case-insensitive TYPE word to one of
 * three kinds of fetch: a library object (test session, test case, DMF or message editor), a test
 * server's TsInfo, or a measurement's graph points. The four library types share one path: exactly
 * five words, `findLibrary` on index 2, the name at index 4, an open action, and then the result
 * is wrapped as a reflected Java object or the action's error is raised. For graphpoints the
 * session handle is resolved and checked first, then `retrieveGraphPoints` parses options, finds
 * the measurement id and hands it to RetrieveGraphDataAction. `getHelp` picks the usage text for a
 * type word.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.comm.xml.system.NameValue;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.SystemResources;
import com.sseworks.sp.product.coast.comm.msgeditor.MessageEditorData;
import com.sseworks.sp.product.coast.comm.stats.IntervalStats;
import com.sseworks.sp.product.coast.comm.stats.Measurement;
import com.sseworks.sp.product.coast.comm.tcprofile.DmfData;
import com.sseworks.sp.product.coast.comm.xml.system.LibraryInfo;
import com.sseworks.sp.product.coast.comm.xml.system.ScriptInfo;
import com.sseworks.sp.product.coast.comm.xml.system.TsInfo;

import java.util.List;
import java.util.Vector;

import tcl.lang.Interp;
import tcl.pkg.java.ReflectObject;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public final class RetrieveCommand extends BaseCommand
{
	/**
	 * General usage text, also used for an unknown TYPE and by getHelp when the type word is
	 * missing or not recognised.
	 */
	public static final String USAGE = 
			"-- Retrieves an object from the TAS\n\n" +
			"Usage: retrieve TYPE [[ KEY VALUE | VALUE ] [...]]\n" + 
			" TYPEs: TestSession, TestCase, Dmf, MessageEditor, TsInfo, GraphPoints";

	/**
	 * Shown for every length or library error in the four library branches, each of which requires
	 * exactly five words.
	 */
	public static final String USAGE_REPO = 
			"-- Retrieves an object from the TAS\n\n" +
			"Usage: retrieve [TestSession|TestCase|Dmf|MessageEditor] LIBRARY_TYPE LIBRARY_VALUE NAME\n\n" +
			"Examples:\n" +
			" ls::retrieve TestSession -userLibraryName sms \"Test Session Name\"\n" +
			" ls::retrieve Dmf -systemLibraryName Basic \"FTP Active Data Transfer Mainflow\"\n";
	
	public static final String USAGE_TS =
			"-- Retrieves a TsInfo object from the TAS\n\n" +
			"Usage: retrieve TsInfo [ -name NAME | -id ID ]";
	
	/**
	 * Only getHelp returns this text; the graphpoints branch raises its own messages instead.
	 */
	public static final String USAGE_GRAPH =
			"--Retrieves a measurement's graphable data points\n\n" +
			"Usage: retrieve graphpoints TEST_SESSION_HANDLE -tab TAB -name NAME < -ts TS -tc TC > < -perInterval > < -subtotal_tab SUBTOTAL_TAB_NAME >";
	
	@Override
	public final void cmd(Interp interp, TclObject args[]) throws TclException
	{
		// At least the command word, TYPE and one more word are needed, so `retrieve TsInfo` alone
		// fails here with the general usage rather than USAGE_TS.
		if (args.length < 3)
		{
			throw TclUtil.InvalidArguments(USAGE);
		}

		// Lowercasing makes TYPE case-insensitive, so TestSession, TESTSESSION and test_session
		// all reach the first branch.
		String type = args[1].toString().toLowerCase();
		if (type.equals("testsession") || type.equals("test_session"))
		{
			/////////////////////////////////////////////////////////
			//
			// Open Test Session from repository
			//
			/////////////////////////////////////////////////////////
			if (args.length != 5)
			{
				throw TclUtil.InvalidArguments(USAGE_REPO);
			}
			// With five words, indexes 2 and 3 hold the library key and value and index 4 the item
			// name; a null from findLibrary means no library could be taken from those words.
			final LibraryInfo lib = findLibrary(args, 2);
			if (lib == null)
			{
				throw TclUtil.InvalidArguments("No Library Specified" + "\n" + USAGE_REPO);
			}
			final String name = args[4].toString();

			// Each library branch follows the same steps: build an open action, call open, wrap a
			// non-null result for Tcl, or raise the text left in the action's error field.
			final OpenTestSessionAction openAction = new OpenTestSessionAction(lib, name);

			final TestSession s = openAction.open();
			if (s != null)
			{
				// The object is wrapped under its runtime class so the script receives a Java
				// object handle rather than a string.
				interp.setResult(ReflectObject.newInstance(interp, s.getClass(), s));
			}
			else
			{
				throw new TclException(interp, openAction.error);
			}
		}
		else if (type.equals("testcase"))
		{
			/////////////////////////////////////////////////////////
			//
			// Open Test Case from repository
			//
			/////////////////////////////////////////////////////////
			if (args.length != 5)
			{
				throw TclUtil.InvalidArguments(USAGE_REPO);
			}
			final LibraryInfo lib = findLibrary(args, 2);
			if (lib == null)
			{
				throw TclUtil.InvalidArguments("No Library Specified" + "\n" + USAGE_REPO);
			}
			final String name = args[4].toString();

			final OpenTestCaseAction openAction = new OpenTestCaseAction(lib, name);
			final ScriptInfo tc = openAction.open();
			if (tc != null)
			{
				interp.setResult(ReflectObject.newInstance(interp, tc.getClass(), tc));
			}
			else
			{
				throw new TclException(interp, openAction.error);
			}
		}
		else if (type.equals("dmf"))
		{
			/////////////////////////////////////////////////////////
			//
			// Open DMF (Test Profile)
			//
			/////////////////////////////////////////////////////////
			if (args.length != 5)
			{
				throw TclUtil.InvalidArguments(USAGE_REPO);
			}
			final LibraryInfo lib = findLibrary(args, 2);
			if (lib == null)
			{
				throw TclUtil.InvalidArguments("No Library Specified" + "\n" + USAGE_REPO);
			}
			final String name = args[4].toString();

			final OpenDmfAction openAction = new OpenDmfAction(lib, name);
			final DmfData dmf = openAction.open();
			if (dmf != null)
			{
				interp.setResult(ReflectObject.newInstance(interp, dmf.getClass(), dmf));
			}
			else
			{
				throw new TclException(interp, openAction.error);
			}
		}
		else if (type.equals("messageeditor"))
		{
			/////////////////////////////////////////////////////////
			//
			// Open Message Editor
			//
			/////////////////////////////////////////////////////////
			if (args.length != 5)
			{
				throw TclUtil.InvalidArguments(USAGE_REPO);
			}
			final LibraryInfo lib = findLibrary(args, 2);
			if (lib == null)
			{
				throw TclUtil.InvalidArguments("No Library Specified" + "\n" + USAGE_REPO);
			}
			final String name = args[4].toString();

			final OpenMsgEditorAction openAction = new OpenMsgEditorAction(lib, name);
			final MessageEditorData editorData = openAction.open();
			if (editorData != null)
			{
				interp.setResult(ReflectObject.newInstance(interp, editorData.getClass(), editorData));
			}
			else
			{
				throw new TclException(interp, openAction.error);
			}
		}
		else if (type.equals("tsinfo"))
		{
			// The only accepted form is four words, such as `retrieve TsInfo -id 3`.
			if (args.length != 4)
			{
				throw TclUtil.InvalidArguments(USAGE_TS);
			}
			TsInfo tsInfo = null;
			String name = "";
			int id = -1;
			final String value = args[3].toString();
			final String key = args[2].toString();
			if (key.equalsIgnoreCase("-name"))
			{
				name = value;
				// The id found by name decides below whether a request is sent at all.
				id = SystemResources.getInstance().getTestServerId(name);
			}
			else if (key.equalsIgnoreCase("-id"))
			{
				// A non-numeric value makes Integer.parseInt throw NumberFormatException, which is
				// not a TclException.
				id = Integer.parseInt(value);
				name = SystemResources.getInstance().getTestServerName(id);
			}
			else
			{
				throw new TclException(interp, "Invalid arguments, " + USAGE_TS);
			}
			// A negative id skips the request, so tsInfo stays null and "TS not found" is raised;
			// for example, `-id -5` never reaches the server.
			if (id >= 0)
			{
				final RetrieveTsInfoAction openAction = new RetrieveTsInfoAction(id, name);
				tsInfo = openAction.retrieve();
			}
			if (tsInfo != null)
			{
				interp.setResult(ReflectObject.newInstance(interp, tsInfo.getClass(), tsInfo));
			}
			else
			{
				throw new TclException(interp, "TS not found");
			}
		}
		else if (type.equals("graphpoints"))
		{
			// The handle must be the word right after TYPE; the remaining words are options read
			// by retrieveGraphPoints.
			String handle = args[2].toString();
			List<?> parsed = null;
			if (((parsed = TclUtil.Parse(handle)) == null) || (parsed.size() <= 0))
			{
				throw new TclException(interp, "Invalid TEST_SESSION_HANDLE");
			}
			TclUtil.DisplayTrace(parsed);
			TclAccess ta = null;
			// Parsing alone is not enough: the handle must also resolve to a TestSession, because
			// only it carries interval stats and a run id.
			if (((ta = TclUtil.GetHandle(parsed)) == null)
					|| !(ta instanceof TestSession))
			{
				throw new TclException(interp, "Invalid TEST_SESSION_HANDLE");
			}
			TestSession s = (TestSession) ta;
			// Without interval stats there is no measurement list in which to look up the
			// measurement id.
			if (s.intervalStats == null)
			{
				throw new TclException(interp, "No measurements to graph");
			}
			retrieveGraphPoints(interp, s, args);
		}
		else
		{
			throw new TclException(interp, "Invalid TYPE, " + USAGE);
		}
	}
	
	private static void retrieveGraphPoints(Interp interp, TestSession session, TclObject[] args) throws TclException
	{
		// A disconnected session is refused before any option is parsed.
		if (!session.connected)
		{
			throw TclUtil.InvalidArguments("Invalid TEST_SESSION_HANDLE, the client is disconnected from the test session\n" + USAGE);
		}
		final IntervalStats stats = session.intervalStats;
		String subtabName = "", tabName = null, measName = null;
		boolean perInterval = false;
		int ts = -1, tc = -1, subTab = -1;
		int measId = -1;
		// The scan starts at index 2, so the handle word is seen too, and a value word is not
		// skipped: it is checked again as a possible option on the next pass.
		for (int i = 2; i < args.length; i++)
		{
			// Lowercasing makes option keys case-insensitive; -perInterval is matched with
			// equalsIgnoreCase against the lowered word.
			final String s = args[i].toString().toLowerCase();
			if ("-perInterval".equalsIgnoreCase(s))
			{
				perInterval = true;
				continue;
			}
			// A key is used only when a value follows it, so an option that is the last word is
			// ignored.
			if (s.startsWith("-") && (i + 1 < args.length))
			{
				final String v = args[i + 1].toString();
				if ("-name".equals(s))
					measName = v;
				else if ("-tab".equals(s))
					tabName = v;
				else if ("-ts".equals(s))
					ts = Integer.parseInt(v);
				else if ("-tc".equals(s))
					tc = Integer.parseInt(v);
				else if ("-subtotal_tab".equals(s))
				{
					// The name is kept even when no tab matches, so the check after the loop can
					// report "Subtab not found".
					subtabName = v;
					if ((v != null) && (subtabName.length() > 0))
					{
						// The matching index serves only as proof that the subtotal tab exists;
						// the request carries the name.
						final String[] subTabs = stats.getSubtotalTabNames();
						for (int j = 0; j < subTabs.length; j++)
						{
							if (subTabs[j].equals(subtabName))
							{
								subTab = j;
								subtabName = v;
								break;
							}
						}
					}
				}
			}
		}
		// Leaving out both -ts and -tc selects session-wide data and becomes the summary flag of
		// the request.
		final boolean allTs = (ts == -1) && (tc == -1);
		// Giving only one of them, for example `-ts 0` without `-tc`, is rejected; an explicit -1
		// counts as not given.
		if (!allTs && ((ts == -1) || (tc == -1)))
		{
			throw TclUtil.InvalidArguments("ts and tc must be specified together");
		}
		if ((tabName == null) || (measName == null))
		{
			throw TclUtil.InvalidArguments("Tab and name must be specified");
		}
		// subTab stays -1 when a non-empty name matched none of getSubtotalTabNames.
		if ((subtabName.length() > 0) && (subTab == -1))
		{
			throw TclUtil.InvalidArguments("Subtab not found");
		}
		Vector<?> measurements = null;
		// With no ts/tc the session-level history list is searched; otherwise only that test
		// server and test case are searched.
		if (ts < 0)
		{
			measurements = stats.getMeasurements(IntervalStats.HISTORY, perInterval);
		}
		else
		{
			measurements = stats.getMeasurements(ts, tc, IntervalStats.HISTORY, perInterval);
		}
		
		if (perInterval)
		{
			// Per-interval measurements are listed under a suffixed name with two spaces, so
			// `-name Attempts` is looked up as "Attempts  (P-I)".
			measName += "  (P-I)";
		}
		
		// The first measurement whose name and tab both match wins, and its source id is what the
		// server is asked for.
		for (int i = 0; i < measurements.size(); i++)
		{
			final Measurement m = (Measurement) measurements.get(i);
			if (measName.equals(m.getName()) && tabName.equals(m.tab))
			{
				measId = m.source.getId();
				break;
			}
		}

		if (measId == -1)
			throw TclUtil.GenericException("Measurement not found");

		// The subtotal tab is passed by name, and an empty string when none was given.
		final RetrieveGraphDataAction getGraphDataAction = new RetrieveGraphDataAction(session.runId, measId,
				subtabName, allTs, perInterval);
		List<?> points = getGraphDataAction.execute();
		if (points == null)
		{
			throw TclUtil.GenericException("Unable to retrieve graph data");
		}
		// Each point becomes a name/value pair in the order the server returned them, and the
		// collected list is the command's Tcl result.
		final TclUtil data = new TclUtil();
		for (NameValue p : (List<NameValue>)points)
		{
			data.add(p.getName(), p.getValue());
		}
		interp.setResult(data.getList());
	}


	
	/**
	 * index points at the type word; a missing word or an unknown type falls back to the general
	 * USAGE.
	 */
	public static void getHelp(Interp interp, TclObject args[], int index)
	{
		if (index < args.length)
		{
			final String type = args[index].toString().toLowerCase();
			if (type.equals("testcase") || type.equals("testsession") || type.equals("test_session") || type.equals("dmf") || type.equals("messageeditor"))
			{
				interp.setResult(USAGE_REPO);
				return;
			}
			if (type.equalsIgnoreCase("tsinfo"))
			{
				interp.setResult(USAGE_TS);
				return;
			}
			if (type.equalsIgnoreCase("graphpoints"))
			{
				interp.setResult(USAGE_GRAPH);
				return;
			}
		}
		interp.setResult(USAGE);
	}
}
