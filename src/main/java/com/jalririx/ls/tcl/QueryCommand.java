/*
 * Implements a Tcl query command that looks up system resources (libraries, SUTs, Simnovators,
 * Vertex devices, test servers) or, given a handle, reads measurements from a test session or
 * parameters from a test case. cmd dispatches on the lower-cased second argument. Resource types
 * are served directly from Client or SystemResources. Measurements and parameters first resolve
 * argv_[2] through TclUtil.Parse and TclUtil.GetHandle. Measurement queries go through
 * queryMeasurements, which parses options and then calls listMeasurements or findMeasurementValue
 * over the session's IntervalStats; parameter queries build nested Tcl key/value lists in
 * getParameters or getReports2, and getHelp maps a type name to its usage text.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.common.AppLog;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.SystemResources;
import com.sseworks.sp.product.coast.comm.stats.IntervalStats;
import com.sseworks.sp.product.coast.comm.stats.StatEntry;
import com.sseworks.sp.product.coast.comm.stats.StatValue;
import com.sseworks.sp.product.coast.comm.vsa.VendorAttribute;
import com.sseworks.sp.product.coast.comm.xml.external.devices.SimnovatorInfo;
import com.sseworks.sp.product.coast.comm.xml.external.devices.VertexInfo;
import com.sseworks.sp.product.coast.comm.xml.system.LibraryInfo;
import com.sseworks.sp.product.coast.comm.xml.system.ParameterScriptWriter;
import com.sseworks.sp.product.coast.comm.xml.system.ScriptInfo;
import com.sseworks.sp.product.coast.comm.xml.system.SutInfo;
import com.sseworks.sp.product.coast.testcase.LauncherInterface;
import com.sseworks.sp.product.coast.testcase.NVPair;
import com.sseworks.sp.product.coast.testcase.P_Array;
import com.sseworks.sp.product.coast.testcase.P_DMF;
import com.sseworks.sp.product.coast.testcase.P_LongHex;
import com.sseworks.sp.product.coast.testcase.P_SUT;
import com.sseworks.sp.product.coast.testcase.P_TestDataFile;
import com.sseworks.sp.product.coast.testcase.P_TestNode;
import com.sseworks.sp.product.coast.testcase.P_VSA;
import com.sseworks.sp.product.coast.testcase.P_WirelessNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import tcl.lang.Interp;
import tcl.pkg.java.ReflectObject;
import tcl.lang.TclException;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * Every path through cmd ends by setting the interpreter result, throwing a TclException, or (for
 * a handle that resolves to null) returning silently. The class has no instance fields, so each
 * call works only from its arguments and from what Client.GetInstance and
 * SystemResources.getInstance return.
 */
public final class QueryCommand extends BaseCommand
{
	/**
	 * Usage for the libraryinfo branch. -asStrings returns attribute strings instead of Java
	 * object handles. The lookup keys are handed, together with argv_ from index 2, to
	 * findLibrary.
	 */
	public static final String USAGE_LIBRARY = "--Lists or finds a library\n" +
		"Usage: query LibraryInfo < -asStrings >\n" +
		"       query LibraryInfo < -customLibraryName CUSTOM_LIBRARY_NAME |  \\\n" +
		"                           -systemLibraryName SYSTEM_LIBRARY_NAME |  \\\n" +
		"                           -userLibraryName [ USERNAME | USERNAME/FOLDER ] |  \\\n" +
		"                           -libraryId LIBRARY_ID >";
	
	/**
	 * Shown by getHelp, and thrown when a sutinfo call has an unsupported argument count or
	 * criterion.
	 */
	public static final String USAGE_SUT = "--Finds a Sut\n\n" +
		"Usage: query SutInfo < -asStrings >\n" +
		"       query SutInfo [ -name NAME | -id ID ]";
	/**
	 * Only cmd uses this text; getHelp has no simnovatorinfo entry and returns the general USAGE
	 * instead.
	 */
	public static final String USAGE_SIMNOVATOR = "--Finds a Simnovator\n\n" +
		"Usage: query SimnovatorInfo < -asStrings >\n" +
		"       query SimnovatorInfo [ -name NAME | -id ID ]";
	/**
	 * Only cmd uses this text; getHelp has no vertexinfo entry and returns the general USAGE
	 * instead.
	 */
	public static final String USAGE_VERTEX = "--Finds a Vertex\n\n" +
		"Usage: query VertexInfo < -asStrings >\n" +
		"       query VertexInfo [ -name NAME | -id ID ]";
	/**
	 * Usage texts for the two test server lookups, which take a single bare argument rather than a
	 * -key value pair.
	 */
	public static final String USAGE_TS_NAME = "--Finds a test server name by ID\n\nUsage: query TsName ID";
	public static final String USAGE_TS_ID = "-- Finds a test server ID by name\n\nUsage: query TsId NAME";

	/**
	 * Only shown through getHelp; the -convert flag selects getReports2 instead of getParameters.
	 */
	public static final String USAGE_PARAMS = "--Retrieves all the parameters' attributes and children recursively on a test case\n" +
		"  Optionally converting into the end-of-test config report format (-convert)\n" +
		"Usage: query parameters [ TEST_CASE_HANDLE | DDN_PATH_TO_TEST_CASE_HANDLE ] < -convert > ";

