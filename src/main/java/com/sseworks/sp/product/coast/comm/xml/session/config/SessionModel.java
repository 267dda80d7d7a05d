package com.sseworks.sp.product.coast.comm.xml.session.config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import com.sseworks.sp.comm.xml.system.TsIdentity;
import com.sseworks.sp.comm.xml.system.XmlMessage;
import com.sseworks.sp.common.TclObjectAccess;
import com.sseworks.sp.product.coast.comm.criteria.Criterion;
import com.sseworks.sp.product.coast.comm.measurement.MeasurementId;
import com.sseworks.sp.product.coast.comm.xml.system.RepositoryItemInfo;
import com.sseworks.sp.product.coast.comm.xml.system.ScriptInfo;
import com.sseworks.sp.product.coast.comm.xml.system.TsPhyReservationInfo;

import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * A test session: its repository entry, TS groups of test cases, step sequence, criteria,
 * reservations, port captures, report and chart settings and run options, plus the run id of its
 * current run. It is stored on the server as its toXml form and read back with parse.
 */
public class SessionModel extends XmlMessage
{
	/** Reserve modes by index: 0 nothing, 1 ports, 2 ports and processes. */
	public static final String[] RESERVE_MODES = { "None", "Ports", "PortsAndProcesses" };

	/** Severity names of the failure trap; the index is the severity sent. */
	public static final String[] TRAP_SEVERITIES = { "Indeterminate", "Critical", "Major", "Minor", "Warning", "Cleared" };

	/** Which run verdicts raise a trap: the id is the bit set (1 passed, 2 failed, 4 NA). */
	public static final TsIdentity[] TRAP_TYPES = {
		new TsIdentity(0, "OFF/NONE"),
		new TsIdentity(7, "ALL Statuses"),
		new TsIdentity(2, "Failed Only"),
		new TsIdentity(3, "Passed or Failed"),
		new TsIdentity(6, "Failed or NA Only"),
		new TsIdentity(1, "Passed Only"),
		new TsIdentity(4, "NA Only"),
		new TsIdentity(5, "Passed or NA Only") };

	/** Number of chart measurement lists (Chart0..Chart4). */
	static final int CHARTS = 5;

	/** The Cs profile of a session: which impairment profile is applied to its control signalling. */
	public static class CsProfile extends XmlMessage
	{
		private String name = "";
		private String description = "";

		public CsProfile()
		{
		}
	}

	/** Where the run's results are posted over HTTP when it completes. */
	public static class HttpPost extends XmlMessage
	{
		private boolean enabled = false;
		private String url = "";
		private String username = "";
		private String password = "";

		public HttpPost()
		{
		}
	}

	/** A named arrangement of test cases a criterion is evaluated over. */
	public static class Topology
	{
		private String key = "";
		private List<String> testCases = new ArrayList<String>();

		private Topology()
		{
		}
	}

	/** The session's topologies by key. */
	public static class Topologies
	{
		private Map<String, Topology> byKey = new LinkedHashMap<String, Topology>();

		private Topologies()
		{
		}

		public Topology find(String key)
		{
			return key == null ? null : byKey.get(key);
		}
	}

	private RepositoryItemInfo repositoryInfo = new RepositoryItemInfo(0);
	private String notes = "";
	private Vector<TsGroup> tsGroups = new Vector<TsGroup>();
	private List<TestStep> steps = new ArrayList<TestStep>();
	private List<Criterion> criteria = new ArrayList<Criterion>();
	private Criterion.CriterionStatus criteriaStatus = Criterion.CriterionStatus.NA;
	private List<TsPhyReservationInfo> reservations = new ArrayList<TsPhyReservationInfo>();
	private List<PortCaptureConfig> portCaptureConfigs = new ArrayList<PortCaptureConfig>();
	private List<List<Integer>> tsProcessAssignments = new ArrayList<List<Integer>>();
	private ReportOptions reportOptions = new ReportOptions();
	private List<List<MeasurementId>> charts = new ArrayList<List<MeasurementId>>();
	private List<MeasurementId> favorites = new ArrayList<MeasurementId>();
	private List<MeasurementId> favorites2 = new ArrayList<MeasurementId>();
	private CsProfile csProfile = new CsProfile();
	private HttpPost httpPost = new HttpPost();
	private Topologies topologies = new Topologies();
	private String appliedTopology = "";
	/** The pass/fail verdict of the last run that ended; its name prefixes retrieved results. */
	private Criterion.CriterionStatus activeTestCase;
	private int runId;