	/**
	 * Only shown through getHelp. The options are parsed by queryMeasurements, which scans argv_
	 * from index 2, so the handle word is examined as a key as well and matches nothing unless it
	 * starts with "-".
	 */
	public static final String USAGE_MEAS = "--Retrieves measurement(s)\n\n" +
		"Usage: query measurements TEST_SESSION_HANDLE < -tab TAB<|SUBTAB> > < -ts TS -tc TC > \\\n" +
		"      < -raw | -formatted > < -name NAME > < -perInterval > < -lastInterval > \\\n" +
		"      < -checkLastIntervalIfNoValue > < -subtotal_tab SUBTOTAL_TAB_NAME >";
	
	/**
	 * Fallback usage, returned by getHelp for unknown types and thrown when cmd gets too few
	 * arguments.
	 */
	public static final String USAGE = "--Finds information based on specific search criteria\n\n" +
		"Usage: query TYPE < HANDLE > [ [KEY VALUE] ... ]\n" +
		"   TYPEs: Measurements, Parameters, TsId, TsName, \n" +
		"          SutInfo, LibraryInfo          SimnovatorInfo, VertexInfo";
	
    
	/**
	 * Dispatches on argv_[1], compared case-insensitively. For example, `query SutInfo -id 3` has
	 * four words, so it reaches the four-argument SUT branch, parses 3, and returns a handle to a
	 * copy of the SUT with that id.
	 */
	@Override
	protected final void cmd(Interp interp_, TclObject[] argv_) throws TclException
	{
		// argv_[0] is the command word, so at least a type word is required.
		if (argv_.length < 2)
			throw TclUtil.InvalidArguments(USAGE);
		
		String type = argv_[1].toString().toLowerCase();
		
		if ("libraryinfo".equals(type))
		{
			// With no further arguments, every library is returned as a Tcl list of Java object
			// handles wrapping the listed LibraryInfo objects themselves.
			if (argv_.length == 2)
			{
				List<LibraryInfo> arLibInfo = Client.GetInstance().listLibraries();
				TclUtil allLibInfo = new TclUtil();
				for (int i = 0; i < arLibInfo.size(); ++i)
				{
					LibraryInfo li = arLibInfo.get(i);
					allLibInfo.add(ReflectObject.newInstance(interp_, li.getClass(), li));
				}
				interp_.setResult(allLibInfo.getList());
				return;
			}
			else if (argv_.length == 3)
			{
				// -asStrings gives each library's getAllAttributes value instead of an object
				// handle. Any other single argument is rejected rather than treated as a lookup
				// key.
				if ("-asstrings".equalsIgnoreCase(argv_[2].toString()))
				{
					List<LibraryInfo> arLibInfo = Client.GetInstance().listLibraries();
					TclUtil allLibInfo = new TclUtil();
					for (int i = 0; i < arLibInfo.size(); ++i)
					{
						LibraryInfo li = arLibInfo.get(i);
						allLibInfo.add(li.getAllAttributes());
					}
					interp_.setResult(allLibInfo.getList());
					return;
				}
				else
				{
					throw TclUtil.InvalidArguments(USAGE_LIBRARY);
				}
			}
			
			// With four or more arguments, findLibrary reads the lookup from index 2; a null
			// result becomes a usage error.
			LibraryInfo li;
			if((li = findLibrary(argv_, 2)) == null)
			{
				throw TclUtil.InvalidArguments("No Library Specified,\n" + USAGE_LIBRARY );
			}
			
			// A new LibraryInfo constructed from the found one is wrapped, not the found instance
			// itself.
			setObjectResult(interp_, new LibraryInfo(li), "User Library Name");
			return;
		}
		else if ("sutinfo".equals(type))
		{
	    	// Resources are walked by index up to getSutCount, calling getInstance on each step.
	    	// The two-argument form returns object handles for the stored SutInfo instances.
	    	if (argv_.length == 2)
			{
	    		TclUtil allSutInfo = new TclUtil();
				for (int i = 0; i < SystemResources.getInstance().getSutCount(); ++i)
				{
					SutInfo si = SystemResources.getInstance().getSut(i);
					allSutInfo.add(ReflectObject.newInstance(interp_, si.getClass(), si));
				}
				interp_.setResult(allSutInfo.getList());
				return;
			}
			else if (argv_.length == 3)
			{
				if ("-asstrings".equalsIgnoreCase(argv_[2].toString()))
				{
					TclUtil allSutInfo = new TclUtil();
					for (int i = 0; i < SystemResources.getInstance().getSutCount(); ++i)
					{
						SutInfo si = SystemResources.getInstance().getSut(i);
						allSutInfo.add(si.getAllAttributes());
					}
					interp_.setResult(allSutInfo.getList());
					return;
				}
				else
				{
					throw TclUtil.InvalidArguments(USAGE_SUT);
				}
			}
			
			// A lookup is supported only with exactly four arguments. Any other count, or a
			// criterion other than -name or -id, reaches the usage error at the end of this
			// branch.
			if (argv_.length == 4)
			{
				String criteria = argv_[2].toString().toLowerCase();
				String value = argv_[3].toString();
				if ("-name".equals(criteria))
				{
					// A null from findSutByName makes setObjectResult throw "Invalid Sut Name".
					SutInfo si = SystemResources.getInstance().findSutByName(value);
					if(si!=null) { SutInfo found = si; si = new SutInfo(); si.copyFrom(found); } // hand Tcl a copy
					setObjectResult(interp_, si, "Sut Name");
					return;
				}
				else if ("-id".equals(criteria))
				{
					// The catch covers both a non-numeric id and the TclException that
					// setObjectResult throws for an unknown id. For example, "abc" and an id with
					// no SUT both surface as "Invalid Sut Id".
					try
					{
						SutInfo si = SystemResources.getInstance().findSutById(Integer.parseInt(value));
						if(si!=null) { SutInfo found = si; si = new SutInfo(); si.copyFrom(found); } // hand Tcl a copy
						setObjectResult(interp_, si, "Sut Id");
						return;
					} catch (Exception e)
					{
						throw new TclException(interp_, "Invalid Sut Id");
					}
				}
			}
			
			throw TclUtil.InvalidArguments(USAGE_SUT);
		}
		else if ("simnovatorinfo".equals(type))
		{
			// Same shape as the sutinfo branch: no arguments gives object handles, -asStrings
			// gives attribute strings, and four arguments allow a -name or -id lookup.
			if (argv_.length == 2)
			{
				TclUtil allSimInfo = new TclUtil();
				for (int i = 0; i < SystemResources.getInstance().getSimnovatorCount(); ++i)
				{
					SimnovatorInfo si = SystemResources.getInstance().getSimnovator(i);
					allSimInfo.add(ReflectObject.newInstance(interp_, si.getClass(), si));
				}
				interp_.setResult(allSimInfo.getList());
				return;
			}
			else if (argv_.length == 3)
			{
				if ("-asstrings".equalsIgnoreCase(argv_[2].toString()))
				{
					TclUtil allSimInfo = new TclUtil();
					for (int i = 0; i < SystemResources.getInstance().getSimnovatorCount(); ++i)
					{
						SimnovatorInfo si = SystemResources.getInstance().getSimnovator(i);
						allSimInfo.add(si.getAllAttributes());
					}
					interp_.setResult(allSimInfo.getList());
					return;
				}
				else
				{
					throw TclUtil.InvalidArguments(USAGE_SIMNOVATOR);
				}
			}
			
			// Only exactly four arguments allow a lookup; other counts or criteria end in
			// USAGE_SIMNOVATOR.
			if (argv_.length == 4)
			{
				String criteria = argv_[2].toString().toLowerCase();
				String value = argv_[3].toString();
				if ("-name".equals(criteria))
				{
					SimnovatorInfo si = SystemResources.getInstance().findSimnovatorByName(value);
					if(si!=null) { SimnovatorInfo found = si; si = new SimnovatorInfo(); si.copyFrom(found); } // hand Tcl a copy
					setObjectResult(interp_, si, "Simnovator Name");
					return;
				}
				else if ("-id".equals(criteria))
				{
					// A non-numeric id and an id with no match both end in "Invalid Simnovator
					// Id", because the catch also swallows setObjectResult's exception.
					try
					{
						SimnovatorInfo si = SystemResources.getInstance().findSimnovatorById(Integer.parseInt(value));
						if(si!=null) { SimnovatorInfo found = si; si = new SimnovatorInfo(); si.copyFrom(found); } // hand Tcl a copy
						setObjectResult(interp_, si, "Simnovator Id");
						return;
					} catch (Exception e)
					{
						throw new TclException(interp_, "Invalid Simnovator Id");
					}
				}
			}
			
			throw TclUtil.InvalidArguments(USAGE_SIMNOVATOR);
		}
		else if ("vertexinfo".equals(type))
		{
			// Same shape as the sutinfo branch, walking the Vertex devices by index up to
			// getVertexCount.
			if (argv_.length == 2)
			{
				TclUtil allVInfo = new TclUtil();
				for (int i = 0; i < SystemResources.getInstance().getVertexCount(); ++i)
				{
					VertexInfo vi = SystemResources.getInstance().getVertex(i);
					allVInfo.add(ReflectObject.newInstance(interp_, vi.getClass(), vi));
				}
				interp_.setResult(allVInfo.getList());
				return;
			}
			else if (argv_.length == 3)
			{
				if ("-asstrings".equalsIgnoreCase(argv_[2].toString()))
				{
					TclUtil allVInfo = new TclUtil();
					for (int i = 0; i < SystemResources.getInstance().getVertexCount(); ++i)
					{
						VertexInfo vi = SystemResources.getInstance().getVertex(i);
						allVInfo.add(vi.getAllAttributes());
					}
					interp_.setResult(allVInfo.getList());
					return;
				}
				else
				{
					throw TclUtil.InvalidArguments(USAGE_VERTEX);
				}
			}
			
			// Only exactly four arguments allow a lookup; other counts or criteria end in
			// USAGE_VERTEX.
			if (argv_.length == 4)
			{
				String criteria = argv_[2].toString().toLowerCase();
				String value = argv_[3].toString();
				if ("-name".equals(criteria))
				{
					VertexInfo vi = SystemResources.getInstance().findVertexByName(value);
					if(vi!=null) { VertexInfo found = vi; vi = new VertexInfo(); vi.copyFrom(found); } // hand Tcl a copy
					setObjectResult(interp_, vi, "Vertex Name");
					return;
				}
				else if ("-id".equals(criteria))
				{
					// A non-numeric id and an id with no match both end in "Invalid Vertex Id",
					// because the catch also swallows setObjectResult's exception.
					try
					{
						VertexInfo vi = SystemResources.getInstance().findVertexById(Integer.parseInt(value));
						if(vi!=null) { VertexInfo found = vi; vi = new VertexInfo(); vi.copyFrom(found); } // hand Tcl a copy
						setObjectResult(interp_, vi, "Vertex Id");
						return;
					} catch (Exception e)
					{
						throw new TclException(interp_, "Invalid Vertex Id");
					}
				}
			}
			
			throw TclUtil.InvalidArguments(USAGE_VERTEX);
		}
		else if ("tsid".equals(type)) // Test server ID
		{
			// Extra arguments after the name are ignored. getTestServerId signals an unknown name
			// with a negative id, which becomes "TS not found".
			if (argv_.length < 3)
			{
				throw TclUtil.InvalidArguments(USAGE_TS_ID);
			}
			String ts_name = argv_[2].toString();
			int ts_id = SystemResources.getInstance().getTestServerId(ts_name);
			if (ts_id >= 0)
			{
				interp_.setResult(ts_id);
				return;
			}
			throw TclUtil.GenericException("TS not found");
		}
		else if ("tsname".equals(type)) // Test server name
		{
			if (argv_.length < 3)
			{
				throw TclUtil.InvalidArguments(USAGE_TS_NAME);
			}
			// The id is parsed by TclUtil.ParseInt; a null name from getTestServerName is treated
			// as no such server.
			int ts_id = TclUtil.ParseInt(argv_[2]);
			String ts_name = SystemResources.getInstance().getTestServerName(ts_id);
			if (ts_name != null)
			{
				interp_.setResult(ts_name);
				return;
			}
			throw TclUtil.GenericException("TS not found");
		}
		
		// Only the handle-based types get this far, because each resource branch above returns or
		// throws. These types need a handle in argv_[2].
		if (argv_.length < 3)
		{
			throw TclUtil.InvalidArguments(USAGE);
		}
		
		// Because the handle sits in argv_[2], options such as -convert or -tab follow from index
		// 3.
		String handle = argv_[2].toString();
		
		// TclUtil.Parse splits the handle text; a null or empty result means it could not be read
		// as a handle.
		List<String> parts = TclUtil.Parse(handle);

		if (parts == null || parts.size() <= 0)
			throw new TclException(interp_, "Invalid handle: " + argv_[2]);
		
		TclUtil.DisplayTrace(parts);
	
		// If GetHandle yields null, the command returns without setting a result and without
		// raising an error.
		TclAccess obj = TclUtil.GetHandle(parts);
		if (obj == null)
			return;

		// The type must match the handle's class. measurements needs a TestSession whose
		// intervalStats is present, and parameters needs a ScriptInfo; any other pairing,
		// including an unknown type, ends in "Invalid type and/or handle".
		if ("measurements".equals(type) && obj instanceof TestSession)
		{
			TestSession session = (TestSession)obj;
			if (session.intervalStats == null)
			{
				throw new TclException(interp_, "No measurements to query");
			}
			
			queryMeasurements(interp_, session, argv_);
		}
		else if ("parameters".equals(type) && obj instanceof ScriptInfo)
		{
			// -convert is recognised only as the word directly after the handle.
			if (argv_.length > 3 && "-convert".equalsIgnoreCase(argv_[3].toString()))
				getReports2(interp_, (ScriptInfo)obj);
			else
				getParameters(interp_, (ScriptInfo)obj);
		}
		else
		{
			throw new TclException(interp_, "Invalid type and/or handle");
		}
	}
	
	/**
	 * Parses options into filter settings, checks that they fit together, then returns either the
	 * whole filtered table or a single named value. A disconnected session is only logged, not
	 * rejected, so the query still runs on the session's current intervalStats.
	 */
	private void queryMeasurements(Interp interp_, TestSession session, TclObject[] argv_) throws TclException
    {
		if (!session.connected)
		{
			ActionLog.log("Warning, invalid TEST_SESSION_HANDLE, the client is disconnected from the test session");
			TclUtil.Log(TclUtil.LOG_IMPORTANT, "Invalid TEST_SESSION_HANDLE, the client is disconnected from the test session");
		}
		IntervalStats stats = session.intervalStats;
		
		// listAll stays true until -name is given. perInterval is 0 for current values, or
		// IntervalStats.HISTORY after -lastInterval. A ts of -1 selects all entries, and a
		// subtotal_tab of -1 means no subtotal tab was named.
		boolean listAll = true;
		int perInterval = 0;
		
		boolean prevInterval = false;
		boolean raw = false;
		
	    boolean eachInstance = true;
	    String tab = null;
	    String sFilterValue = null;
	    int ts = -1;
	    int tc = -1;
	    int subtotal_tab = -1;
	    boolean intervalValues = false;
	    
	    // Each key is lower-cased, so the exact-case equals checks below only match lower-case
	    // literals. Flags without a value are tested first. The loop does not skip past a consumed
	    // value, so each value is also examined as a key; a value not starting with "-" matches
	    // nothing.
	    for (int i = 2; i < argv_.length; i++)
	    {
	    	String key = argv_[i].toString().toLowerCase();
	    	if ("-perInterval".equalsIgnoreCase(key))
	    	{
	    		intervalValues = true;
	    	}
	    	else if ("-raw".equalsIgnoreCase(key))
	    	{
	    		raw = true;
	    	}
	    	else if ("-formatted".equals(key))
	    	{
	    		raw = false;
	    	}
	    	else if ("-lastinterval".equals(key))
	    	{
	    		perInterval = IntervalStats.HISTORY;
	    	}
	    	else if ("-checkLastIntervalIfNoValue".equalsIgnoreCase(key))
	    	{
	    		prevInterval = true;
	    	}
	    	else if (key.startsWith("-"))
	    	{
		    	// A key starting with "-" takes argv_[i + 1] as its value only when such an
		    	// element exists, so a trailing key is ignored. Unrecognised keys are ignored as
		    	// well.
		    	if ((i + 1) < argv_.length)
				{
					String value = argv_[i + 1].toString();
					if ("-type".equals(key))
			        {
						// Only the value Individual changes the mode, and it then requires both
						// -ts and -tc, which are checked after the loop.
						if ("Individual".equalsIgnoreCase(value))
			            	eachInstance = false;
			            
			        }
			        else if ("-name".equals(key))
			        {
			            sFilterValue = value;
			            listAll = false;
			        }
			        else if ("-tab".equals(key))
			        {
			        	tab = value;
			        }
			        else if ("-ts".equals(key))
			        {
			               // Integer.parseInt throws NumberFormatException for a non-numeric
			               // value, and that exception propagates out of this method.
			               ts = Integer.parseInt(value);
			        }
			        else if ("-tc".equals(key))
			        {
			        	tc = Integer.parseInt(value);
			        }
			        else if ("-subtotal_tab".equals(key))
			        {
			        	// The tab name is turned into its position in stats.getSubtotalTabNames,
			        	// and that position is the filter passed to the value lookups. For
			        	// example, with tabs [A, B, C] the value B gives subtotal_tab 1. An empty
			        	// value leaves -1, and an unknown name is an error.
			        	String subtotalTabName = value;
			        	if (value == null || subtotalTabName.length() <= 0)
			        		;// display everything
			        	else
			        	{
			        		//get index for tab
			        		String[] tabs = stats.getSubtotalTabNames();
			        		for (int tabNumber = 0; tabNumber < tabs.length; tabNumber++)
			        		{
			        			if (tabs[tabNumber].equals(subtotalTabName))
			        			{
			        				subtotal_tab = tabNumber;
			        				break;
			        			}
			        		}
			        		
			        		if (subtotal_tab == -1)
			        		{
			        			throw new TclException(interp_, "Subtotal tab '" + value + "' not found");
			        		}
			        	}
			        }
				}
	    	}
	    }
	    
	    // checkLastIntervalIfNoValue applies only to a single named value read from current data,
	    // which is why it is rejected without -name and together with -lastInterval.
	    if (listAll && prevInterval)
	    	throw new TclException(interp_, "checkLastIntervalIfNoValue only valid with -Name option");
	    
	    if (perInterval>0 && prevInterval)
	    	throw new TclException(interp_, "checkLastIntervalIfNoValue only valid without -lastInterval option");
	    	
	    
	    // Individual mode needs both a test server index and a test case index.
	    if ((eachInstance == false) && ((ts < 0) || (tc < 0)))
	    	throw new TclException(interp_, "ts and tc must be specified with Individual");
	    
	    if (listAll)
	    {
	        TclObject to = listMeasurements(stats, ts, tc, tab, raw, subtotal_tab, intervalValues, perInterval);
	        if (to != null)
	        {
	            interp_.setResult(to);
	            return;
	        }
	        else
	        {
	            throw new TclException(interp_, "Invalid Query request");
	        }
	    }
	    else
	    {
	        // Null means no entry with that name exists, which is an error. An empty string means
	        // the entry exists but yielded no value, and it is returned as the result.
	        String value = findMeasurementValue(stats, ts, tc, tab, sFilterValue, raw, subtotal_tab, intervalValues, perInterval, prevInterval);
	        if (value != null)
	        {
	            interp_.setResult(value);
	            return;
	        }
	        else
	        {
	            throw new TclException(interp_, "Measurement not found");
	        }
	    }
    }
	