	private int abortAfterSecs = 0;
	private int autoDeleteTimeoutMins = 0;
	private int duration = 0;
	private int iterations = 1;
	private String trapCategory = "";
	private int trapFailedSeverity = 2;
	private int trapTypeValue = 0;
	private boolean csImpairment = false;
	private String csImpairmentMode = "";
	private boolean continueWhenTsRecycles = false;
	private boolean autoStop = true;
	private boolean deletePcapsWhenNotFailed = false;
	private boolean doNotDeleteTempFiles = false;
	private boolean doNotOverrideAbortAfter = false;
	private boolean ethInitWarningsAsLogs = false;
	private boolean pcapAnalysis = false;
	private boolean preserveNumProcesses = false;
	private boolean remoteTestServers = false;
	private boolean reportHighlighting = false;
	private boolean reservePorts = false;
	private boolean reserveProcesses = false;
	private boolean separateChart3to5Tabs = false;
	private boolean stopTraceDbgOnFail = false;
	private boolean useGratuitousArp = false;
	private boolean useIpv6RouteSolicitation = false;
	private boolean useTsProcessIndexes = false;

	public SessionModel()
	{
		for (int i = 0; i < CHARTS; i++)
		{
			charts.add(new ArrayList<MeasurementId>());
		}
	}

	// ---------------------------------------------------------------- repository entry

	public RepositoryItemInfo getRepositoryInfo()
	{
		return repositoryInfo;
	}

	/** The session's name (the Test of a disconnected run). */
	@Override
	public String toString()
	{
		return repositoryInfo == null ? "" : repositoryInfo.getName();
	}

	/** Makes the repository entry (a test session item) when there is none. */
	public void createRepositoryInfo()
	{
		if (repositoryInfo == null)
		{
			repositoryInfo = new RepositoryItemInfo(0);
		}
	}

	// ---------------------------------------------------------------- children

	public Vector<TsGroup> getTsGroups()
	{
		return tsGroups;
	}

	/** Every test case of every group, in group order. */
	public List<ScriptInfo> getTestCases()
	{
		List<ScriptInfo> all = new ArrayList<ScriptInfo>();
		for (TsGroup g : tsGroups)
		{
			all.addAll(g.getTestCases());
		}
		return all;
	}

	public Criterion.CriterionStatus getActiveTestCase()
	{
		return activeTestCase;
	}

	public void setActiveTestCase(Criterion.CriterionStatus s)
	{
		activeTestCase = s;
	}

	public List<TestStep> getSteps()
	{
		return steps;
	}

	/** Index of the first step to run, or -1 when there are no steps or their order is invalid. */
	public int getFirstStep()
	{
		int[] order = getStepOrder();
		return order == null || order.length == 0 ? -1 : order[0];
	}

	/** Index of the last step to run, or -1 when there are no steps or their order is invalid. */
	public int getLastStep()
	{
		int[] order = getStepOrder();
		return order == null || order.length == 0 ? -1 : order[order.length - 1];
	}

	/** The step indexes in run order (the list order, loops not unrolled), or null if invalid. */
	public int[] getStepOrder()
	{
		try
		{
			new StepSequenceValidator(steps.toArray(new TestStep[0])).validate(this);
		}
		catch (StepSequenceValidator.StepValidationException e)
		{
			return null;
		}
		int[] order = new int[steps.size()];
		for (int i = 0; i < order.length; i++)
		{
			order[i] = i;
		}
		return order;
	}

	public List<Criterion> getCriteria()
	{
		return criteria;
	}

	public Criterion.CriterionStatus getCriteriaStatus()
	{
		return criteriaStatus;
	}

	public void setCriteriaStatus(Criterion.CriterionStatus s)
	{
		criteriaStatus = s;
	}

	public List<TsPhyReservationInfo> getReservations()
	{
		return reservations;
	}

	public List<PortCaptureConfig> getPortCaptureConfigs()
	{
		return portCaptureConfigs;
	}

	/** Per TS group, the process index of each of its test cases. */
	public List<List<Integer>> getTsProcessAssignments()
	{
		return tsProcessAssignments;
	}

	public ReportOptions getReportOptions()
	{
		return reportOptions;
	}

	/** The measurements shown on chart index (0..4). */
	public List<MeasurementId> getChart(int index)
	{
		while (charts.size() < CHARTS)
		{
			charts.add(new ArrayList<MeasurementId>());
		}
		return charts.get(index);
	}

	public List<MeasurementId> getFavorites()
	{
		return favorites;
	}

	public List<MeasurementId> getFavorites2()
	{
		return favorites2;
	}

	public CsProfile getCsProfile()
	{
		return csProfile;
	}