	/**
	 * Converts each P2 parameter into a pair of its name and a key/value list describing it. Every
	 * list ends with a Class entry naming the parameter kind, and unknown kinds fall back to
	 * toString and the Java class name. Composite kinds (DMF, VSA, array) add one labelled sublist
	 * per element before the Class entry.
	 */
	private static void getParameters(Interp interp_, ScriptInfo si) throws TclException
	{
		TclUtil list = new TclUtil();
		
		Map<?, ?> params = si.getP2Parameters();
		
		for (Map.Entry<?, ?> entry : params.entrySet())
		{
			String name = (String)entry.getKey();
	        Object value = entry.getValue();
	        TclUtil list2 = new TclUtil();
	        
	        if (value == null)
	        {
	        	list2.add("Class", "Null");
	        }
	        else if (value instanceof String)
	        {
	        	list2.add("Value", (String)value);
	        	list2.add("Class", "Basic");
	        }
	        else if (value instanceof P_TestNode)
	        {
	        	P_TestNode tn = (P_TestNode)value;
	        	list2.add("Type", tn.type);
	        	list2.add("Phy", tn.nodeInterface);
	        	list2.add("Ip", tn.ip);
	        	list2.add("LinkMultiplier", tn.linkMultiplier);
	        	list2.add("NumLinksOrNodes", tn.numLinksOrNodes);
	        	list2.add("Mac", tn.mac);
	        	list2.add("NextHop", tn.nextHop);
	        	list2.add("VlanId", tn.vlanId);
	        	list2.add("VlanUserPriority", tn.userPriority);
	        	list2.add("NumVlan", tn.numVlan);
	        	list2.add("UniqueVlanAddr", tn.uniqueVlanAddr);
	        	list2.add("ForcedEthInterface", tn.forcedEthInterface);
	        	list2.add("Class", "TestNode");
	        }
	        else if (value instanceof P_LongHex)
	        {
	        	P_LongHex lh = (P_LongHex)value;
	        	list2.add("Value", lh.value);
	        	list2.add("Class", "LongHex");
	        }
	        else if (value instanceof P_DMF)
	        {
	        	P_DMF dmf = (P_DMF)value;
	        	// The list starts with one entry per main flow in dmf.list, labelled Mainflow(i)
	        	// and carrying that flow's library and name.
	        	for (int i = 0; i < dmf.list.length; i++)
	        	{
	        		TclUtil list3 = new TclUtil();
	        		list3.add(TclString.newInstance("Mainflow(" + i + ")"));
	        		list3.add(TclUtil.CreatePair("Library", dmf.list[i].library));
	        		list3.add(TclUtil.CreatePair("Name", dmf.list[i].name));
	        		list2.add(list3.getList());
	        	}

	        	// index numbers rows consecutively across all instance groups; for two groups of 2
	        	// and 3 rows, the Index values run from 0 to 4.
	        	int index = 0;
	        	for (int outerIndex = 0; outerIndex < dmf.aData.length; outerIndex++)
	        	{
		        	TclUtil list3 = new TclUtil();
	        		list3.add(TclString.newInstance("InstanceGroup(" + outerIndex + ")"));
	        		for (int i = 0; i < dmf.aData[outerIndex].rows.length; i++)
	        		{
	        			// Row 0 always uses the group's main flow. Row i uses subflows[i - 1] when
	        			// that many subflows exist and falls back to the main flow otherwise; for
	        			// example, 3 rows and 1 subflow give Mainflow, Subflow, Mainflow.
	        			String type = "Mainflow";
	        			P_DMF.Pair pair = dmf.aData[outerIndex].mainflow;
	        			if (i > 0 && dmf.aData[outerIndex].subflows.length >= i)
	        			{
	        				pair = dmf.aData[outerIndex].subflows[i -1];
	        				type = "Subflow";
	        			}
	        			
	        			TclUtil list4 = new TclUtil();
	        			P_DMF.Row row = dmf.aData[outerIndex].rows[i];
	        			list4.add(TclString.newInstance("Row(" + i + ")"));
	        			list4.add("ClientPort", row.clientPort);
	        			list4.add("Context", row.context);
	        			list4.add("DmfLibrary", pair.library);
	        			list4.add("DmfName", pair.name);
	        			list4.add("DmfType", type);
	        			list4.add("Index", index++);
	        			list4.add("Node", row.node);
	        			list4.add("OverridePort", row.overridePort);
	        			list4.add("PreferredTransport", row.transport);
	        			// Role codes within the bounds of ParameterScriptWriter.roleNames are
	        			// shown by name; any other code is shown as the raw number.
	        			if (row.role >= 0 && row.role < ParameterScriptWriter.roleNames.length)
	        				list4.add("Role", ParameterScriptWriter.roleNames[row.role]);
	        			else
	        				list4.add("Role", row.role);
	        			list4.add("RatingGroup", row.ratingGroup);
	        			list4.add("ServiceID", row.serviceId);
			        	
	        			list3.add(list4.getList());
	        		}
			        	
			        list2.add(list3.getList());
	        	}
	        	
	        	list2.add("Class", "Dmf");
	        }
	        else if (value instanceof P_SUT)
	        {
	        	P_SUT sutInfo = (P_SUT)value;
	        	list2.add("Name", sutInfo.name);
	        	list2.add("Class", "Sut");
	        }
	        else if (value instanceof P_WirelessNode)
	        {
	        	P_WirelessNode wn = (P_WirelessNode)value;
	        	list2.add("Name", wn.name);
	        	list2.add("Class", "WirelessNode");
	        }
	        else if (value instanceof P_VSA)
	        {
	        	P_VSA p_vsa = (P_VSA)value;
	        	// Each vendor attribute becomes an Item(i) sublist holding a single nested
	        	// key/value list of its fields.
	        	for (int i = 0; i < p_vsa.vsas.size(); i++)
	        	{
	        		VendorAttribute vsa = p_vsa.vsas.get(i);
	        		TclUtil list3 = new TclUtil();
	        		list3.add(TclString.newInstance("Item(" + i + ")"));
	        		
	        		TclUtil list4 = new TclUtil();
	        		list4.add("Type", vsa.getTypeName());
	        		list4.add("VendorId", vsa.vendorId);
	        		list4.add("Name", vsa.name);
	        		list4.add("Code", vsa.code);
	        		list4.add("Format", vsa.format);
	        		list4.add("AutoIncrement", vsa.autoIncrement);
	        		list4.add("MFlag", vsa.mFlag);
	        		list4.add("PFlag", vsa.pFlag);
	        		list4.add("HashType", vsa.hashType);
	        		list4.add("Value", vsa.value);
	        		list4.add("MsgBitField", vsa.getMsgBitField());
	        		
	        		list3.add(list4.getList());
	        		list2.add(list3.getList());
	        	}
	        	list2.add("Class", "Vsa");
	        }
	        else if (value instanceof P_Array)
	        {
	        	P_Array array = (P_Array)value;
	        	// Array items are rendered with toString, so each Value is plain text whatever the
	        	// element type.
	        	for (int i = 0; i < array.array.size(); i++)
	        	{
	        		TclUtil list3 = new TclUtil();
	        		Object obj = array.array.get(i);
	        		list3.add(TclString.newInstance("Item(" + i + ")"));
	        		list3.add(TclUtil.CreatePair("Value", obj.toString()));
	        		list2.add(list3.getList());
	        	}
	        	list2.add("Class", "Array");
	        }
	        else if (value instanceof P_TestDataFile)
	        {
	        	P_TestDataFile tdf = (P_TestDataFile)value;
	        	list2.add("Library", tdf.library);
	        	list2.add("Name", tdf.filename);
	        	list2.add("Class", "Tdf");
	        }
	        else
	        { // default
	        	list2.add("Value", value.toString());
	        	list2.add("Class", value.getClass().getName());
	        }
	        list.add(TclUtil.CreatePair(name, list2.getList()));
		}
			
		interp_.setResult(list.getList());
	}
	
	/**
	 * Produces the converted report form. The test case's launcher maps the P2 parameters to
	 * report entries, each key holding an ArrayList of NVPair objects that become name/value pairs
	 * under that key.
	 */
	private static void getReports2(Interp interp_, ScriptInfo si) throws TclException
	{
		LauncherInterface li = si.getLauncher();
		Map<?, ?> reportMap = li.getReports(si.getP2Parameters());
		TclUtil list = new TclUtil();
		Set<?> set = reportMap.entrySet();
		Iterator<?> i = set.iterator();
		while(i.hasNext())
		{
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) i.next();
			String sKey = (String) entry.getKey();
			TclUtil list2 = new TclUtil();
			ArrayList<?> array = (ArrayList<?>) entry.getValue();
			// could be 1 : N entries
			for (int x = 0; x < array.size(); x++)
			{
				NVPair pair = (NVPair)array.get(x);
				list2.add(pair.name, pair.value);
			}
			list.add(TclUtil.CreatePair(sKey, list2.getList()));
		}
		interp_.setResult(list.getList());
	}

	/**
	 * Renders the test case's parameters as script text through ParameterScriptWriter, passing
	 * "$p_" to write and a fresh empty map on each call. cmd in this class does not call it.
	 */
	public static String DumpParametersAsCreates(ScriptInfo si) throws TclException
	{
		StringBuilder sb = new StringBuilder();
		Map<?, ?> params = si.getP2Parameters();
		ParameterScriptWriter gen = new ParameterScriptWriter(params);
		gen.write("$p_", sb, new HashMap<Object, Object>());
		return sb.toString();
	}
	
	
	/**
	 * Returns the value of the first entry whose name equals key and whose tab matches, as raw or
	 * formatted text. It returns an empty string when such an entry exists but yields no value,
	 * and null when no entry matches.
	 */
	private static String findMeasurementValue(IntervalStats stats, int ts, int tc, String tab, String key, boolean raw, int filter, boolean intervalValues, int perInterval, boolean prevInterval)
    {
		Vector<StatEntry> table;
		// A negative ts takes every entry through getAllEntries; otherwise only the entries for
		// the given ts and tc are used.
		if (ts < 0)
			table = stats.getAllEntries(perInterval, intervalValues);
		else
			table = stats.getEntries(ts, tc, perInterval, intervalValues);
		
		// The name Interval is answered from stats.getInterval, not from the table, although the
		// table has already been fetched.
		if ("Interval".equals(key))
		{
			return String.valueOf(stats.getInterval());
		}
		
		// With -perInterval, the key gets a two-space "  (P-I)" suffix before names are compared;
		// for example, Foo is matched as "Foo  (P-I)".
		if (intervalValues)
			key += "  (P-I)";

		for (int i = 0; i < table.size(); i++)
		{
			StatEntry obj = table.get(i);
			String objKey = obj.getName();

			// An entry with an empty category matches regardless of tab, as does any entry when no
			// tab was given.
			if (key.equals(objKey) && (("".equals(obj.category)) || (tab == null) || (tab.equals(obj.tab))))
			{
				if (raw)
				{
					StatValue statValue = obj.getRawValue(filter);
					if (statValue != null)
						return statValue.toString();
				}
				else
				{
					String s = obj.getFormattedValue(filter);
					if (s != null)
						return s;
				}
				// value not found, optionally look at the recent intervals
				if (perInterval == 0 && prevInterval)
				{
					AppLog.getInstance().debug("Checking last interval");
					// Intervals are read from k = HISTORY down to 1. A value at HISTORY is
					// returned. A value found at a lower k is only logged and ends the search, so
					// the result is still the empty string. An exception from getIntervalValue
					// just moves on to the next k.
					for (int k=IntervalStats.HISTORY; k>0; k--)
					{
						try
						{
							StatValue statValue = obj.getIntervalValue(filter, k);
							if (statValue == null)
								continue;
							if (k != IntervalStats.HISTORY)
							{
								TclUtil.Log("Found value in cached interval: " + k);
								break;
							}
							TclUtil.Log("Found value in last interval");
							return statValue.toString();
						}
						catch (Exception e)
						{
							// ignored
						}
					}
				}
				
				AppLog.getInstance().info("Found nothing");
				return "";
			}
		}

		return null;
    }
	
	/**
	 * Builds a list of {tab name data} triples for every entry that yields a value under the
	 * subtotal filter and passes the tab test. Entries without a value are skipped rather than
	 * listed as empty. The raw and formatted branches differ only in how the data string is
	 * obtained.
	 */
	private static TclObject listMeasurements(IntervalStats stats, int ts, int tc, String tab, boolean raw, int filter, boolean intervalValues, int perInterval) throws TclException
    {
    	TclUtil list = new TclUtil();
    	Vector<StatEntry> table;
		if (ts < 0)
			table = stats.getAllEntries(perInterval, intervalValues);
		else
			table = stats.getEntries(ts, tc, perInterval, intervalValues);
        if (raw)
        {
        	for (int i = 0; i < table.size(); i++)
        	{
        		StatEntry obj = table.get(i);
        		StatValue statValue = obj.getRawValue(filter);
        		if (statValue != null)
        		{
        			// A null or empty category bypasses the tab filter, in the same way as the
        			// name lookup in findMeasurementValue.
        			if ((tab == null) || (obj.category == null) || (obj.category.length() == 0) || (obj.tab.equals(tab)))
        			{
        				TclUtil list2 = new TclUtil();
        				list2.add(TclString.newInstance(obj.tab)); // Tab
        				list2.add(TclString.newInstance(obj.getName())); // Name
        				list2.add(TclString.newInstance(statValue.toString())); // Data
        				list.add(list2.getList());
        			}
        		}
        	}
        }
        else
        {
        	for (int i = 0; i < table.size(); i++)
        	{
        		StatEntry obj = table.get(i);
        		String data = obj.getFormattedValue(filter);
        		if (data != null)
        		{
        			if ((tab == null) || (obj.category == null) || (obj.category.length() == 0) || (obj.tab.equals(tab)))
        			{
        				TclUtil list2 = new TclUtil();
        				list2.add(TclString.newInstance(obj.tab)); // Tab
        				list2.add(TclString.newInstance(obj.getName())); // Name
        				list2.add(TclString.newInstance(data)); // Data
        				list.add(list2.getList());
        			}
        		}
        	}
        }

        return list.getList();
    }
	
    /**
     * Wraps obj as a Java object handle for Tcl. A null obj becomes a TclException reading
     * "Invalid " followed by typeName, for example "Invalid Sut Name".
     */
    private static void setObjectResult(Interp interp_, Object obj, String typeName) throws TclException
    {
        if (obj != null)
            interp_.setResult(ReflectObject.newInstance(interp_, obj.getClass(), obj));
        else
        	throw new TclException(interp_, "Invalid " + typeName);
    }
    
    /**
     * Picks the usage text for the type at argv_[index], compared case-insensitively. A missing
     * index, or a type without its own entry here such as simnovatorinfo or vertexinfo, gets the
     * general USAGE.
     */
    public static void getHelp(Interp interp_, TclObject argv_[], int index) {
    	if(index < argv_.length) {
    		String cmd = argv_[index].toString().toLowerCase();
    		if(cmd.equals("measurements")) {
    			interp_.setResult(USAGE_MEAS);
    			return;
    		} else if(cmd.equals("parameters")) {
    			interp_.setResult(USAGE_PARAMS);
    			return;
    		} else if(cmd.equals("sutinfo")) {
    			interp_.setResult(USAGE_SUT);
    			return;
    		} else if(cmd.equals("libraryinfo")) {
    			interp_.setResult(USAGE_LIBRARY);
    			return;
    		} else if(cmd.equals("tsname")) {
    			interp_.setResult(USAGE_TS_NAME);
    			return;
    		} else if(cmd.equals("tsid")) {
    			interp_.setResult(USAGE_TS_ID);
    			return;
    		}
    	}
		interp_.setResult(USAGE);
    	return;
    }
}