	public HttpPost getHttpPost()
	{
		return httpPost;
	}

	public Topologies getTopologies()
	{
		return topologies;
	}

	/** Makes topology (one of getTopologies()) the one criteria are evaluated over; null is ignored. */
	public void applyTopology(Object topology)
	{
		if (topology instanceof Topology)
		{
			appliedTopology = ((Topology) topology).key;
		}
	}

	// ---------------------------------------------------------------- run

	public int getRunId()
	{
		return runId;
	}

	public void setRunId(int runId)
	{
		this.runId = runId;
	}

	/**
	 * Forgets the last progress numbers and states received for the test cases of run runId, so
	 * that the first ones received after a reconnect count as changes.
	 */
	public void clearLastNum(int runId)
	{
		if (runId != this.runId)
		{
			return;
		}
		for (ScriptInfo si : getTestCases())
		{
			si.progress = 0;
			si.progressMessage = "";
			si.state = null;
		}
	}

	// ---------------------------------------------------------------- checks

	/** Checks the session-wide settings; null when they are usable, otherwise the first error. */
	public String validateCommon()
	{
		if (tsGroups.isEmpty())
		{
			return "No TsGroup defined";
		}
		if (steps.isEmpty())
		{
			return "No Step defined";
		}
		if (abortAfterSecs < 0 || abortAfterSecs > 9999999)
		{
			return "Invalid AbortAfterSecs, must be 0 to 9999999";
		}
		if (autoDeleteTimeoutMins < 0 || autoDeleteTimeoutMins > 2880)
		{
			return "Invalid AutoDeleteTimeoutMins, must be 0 to 2880";
		}
		if (duration < 0)
		{
			return "Invalid Duration";
		}
		if (iterations < 0)
		{
			return "Invalid Iterations";
		}
		if (trapTypeValue != getTrapType().getId())
		{
			return "Invalid TrapType";
		}
		if (trapFailedSeverity < 0 || trapFailedSeverity >= TRAP_SEVERITIES.length)
		{
			return "Invalid TrapFailedSeverity";
		}
		if (csImpairment && (csImpairmentMode == null || csImpairmentMode.trim().length() == 0))
		{
			return "CsImpairment requires a CsImpairmentMode";
		}
		if (reserveProcesses && !reservePorts)
		{
			return "Reserving processes requires reserving ports";
		}
		if (useTsProcessIndexes)
		{
			if (!reserveProcesses)
			{
				return "UseTsProcessIndexes requires Reserve PortsAndProcesses";
			}
			if (tsProcessAssignments.size() < tsGroups.size())
			{
				return "UseTsProcessIndexes requires TsProcessAssignments for every TsGroup, use GenerateProcessAssignments";
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- options

	public String getNotes()
	{
		return notes;
	}

	public void setNotes(String s)
	{
		notes = s;
	}

	public int getAbortAfterSecs()
	{
		return abortAfterSecs;
	}

	public void setAbortAfterSecs(int v)
	{
		abortAfterSecs = v;
	}

	public int getAutoDeleteTimeoutMins()
	{
		return autoDeleteTimeoutMins;
	}

	public void setAutoDeleteTimeoutMins(int v)
	{
		autoDeleteTimeoutMins = v;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int v)
	{
		duration = v;
	}

	public int getIterations()
	{
		return iterations;
	}

	public void setIterations(int v)
	{
		iterations = v;
	}

	public String getTrapCategory()
	{
		return trapCategory;
	}

	public void setTrapCategory(String v)
	{
		trapCategory = v;
	}

	public int getTrapFailedSeverity()
	{
		return trapFailedSeverity;
	}

	public void setTrapFailedSeverity(int v)
	{
		trapFailedSeverity = v;
	}

	public int getTrapTypeValue()
	{
		return trapTypeValue;
	}

	public void setTrapTypeValue(int v)
	{
		trapTypeValue = v;
	}

	/** The TRAP_TYPES entry of getTrapTypeValue(), OFF/NONE when the value is none of them. */
	public TsIdentity getTrapType()
	{
		for (TsIdentity t : TRAP_TYPES)
		{
			if (t.getId() == trapTypeValue)
			{
				return t;
			}
		}
		return TRAP_TYPES[0];
	}

	public String getCsImpairmentMode()
	{
		return csImpairmentMode;
	}

	public void setCsImpairmentMode(String v)
	{
		csImpairmentMode = v;
	}

	public boolean isContinueWhenTsRecycles()
	{
		return continueWhenTsRecycles;
	}

	public void setContinueWhenTsRecycles(boolean b)
	{
		continueWhenTsRecycles = b;
	}

	public boolean isAutoStop()
	{
		return autoStop;
	}

	public void setAutoStop(boolean b)
	{
		autoStop = b;
	}

	public boolean isCsImpairment()
	{
		return csImpairment;
	}

	public void setCsImpairment(boolean b)
	{
		csImpairment = b;
	}

	public boolean isDeletePcapsWhenNotFailed()
	{
		return deletePcapsWhenNotFailed;
	}

	public void setDeletePcapsWhenNotFailed(boolean b)
	{
		deletePcapsWhenNotFailed = b;
	}

	public boolean isDoNotDeleteTempFiles()
	{
		return doNotDeleteTempFiles;
	}

	public void setDoNotDeleteTempFiles(boolean b)
	{
		doNotDeleteTempFiles = b;
	}

	public boolean isDoNotOverrideAbortAfter()
	{
		return doNotOverrideAbortAfter;
	}

	public void setDoNotOverrideAbortAfter(boolean b)
	{
		doNotOverrideAbortAfter = b;
	}

	public boolean isEthInitWarningsAsLogs()
	{
		return ethInitWarningsAsLogs;
	}

	public void setEthInitWarningsAsLogs(boolean b)
	{
		ethInitWarningsAsLogs = b;
	}

	public boolean isPcapAnalysis()
	{
		return pcapAnalysis;
	}

	public void setPcapAnalysis(boolean b)
	{
		pcapAnalysis = b;
	}

	public boolean isPreserveNumProcesses()
	{
		return preserveNumProcesses;
	}

	public void setPreserveNumProcesses(boolean b)
	{
		preserveNumProcesses = b;
	}

	public boolean isRemoteTestServers()
	{
		return remoteTestServers;
	}

	public void setRemoteTestServers(boolean b)
	{
		remoteTestServers = b;
	}

	public boolean isReportHighlighting()
	{
		return reportHighlighting;
	}

	public void setReportHighlighting(boolean b)
	{
		reportHighlighting = b;
	}

	public boolean isReservePorts()
	{
		return reservePorts;
	}

	public void setReservePorts(boolean b)
	{
		reservePorts = b;
	}

	public boolean isReserveProcesses()
	{
		return reserveProcesses;
	}

	public void setReserveProcesses(boolean b)
	{
		reserveProcesses = b;
	}

	public boolean isSeparateChart3to5Tabs()
	{
		return separateChart3to5Tabs;
	}

	public void setSeparateChart3to5Tabs(boolean b)
	{
		separateChart3to5Tabs = b;
	}

	public boolean isStopTraceDbgOnFail()
	{
		return stopTraceDbgOnFail;
	}

	public void setStopTraceDbgOnFail(boolean b)
	{
		stopTraceDbgOnFail = b;
	}

	public boolean isUseGratuitousArp()
	{
		return useGratuitousArp;
	}

	public void setUseGratuitousArp(boolean b)
	{
		useGratuitousArp = b;
	}

	public boolean isUseIpv6RouteSolicitation()
	{
		return useIpv6RouteSolicitation;
	}

	public void setUseIpv6RouteSolicitation(boolean b)
	{
		useIpv6RouteSolicitation = b;
	}

	public boolean isUseTsProcessIndexes()
	{
		return useTsProcessIndexes;
	}

	public void setUseTsProcessIndexes(boolean b)
	{
		useTsProcessIndexes = b;
	}

	// ---------------------------------------------------------------- Tcl script

	/**
	 * A Tcl script that recreates this session with ls::create and ls::config: the session and its
	 * options, TS groups with their test cases (added from the Basic library, then configured),
	 * steps, criteria, reservations and report options.
	 */
	public String toTcl() throws TclException
	{
		StringBuilder sb = new StringBuilder();
		String ts = "$ts_";
		sb.append("set ts_ [ls::create TestSession");
		Option(sb, "Name", repositoryInfo.getName());
		Option(sb, "Library", repositoryInfo.getUid());
		Option(sb, "Description", repositoryInfo.getDescription());
		Option(sb, "Keywords", repositoryInfo.getKeywordsAsString());
		Option(sb, "notes", notes);
		Option(sb, "AbortAfterSecs", abortAfterSecs);
		Option(sb, "DoNotOverrideAbortAfter", doNotOverrideAbortAfter);
		Option(sb, "AbortWhenAnyTsRecycles", !continueWhenTsRecycles);
		Option(sb, "AutoDeleteTimeoutMins", autoDeleteTimeoutMins);
		Option(sb, "AutoStop", autoStop);
		Option(sb, "DoNotDeleteTempFiles", doNotDeleteTempFiles);
		Option(sb, "Duration", duration);
		Option(sb, "Iterations", iterations);
		Option(sb, "EthInitWarningsAsLogs", ethInitWarningsAsLogs);
		Option(sb, "RemoteTestServers", remoteTestServers);
		Option(sb, "Reserve", RESERVE_MODES[reserveProcesses ? 2 : reservePorts ? 1 : 0]);
		Option(sb, "PreserveNumProcesses", preserveNumProcesses);
		Option(sb, "UseTsProcessIndexes", useTsProcessIndexes);
		Option(sb, "SeparateChart3to5Tabs", separateChart3to5Tabs);
		Option(sb, "TrapType", getTrapType().getName());
		Option(sb, "TrapCategory", trapCategory);
		if (trapFailedSeverity >= 0 && trapFailedSeverity < TRAP_SEVERITIES.length)
		{
			Option(sb, "TrapFailedSeverity", TRAP_SEVERITIES[trapFailedSeverity]);
		}
		Option(sb, "UseGratuitousArp", useGratuitousArp);
		Option(sb, "UseIpv6RouteSolicitation", useIpv6RouteSolicitation);
		Option(sb, "ReportHighlighting", reportHighlighting);
		Option(sb, "DeletePcapsWhenNotFailed", deletePcapsWhenNotFailed);
		Option(sb, "StopTraceDbgOnFail", stopTraceDbgOnFail);
		Option(sb, "PcapAnalysis", pcapAnalysis);
		Option(sb, "CsImpairment", csImpairment);
		Option(sb, "CsImpairmentMode", csImpairmentMode);
		sb.append("]\n");

		for (int g = 0; g < tsGroups.size(); g++)
		{
			TsGroup group = tsGroups.get(g);
			sb.append("ls::create TsGroup -under ").append(ts);
			Fields(sb, group);
			sb.append("\n");
			for (int tc = 0; tc < group.getScripts().size(); tc++)
			{
				ScriptInfo si = group.getScripts().get(tc);
				sb.append(ts).append(" addTestCase ").append(g).append(" -3 ").append(Quote(si.getRootName())).append("\n");
				si.dumpTclConfig(ts + ".TsGroup(" + g + ").Scripts(" + tc + ")", sb, null);
			}
		}
		Children(sb, ts, "Step", steps);
		Children(sb, ts, "Criterion", criteria);
		Children(sb, ts, "Reservation", reservations);
		sb.append("ls::config ").append(ts).append(".ReportOptions");
		Fields(sb, reportOptions);
		sb.append("\n");
		return sb.toString();
	}

	private static void Children(StringBuilder sb, String parent, String type, List<?> children)
	{
		for (Object child : children)
		{
			sb.append("ls::create ").append(type).append(" -under ").append(parent);
			Fields(sb, child);
			sb.append("\n");
		}
	}

	/** Appends " -Field value" for every simple data field (and list of strings) of bean. */
	private static void Fields(StringBuilder sb, Object bean)
	{
		for (Field f : TclObjectAccess.DataFields(bean.getClass()))
		{
			boolean strings = List.class.isAssignableFrom(f.getType())
					&& f.getGenericType().getTypeName().endsWith("<java.lang.String>");
			if (!TclObjectAccess.IsSimple(f.getType()) && !strings)
			{
				continue;
			}
			try
			{
				Object v = f.get(bean);
				String n = f.getName();
				if (strings && v != null)
				{
					TclObject list = TclList.newInstance();
					for (Object o : (List<?>) v)
					{
						TclList.append(null, list, TclString.newInstance(String.valueOf(o)));
					}
					v = list.toString();
				}
				Option(sb, Character.toUpperCase(n.charAt(0)) + n.substring(1), v instanceof Enum ? ((Enum<?>) v).name() : v);
			}
			catch (TclException e)
			{
				// appending to a fresh list does not fail
			}
			catch (IllegalAccessException e)
			{
				// DataFields made it accessible
			}
		}
	}

	private static void Option(StringBuilder sb, String name, Object value)
	{
		sb.append(" -").append(name).append(" ").append(Quote(value == null ? "" : value.toString()));
	}

	/** value as one Tcl word. */
	private static String Quote(String value)
	{
		try
		{
			TclObject list = TclList.newInstance();
			TclList.append(null, list, TclString.newInstance(value));
			String s = list.toString();
			return s.length() == 0 ? "{}" : s;
		}
		catch (TclException e)
		{
			return "{" + value + "}";
		}
	}
}
