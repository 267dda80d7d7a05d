/*
 * Exposes one session model to Tcl scripts and tracks a run of it. Tcl reads, sets, creates and
 * deletes session attributes and child objects through the TclAccess methods, while run
 * notifications arrive through the listener methods and update testState, the log, criteria, port
 * capture state and result files. findErrors validates reservations, port captures, each test case
 * through its launcher, steps, report options, criteria and repository info, and collects messages
 * in errors and errorsByTestCase. It also copies the criteria and rebuilds the port capture
 * configs, which statusCriterion and statusPortCapture look up later. Tcl bodies registered under
 * a key are queued as Tcl events when the matching notification arrives, and disconnect, reset and
 * finalize push the session back to a COMPLETE state.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.client.gui.Features;
import com.sseworks.sp.comm.xml.system.NameValue;
import com.sseworks.sp.comm.xml.system.TsIdentity;
import com.sseworks.sp.common.AppLog;
import com.sseworks.sp.common.AttributeKey;
import com.sseworks.sp.common.MonitoredHashMap;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.JarLoader;
import com.sseworks.sp.product.coast.client.RepositoryClient;
import com.sseworks.sp.product.coast.client.TestCaseSystem;
import com.sseworks.sp.product.coast.client.SystemResources;
import com.sseworks.sp.product.coast.client.apps.runscr.RunscrNotificationInterface;
import com.sseworks.sp.product.coast.comm.criteria.Criterion;
import com.sseworks.sp.product.coast.comm.csv.CsvCriterion;
import com.sseworks.sp.product.coast.comm.stats.IntervalStats;
import com.sseworks.sp.product.coast.comm.measurement.MeasurementId;
import com.sseworks.sp.product.coast.comm.measurement.SessionListener;
import com.sseworks.sp.product.coast.comm.ueinfo.UeCriterion;
import com.sseworks.sp.product.coast.comm.xml.runscript.notification.CriteriaUpdate;
import com.sseworks.sp.product.coast.comm.xml.session.config.PortCaptureConfig;
import com.sseworks.sp.product.coast.comm.xml.session.config.PortValidationInfo;
import com.sseworks.sp.product.coast.comm.xml.session.config.ReportOptions;
import com.sseworks.sp.product.coast.comm.xml.runscript.notification.ReportUpdate;
import com.sseworks.sp.product.coast.comm.xml.session.config.SessionAction;
import com.sseworks.sp.product.coast.comm.xml.session.config.SessionModel;
import com.sseworks.sp.product.coast.comm.xml.session.config.StepSequenceValidator;
import com.sseworks.sp.product.coast.comm.xml.session.config.TestStep;
import com.sseworks.sp.product.coast.comm.xml.session.config.TsGroup;
import com.sseworks.sp.product.coast.comm.xml.session.config.TsGroupValidator;
import com.sseworks.sp.product.coast.comm.xml.ueinfo.QueryUpdate;
import com.sseworks.sp.product.coast.comm.xml.ueinfo.UeInfoUpdate;
import com.sseworks.sp.product.coast.comm.xml.system.RepositoryItemInfo;
import com.sseworks.sp.product.coast.comm.xml.system.RepositoryRequest;
import com.sseworks.sp.product.coast.comm.xml.system.RepositoryResponse;
import com.sseworks.sp.product.coast.comm.xml.system.ScriptInfo;
import com.sseworks.sp.product.coast.comm.xml.system.ScriptInfoParser;
import com.sseworks.sp.product.coast.comm.xml.system.TsInfo;
import com.sseworks.sp.product.coast.comm.xml.system.TsLicenseInfo;
import com.sseworks.sp.product.coast.comm.xml.system.TsPhyReservationInfo;
import com.sseworks.sp.product.coast.testcase.LauncherInterface;
import com.sseworks.sp.product.coast.testcase.TestCaseInterface;
import com.sseworks.sp.product.coast.testcase.ValidationPortInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.Vector;
import java.util.stream.Collectors;

import tcl.lang.TclException;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * One instance is the Tcl handle, the run notification target and the measurement listener for a
 * single SessionModel. It unregisters itself from TestSessionNotificationManager under runId when
 * a COMPLETE state arrives or when disconnect runs.
 */
public class TestSession implements TclAccess, RunscrNotificationInterface, SessionListener
{
    /**
     * Used by findErrors and addTestCase to look up TsInfo by TS id and name; a null result is
     * reported as "TS not found" for every test case of that group.
     */
    private TsApi tsApi = new TsApi();
    /**
     * The session configuration that every attribute getter and setter reads or writes; the
     * reference is fixed, but its lists are changed in place by create, deleteChild and the
     * validators.
     */
    final SessionModel model;

    /**
     * Receives one prefixed line per notification ("state:", "log:", "tc_state:" and so on); read
     * back through getUnViewedLogs and the "logs" attribute.
     */
    private Logger logger = new Logger();
    /**
     * Every access synchronizes on this list itself. Each action carries a run id, and entries
     * whose run id differs from runId are purged by isWaiting and takeContinueAction.
     */
    private List<SessionAction> pendingActions = new ArrayList<>();

    // filled from the model's criteria during validation
    final List<Criterion> criteria = new ArrayList<>();

    /**
     * Built once from the model; findErrors hands it the errors list, and a non-null result marks
     * the session invalid.
     */
    private CriteriaValidator criteriaValidator;

    // user facing
    String[][] errorsByTestCase;
    /**
     * Session-wide messages, cleared at the start of each findErrors and shown after the
     * per-test-case entries by the "errorsandwarnings" attribute.
     */
    List<String> errors = new ArrayList<String>();
    /**
     * Set by findErrors, its helpers and addTestCase; the "haserror" and "errorsandwarnings"
     * attributes and toInfoString report it.
     */
    boolean hasErrors = false;

    /**
     * Stays -1 until it is set from outside; pending actions are matched against it, and it is the
     * key used to unregister from the notification manager.
     */
    int runId = -1;

    List<MeasurementId> reportItems;
    /**
     * disconnect runs the disconnect action only while this is true and clears it afterwards, so a
     * second disconnect skips the action.
     */
    boolean connected = false;

    /**
     * Latest result file text from updateResultFilesList or a COMPLETE state; null after INIT or
     * STARTING, so the "resultfileslist" attribute checks for null.
     */
    String resultFiles = "";
    /**
     * Counts result file updates since the last INIT or STARTING state; reading the
     * "resultfilesupdated" attribute also resets it to 0.
     */
    private int resultFilesUpdateCount = 0;

    /**
     * The interval and measurement callbacks are queued only while this is non-null.
     */
    IntervalStats intervalStats;

    /**
     * Starts as "COMPLETE", so a new session counts as not running until a state notification
     * arrives.
     */
    String testState = "COMPLETE";

    /**
     * Maps a callback key to a Tcl body; the keys read here are "os", "testcomplete", "event",
     * "interval", "meas" and "ts<ts>::tc<tc>". Every access synchronizes on the map.
     */
    private final Map<String, String> callbacks = new HashMap<>();

    /**
     * Cache of port capture configs keyed by PortCaptureConfig.makeKey; it keeps entries across
     * refreshes, so settings for a port that drops out of the model return when the port is used
     * again.
     */
    private HashMap<String, PortCaptureConfig> portCaptures = new HashMap<>();
    /**
     * Most recent statusLog message; statusOverallState checks it for "(FAILED)," when the run
     * completes.
     */
    private String lastLog = "";

    /**
     * Package-private constructor; the session reads no server state here apart from the
     * reservation queries on the model.
     */
    TestSession(SessionModel sessionModel)
    {
        this.model = sessionModel;

        // The validator keeps the same model reference, so later edits to the model's criteria are
        // seen by findErrors.
        criteriaValidator = new CriteriaValidator(model);

        // query the reservations once for each TS group
        for (TsGroup group : model.getTsGroups())
        {
        	model.getReservations();
        }

        // createRepositoryInfo is called only when the model has no repository info. Many methods
        // below read getRepositoryInfo() without a null check, for example toInfoString,
        // findErrors and the name, library and description attributes.
        if (model.getRepositoryInfo() == null)
        {
        	model.createRepositoryInfo();
        }

        // init portCaptures
        for (PortCaptureConfig pcc : model.getPortCaptureConfigs())
        {
        	// Seeds the cache from the saved configs, so the first refreshPortCaptures can reuse
        	// them by key.
        	portCaptures.put(pcc.getKey(), pcc);
        }
    }

    public String getUnViewedLogs()
    {
        // Whether "unviewed" lines are marked as viewed here is up to Logger; the
        // "unviewedrunlogs" attribute calls this same method.
        return logger.getUnviewed();
    }

    /**
     * Any state other than "COMPLETE" or "COMPLETE_ERROR" counts as running, including "INIT",
     * "STARTING" and every "_Waiting" state.
     */
    final boolean isRunning()
    {
        boolean value = false;
        if (!"COMPLETE".equals(testState) && !"COMPLETE_ERROR".equals(testState))
        {
            value = true;
        }
        return value;
    }

    /**
     * True only while running, when a "Continue" action for the current runId is pending and the
     * state ends with "_Waiting". When not running it empties the pending list, and otherwise it
     * drops actions from other runs.
     */
    private boolean isWaiting()
    {
        synchronized (pendingActions)
        {
            if (!isRunning())
            {
                pendingActions.clear();
                return false;
            }
            List<SessionAction> toClear = new ArrayList<SessionAction>();
            for (int i=0; i<pendingActions.size(); i++)
            {
                // Returns as soon as a matching Continue is found, so actions from other runs that
                // come later in the list stay until the next call.
                if ("Continue".equals(pendingActions.get(i).getName()) && pendingActions.get(i).getRunId() == runId)
                {
                    return testState.endsWith("_Waiting");
                }
                else if (pendingActions.get(i).getRunId() != runId)
                {
                    toClear.add(pendingActions.get(i));
                }
            }
            // Reached only when no Continue for this run was found; removes the entries of other
            // runs collected above.
            pendingActions.removeAll(toClear);
            return false;
        }
    }

    /**
     * Removes and returns a "Continue" action for the current runId, or returns null when the
     * session is not running or none is pending. Actions from other runs are discarded on the way.
     */
    final SessionAction takeContinueAction()
    {
        if (!isRunning())
        {
            return null;
        }

        List<SessionAction> toClear = new ArrayList<SessionAction>();
        SessionAction saToReturn = null;
        synchronized (pendingActions)
        {
            for (int i=0; i<pendingActions.size(); i++)
            {
                if ("Continue".equals(pendingActions.get(i).getName()) && pendingActions.get(i).getRunId() == runId)
                {
                    // The match is taken out of the list directly, while entries from other runs
                    // are collected and removed after the loop.
                    saToReturn = pendingActions.remove(i);
                }
                else if (pendingActions.get(i).getRunId() != runId)
                {
                    toClear.add(pendingActions.get(i));
                }
            }
            // Removing after the scan keeps the loop from changing the list through two paths at
            // once.
            pendingActions.removeAll(toClear);
        }
        return saToReturn;
    }

    /**
     * Builds one process index per test case for each TS group and stores the lists in the model's
     * assignments, one list per group in group order. Stored indexes are kept position by
     * position, and positions beyond them get a cycling counter. It always returns true.
     */
    final boolean assignTsProcesses()
    {
        // The license limit bounds the cycling counter; it is not checked against the indexes that
        // are reused.
        int maxNumberOfProcesses = TsLicenseInfo.GetMaxTsProcessesSupported();
        for(int i = 0; i< model.getTsGroups().size(); i++)
        {
            TsGroup group = model.getTsGroups().get(i);
            List<Integer> assignments = null;
            // Stored assignments are reused when the outer list has a non-empty entry for this group.
            if (model.getTsProcessAssignments().size() > i &&
                model.getTsProcessAssignments().get(i).size() > 0)
            {
                // there are assignments, copy them.
                assignments = model.getTsProcessAssignments().get(i);
            }

            // Refreshes group.testCases before its size is read; the size of that list, not of the
            // scripts list, decides how many indexes are produced.
            group.updateTestCases();
            int size = group.testCases.size();
            ArrayList<Integer> assign = new ArrayList<Integer>();
            int testcaseIndex = 0;
            // The counter advances for every test case, even when a stored index is reused at that
            // position, so a new test case gets the value of its position in the cycle.
            for (int j=0; j<size; j++)
            {
                if (assignments != null && assignments.size() > j)
                {
                    assign.add(assignments.get(j));
                }
                else
                {
                    assign.add(testcaseIndex);
                }

                // The counter is checked before it is incremented, so the values run from 0 up to
                // the maximum inclusive. For example, with a maximum of 2 and five test cases the
                // result is 0, 1, 2, 0, 1.
                if (testcaseIndex++ >= maxNumberOfProcesses)
                {
                    // roll over to zero again
                    testcaseIndex = 0;
                }
            }

            // Each iteration either replaces entry i or appends it, so the outer list has at least
            // i entries when group i is reached and add puts this list at index i.
            if (model.getTsProcessAssignments().size() > i)
            {
                model.getTsProcessAssignments().set(i, assign);
            }
            else
            {
                model.getTsProcessAssignments().add(assign);
            }
        }
        return true;
    }

    /**
     * Rebuilds the model's port capture list from the ports the scripts currently use, reusing
     * cached configs by TS id and port, and attaches merged validation port info where the
     * launchers supply it. It returns false only when the collected TS and port lists differ in
     * length.
     */
    final boolean refreshPortCaptures()
    {
        // Saves the current configs into the cache before the model list is cleared, so edits made
        // since the last refresh are not lost.
        for (PortCaptureConfig pcc : model.getPortCaptureConfigs())
        {
            portCaptures.put(pcc.getKey(), pcc);
        }

        // From here the model list holds only ports found in the current scripts; ports no longer
        // used drop out of the model but stay in the cache.
        model.getPortCaptureConfigs().clear();

        ArrayList<TsIdentity> tsids = new ArrayList<TsIdentity>();
        ArrayList<List<String>> ethernetPorts = new ArrayList<List<String>>();
        ArrayList<List<String>> associatedWlans = new ArrayList<List<String>>();

        // The three lists are filled in parallel with one entry per TS group, in group order, so
        // index j is the same group in each of them.
        collectUsedEthernetPorts(tsids, ethernetPorts, associatedWlans);

        HashMap<Integer, List<ValidationPortInfo>> validationPortsByTs = new HashMap<>();
        // Validation ports are keyed by TS id, not by group index, so two groups on the same TS
        // share one list.
        collectValidationPorts(validationPortsByTs);

        if (tsids.size() != ethernetPorts.size())
        {
            // invalid argument lengths
            ActionLog.log("TS.refreshPortCaptureInterfacess, incomplete, invalid argument lengths");
            return false;
        }

        for (int j = 0; j < tsids.size(); j++)
        {
            for (String port: ethernetPorts.get(j))
            {
                // Ports whose names start with "lo" or "__" and empty names get no capture config.
                if (!port.startsWith("lo") && !port.startsWith("__") && port.length() != 0)
                {
                    // create a list of portCaptureConfigs for each port with valid information
                    PortCaptureConfig pcc = portCaptures.get(PortCaptureConfig.makeKey(tsids.get(j).getId(), port));
                    // A port with no cached config starts with a fresh config for that port name.
                    if (pcc == null)
                    {
                        pcc = new PortCaptureConfig(port);
                    }

                    // The identity fields are rewritten on each refresh, so a reused config
                    // follows its group's current position and the TS name.
                    pcc.tsGroupIndex = j;
                    pcc.tsId = tsids.get(j).getId();
                    pcc.tsName = tsids.get(j).getName();
                    pcc.port = port;
                    // Marked associated only when the port is in this group's associated WLAN
                    // list, which holds associated ports that no script uses directly.
                    pcc.associated = associatedWlans.get(j).contains(port);

                    // Added in group order and then in sorted port order, because the port lists
                    // come from TreeSets.
                    model.getPortCaptureConfigs().add(pcc);

                    int ts = pcc.tsId;
                    String ethPort = pcc.port;
                    // All validation entries for this TS and port are merged into the first one.
                    // The protocol lists of the others are appended to its list, which mutates the
                    // first entry held in validationPortsByTs. The result is empty when the TS has
                    // no validation ports at all.
                    final Optional<ValidationPortInfo> portValidationInfo = (validationPortsByTs.containsKey(ts) ? validationPortsByTs.get(ts).stream()
                        .filter(info -> ethPort.equals(info.ethPort.get()))
                        .<ValidationPortInfo>reduce((left, right) -> {
                            left.ieProtocols.get().addAll(right.ieProtocols.get());
                            return left;
                        }) : Optional.<ValidationPortInfo>ofNullable(null));
                    // Present only when at least one validation entry of this TS names this port.
                    if (portValidationInfo.isPresent())
                    {
                        final ValidationPortInfo portInfo = portValidationInfo.get();
                        if (Objects.isNull(pcc.validationInfo))
                        {
                            // A new port starts with every protocol of the merged IE list.
                            pcc.validationInfo = new PortValidationInfo();
                            pcc.validationInfo.protocols = new ArrayList<>(portInfo.ieProtocols.get());
                        }
                        else
                        {
                            final List<String> ieProtocols = portInfo.ieProtocols.get();
                            // An existing config keeps only the protocols the launchers still
                            // list. For example, a saved selection of A and B against a merged
                            // list of B and C leaves just B.
                            pcc.validationInfo.protocols = (ArrayList<String>) pcc.validationInfo.protocols.stream().filter(s -> ieProtocols.contains(s)).collect(Collectors.toList());
                        }
                        // The merged info object is shared with the validation map built for this
                        // call, not copied.
                        pcc.validationInfo.portInfo = portInfo;

                        // hasRequired is true when any protocol of the merged IE list is required.
                        final List<String> ieProtocols = portInfo.ieProtocols.get();
                        pcc.validationInfo.hasRequired = ieProtocols.stream().filter(PortValidationInfo::isRequired).findAny().isPresent();
                    }
                    else if (!Objects.isNull(pcc.validationInfo))
                    {
                        // A port that no longer has validation info loses its old protocol
                        // selection.
                        pcc.validationInfo = null;
                    }

                    // Stored again under its key so that statusPortCapture and the next refresh
                    // find the same object.
                    portCaptures.put(pcc.getKey(), pcc);
                }
            }
        }
        return true;
    }

    /**
     * For each script of each group it loads the launcher if needed and asks it for validation
     * ports, adding them to the list for that group's TS id. A failure in one script is logged and
     * the remaining scripts are still processed.
     */
    private void collectValidationPorts(final HashMap<Integer, List<ValidationPortInfo>> validationPortsByTs)
    {
        // make a list of validation ports per TS
        for (TsGroup group : model.getTsGroups())
        {
            final List<ScriptInfo> scripts = group.getScripts();
            final int ts = group.getTsId();

            for (ScriptInfo script : scripts)
            {
                final List<ValidationPortInfo> ports = new ArrayList<>();
                try
                {
                    // The loaded launcher is kept on the script, so findErrors and later refreshes
                    // reuse it.
                    if (script.getLauncher() == null)
                    {
                        LauncherInterface li = JarLoader.getInstance().loadLauncher(null, script);
                        if (li != null)
                        {
                            script.setLauncher(li);
                        }
                    }

                    final Map<String, String> p2Parameters = script.getP2Parameters();
                    // A non-null info string means the launcher gives no usable port list, and the
                    // returned ports are then ignored.
                    final String info = script.getLauncher().getValidatePortInfo(p2Parameters, ports);

                    // Scripts that report no ports add nothing, so a TS without validation ports
                    // has no key in the map.
                    if (Objects.isNull(info) && (ports.size() != 0))
                    {
                        // The first script's list becomes the map value itself, and later scripts
                        // on the same TS append to it.
                        if (validationPortsByTs.containsKey(ts))
                        {
                            final List<ValidationPortInfo> pList = validationPortsByTs.get(ts);
                            pList.addAll(ports);
                        }
                        else
                        {
                            validationPortsByTs.put(ts, ports);
                        }
                    }
                }
                catch (Throwable t)
                {
                    // Any Throwable, including a failed launcher load, goes to both logs, and that
                    // script contributes no validation ports.
                    ActionLog.log("TS.IEV Not Supported on: " + script.getName());
                    AppLog.getInstance().error("TS.IEV Not Support Error: " + AppLog.getStackTrace(t));
                }
            }
        }
    }

    /**
     * For each TS group it records the TS identity, the sorted union of every used Ethernet, WWAN
     * and WLAN port, and the associated WLAN ports that no script uses directly. Associated ports
     * are also added to the used set, so they receive capture configs too.
     */
    private void collectUsedEthernetPorts(ArrayList<TsIdentity> tsids, ArrayList<List<String>> ethernetPorts, ArrayList<List<String>> associatedWlans)
    {
        // make a list of all ethernets that are used.

        for (TsGroup group : model.getTsGroups())
        {
            // The name comes from SystemResources by TS id; it ends up in each capture config's
            // tsName.
            tsids.add(new TsIdentity(group.getTsId(), SystemResources.getInstance().getTestServerName(group.getTsId())));

            TreeSet<String> associated = new TreeSet<String>();
            TreeSet<String> usedPorts = new TreeSet<String>();

            for (ScriptInfo script : group.getScripts())
            {
                // The false arguments are passed on unchanged to the script's port queries.
                usedPorts.addAll(script.getUsedEths(false));
                usedPorts.addAll(script.getUsedWwans());
                usedPorts.addAll(script.getUsedWlans(false));

                // Associated WLANs are compared with the ports collected so far, so a port a later
                // script uses may already be in the set; the pass below removes those.
                String[] associatedAPs = script.getAssociatedWlans();
                for (int i=0; i<associatedAPs.length; i++)
                {
                    if (!usedPorts.contains(associatedAPs[i]))
                    {
                        associated.add(associatedAPs[i]);
                    }
                }
            }

            // remove anything that is used until now.
            for (Iterator<String> iterator = associated.iterator(); iterator.hasNext(); )
            {
                // Example: one script uses eth0 and wlan0 and lists wlan0 and wlan1 as associated,
                // which leaves wlan1 here. The result is used ports eth0, wlan0 and wlan1, with
                // only wlan1 in the associated list.
                String port = iterator.next();
                if (usedPorts.contains(port))
                {
                    iterator.remove();
                }
                else
                {
                    usedPorts.add(port);
                }
            }

            // Copied into new lists, so the sets themselves are not shared beyond this method.
            associatedWlans.add(new ArrayList<String>(associated));
            ethernetPorts.add(new ArrayList<String>(usedPorts));
        }
    }

    /**
     * Runs every validation pass and returns hasErrors, refilling errors and errorsByTestCase from
     * scratch. It also copies the model's criteria into criteria and rebuilds the port capture
     * configs, so criterion and capture notifications match this state only after it has run.
     */
    final boolean findErrors()
    {
        // All three result holders are reset first, so messages from an earlier call never leak
        // into this one.
        hasErrors = false;
        this.errors.clear();
        errorsByTestCase = new String[model.getTsGroups().size()][];

        int i=0;
        // Reservation messages use the reservation's position in the model list, starting at 0.
        for (TsPhyReservationInfo ri : model.getReservations())
        {
            String error = ri.validate();
            if (error != null)
            {
                hasErrors = true;
                this.errors.add("\nPortReservation Overrides: Reservation("+ i+ "), " + error);
            }
            i++;
        }

        i=0;
        // This first pass checks the configs as they are before refreshPortCaptures rebuilds them
        // further down.
        for (PortCaptureConfig pcc : model.getPortCaptureConfigs())
        {
            String pccError = pcc.validate(true);

            if (pccError != null)
            {
                hasErrors = true;
                this.errors.add("\nPortCaptureConfig("+ i + "), " + pccError);
            }
            i++;
        }

        JarLoader jarLoader = JarLoader.getInstance();

        for (int ts=0; ts<model.getTsGroups().size(); ts++)
        {
            // The group's script list is validated as a whole first, and each script is then
            // validated on its own.
            String error = TsGroupValidator.validate(model.getTsGroups().get(ts).scripts);
            if (error != null)
            {
                hasErrors = true;
                this.errors.add("\nTsGroup("+ts+"):" + error);
            }

            TsGroup group = model.getTsGroups().get(ts);
            // One row per group, sized to the group's current script count; an entry stays null if
            // validating that script throws.
            errorsByTestCase[ts] = new String[group.getScripts().size()];

            String tsName = SystemResources.getInstance().getTestServerName(group.getTsId());
            // A single TS lookup serves every script of the group.
            final TsInfo tsInfo = tsApi.getTsInfo(new TsIdentity(group.getTsId(), tsName));

            for (int tc=0; tc<group.getScripts().size(); tc++)
            {
                ScriptInfo script = group.getScripts().get(tc);

                try
                {
                    if (script.getLauncher() == null)
                    {
                        // set the loader now if it is not set
                        LauncherInterface li = jarLoader.loadLauncher(null, script);
                        script.setLauncher(li);
                    }
                }
                catch (Throwable e)
                {
                    // A failed jar load adds a message but does not set hasErrors itself; the null
                    // launcher check just below then marks that test case invalid.
                    errors.add("Unable to load test case jar: " + script.getType());
                }

                try
                {
                    LauncherInterface launcher = script.getLauncher();

                    // A missing launcher and a missing TS are both stored as the test case's
                    // message, and the test case is not created.
                    if (launcher == null)
                    {
                        hasErrors = true;
                        errorsByTestCase[ts][tc] = "\nUnable to use test case '" + script.getType() + "', jar not loaded";
                    }
                    else if (tsInfo == null)
                    {
                        hasErrors = true;
                        errorsByTestCase[ts][tc] = "\nUnable to use test case '" + script.getType() + "', TS not found";
                    }
                    else
                    {
                        TsPhyReservationInfo reservation = null;
                        // Without port reservation the test case gets a null reservation. With
                        // reservations present it gets an empty one, replaced by the first
                        // reservation whose TS id or TS name matches this group's TS.
                        if (model.isReservePorts())
                        {
                            if (model.getReservations().size() > 0)
                            {
                                reservation = new TsPhyReservationInfo();
                                for (TsPhyReservationInfo spri : model.getReservations())
                                {
                                    if (spri.getTsId() == tsInfo.getId() || spri.getTsName().equals(tsInfo.getName()))
                                    {
                                        reservation = spri;
                                        break;
                                    }
                                }
                            }
                        }

                        // The test case instance is created only for validation; it is not kept
                        // after this iteration.
                        TestCaseInterface tcInterface = launcher.create(new TestCaseSystem(tsInfo, reservation));
                        StringBuffer sb = new StringBuffer();
                        // Validation runs on a monitored copy built from the script's parameters,
                        // with monitoring switched on before Validate sees it.
                        MonitoredHashMap mhm = new MonitoredHashMap(script.getP2Parameters());
                        mhm.setMonitoring(true);

                        // Validate UE Info Parameters List
                        try
                        {
                            // The launcher's message is used only when the UE info config has no
                            // maximum above zero; otherwise the config's own validate result
                            // replaces it.
                            String ueMsg = launcher.getUeInfoItemsInfo(script.getP2Parameters(), script.getUeInfoItemsConfig());
                            if (script.getUeInfoItemsConfig().maxUes > 0)
                            {
                                ueMsg = script.getUeInfoItemsConfig().validate();
                            }
                            if (ueMsg != null)
                            {
                                hasErrors = true;
                                sb.append("\nTest case '" + script.getName() + "' ts" + ts + "tc" + tc + " has errors with UE Info Monitoring/Reporting Configuration:" + ueMsg);
                            }
                        }
                        catch(Throwable e)
                        {
                            // do nothing
                        }

                        // The tsInfo null case was already handled above, so the result here comes
                        // from Validate. A true result is recorded as the test case needing user
                        // intervention and marks the session invalid, while a false result only
                        // passes the buffer to removeExtras.
                        boolean passed = ((tsInfo == null || tcInterface.Validate(mhm, sb)));
                        if (!passed)
                        {
                            if (tsInfo != null)
                            {
                                mhm.removeExtras(sb);
                            }
                        }
                        else
                        {
                            mhm.removeExtras(sb);
                            hasErrors = true;
                            sb.append("\nTest case '" + script.getName() + "' ts" + ts + "tc" + tc + " requires user intervention");
                        }
                        // Every successfully created test case gets an entry, even an empty string
                        // when there is nothing to report.
                        errorsByTestCase[ts][tc] = sb.toString();

                        if (sb.length() > 0)
                        {
                            // Only non-empty results are written to the action log.
                            ActionLog.log("TS." + "ts" + ts + "::tc" + tc + "::" + "errorsAndWarnings" + "\n" + sb.toString());
                        }
                    }
                }
                catch (Throwable e)
                {
                    // A Throwable in one test case is logged to three logs and does not stop the
                    // other test cases; that test case's entry stays null and hasErrors is not set
                    // here.
                    ActionLog.log("TS." + "Exception/error validating: " + "ts" + ts + ":" + "tc" + tc + ":" + script.toString());
                    TclUtil.Log(TclUtil.LOG_FATAL, "Exception/error validating: " + "ts" + ts + ":" + "tc" + tc + ":" + script.toString());

                    ActionLog.log(AppLog.getStackTrace(e));
                    TclUtil.Log(TclUtil.LOG_FATAL, AppLog.getStackTrace(e));
                    AppLog.getInstance().error(AppLog.getStackTrace(e));
                }
            }//For tc
        }//For ts

        try
        {
            // Each later pass has its own try, so an exception in one still lets the following
            // passes run; the exception text goes to errors and marks the session invalid.
            validateSteps();
        }
        catch (Throwable th)
        {
            th.printStackTrace();
            this.errors.add("Steps : Invalid Exception" + th);
            hasErrors = true;
        }

        try
        {
            validateReportOptions();
        }
        catch (Throwable th)
        {
            th.printStackTrace();
            this.errors.add("ReportOptions : Invalid Exception" + th);
            hasErrors = true;
        }

        try
        {
            // The validator may add its own messages to errors; only a non-null return sets
            // hasErrors here.
            if (null != criteriaValidator.validate(this.errors))
            {
                hasErrors = true;
            }
        }
        catch (Throwable th)
        {
            th.printStackTrace();
            this.errors.add("ReportOptions : Invalid Exception" + th);
            hasErrors = true;
        }

        try
        {
            String error = model.getRepositoryInfo().validate();
            if (error != null)
            {
                errors.add(error);
                // a missing name alone does not mark the session invalid
                if (!"No name entered".equals(error))
                {
                    hasErrors = true;
                }
            }
        }
        catch (Throwable th)
        {
            th.printStackTrace();
            this.errors.add("Common : Invalid Exception" + th);
            hasErrors = true;
        }

        // Refreshes the copy that statusCriterion indexes into; criteria added after this call
        // receive no status updates until findErrors runs again.
        criteria.clear();
        criteria.addAll(model.getCriteria());

        // The rebuild happens after the earlier config check, so the configs checked below may
        // include new ports.
        refreshPortCaptures();

        i=0;
        // Second pass over the rebuilt list; its messages use a different format from the first
        // pass, so the same config can be reported twice.
        for (PortCaptureConfig pcc : model.getPortCaptureConfigs())
        {
            String pccError = pcc.validate(true);

            if (pccError != null)
            {
                hasErrors = true;
                this.errors.add("PortCaptureConfig( "+ i + "): " + pccError);
            }
            i++;
        }

        // Only the messages in errors are logged here, not the per-test-case entries.
        if (this.errors.size() > 0)
        {
            ActionLog.log("TS." + "errors for " + model.getRepositoryInfo().getUid() + "/" + model.getRepositoryInfo().toString());
            for (String err: this.errors)
            {
                ActionLog.log("TS." + "error: " + err);
            }
        }

        // Checked last and added after the log above, so a common error does not appear in that
        // log.
        String commonError = model.validateCommon();
        if (commonError != null)
        {
            hasErrors = true;
            this.errors.add("Common : " + commonError);
        }

        return hasErrors;
    }

    /**
     * Checks the report options' TS and TC indexes, measurement number ranges, L47 subtotal and
     * licensing, adding one message per problem to errors and setting hasErrors.
     */
    private final void validateReportOptions()
    {
        ReportOptions ro = model.getReportOptions();

        // Valid TS indexes run from -3 up to the last group index.
        if (ro.tsIndex < -3 || ro.tsIndex >= model.getTsGroups().size())
        {
            errors.add("ReportOptions : Invalid Ts");
            hasErrors = true;
        }

        // For a real group the TC index must lie between 0 and the group's script count, with the
        // count itself still accepted.
        if (ro.tsIndex >= 0 && ro.tsIndex < model.getTsGroups().size())
        {
            if (ro.tcIndex < 0 || ro.tcIndex > model.getTsGroups().get(ro.tsIndex).getScripts().size())
            {
                errors.add("ReportOptions : Invalid Tc");
                hasErrors = true;
            }
        }
        else if (ro.tcIndex != ro.tsIndex)
        {
            // For a negative TS index the TC index must equal it; for example a TS index of -2
            // requires a TC index of -2.
            errors.add("ReportOptions : Invalid Tc");
            hasErrors = true;
        }

        // A start of -1 means no first range, and then the count must also be -1.
        if (ro.startMn == -1 && ro.numMs != -1)
        {
            errors.add("ReportOptions : Invalid NumMs or StartMn");
            hasErrors = true;
        }

        // Counts are limited to 0 through 2000000 whenever the matching start is 0 or more; the
        // second range uses the same limits and the same message.
        if (ro.startMn >= 0)
        {
            if (ro.numMs < 0 || ro.numMs > 2000000)
            {
                errors.add("ReportOptions : Invalid NumMs");
                hasErrors = true;
            }
        }

        if (ro.startMn2 >= 0)
        {
            if (ro.numMs2 < 0 || ro.numMs2 > 2000000)
            {
                errors.add("ReportOptions : Invalid NumMs");
                hasErrors = true;
            }
        }

        boolean found = false;

        // The subtotal must be one of ReportOptions.L47_SUBTOTALS, compared case-sensitively.
        for (String subtotal : ReportOptions.L47_SUBTOTALS)
        {
            if (subtotal.equals(ro.l47Subtotal))
            {
                found = true;
                break;
            }
        }

        if (!found)
        {
            errors.add("ReportOptions : Invalid L47Subtotal");
            hasErrors = true;
        }

        // Make sure export features are licensed
        if (!"SSE".equals(Features.getValue("feat_export")) &&
            !"ON".equals(Features.getValue("in_touch_report")))
        {
            // VisionWorks output is refused only when feat_export is not "SSE" and in_touch_report
            // is not "ON"; either feature value allows it.
            if (ro.visionWorksOutput)
            {
                errors.add("ReportOptions : Not licensed for VisionWorks Output");
                hasErrors = true;
            }
        }
    }

    /**
     * Checks each step's TS and TC indexes, its predecessor indexes, its delay and the loop
     * markers, then runs StepSequenceValidator over the whole list. The messages use each step's
     * position in the model list.
     */
    private final void validateSteps()
    {
        boolean loopOpen = false;
        boolean loopClosed = false;

        // Ensure valid indexes & delays
        for (int s=0; s<model.getSteps().size(); s++)
        {
            TestStep step = model.getSteps().get(s);
            int ts = step.getTsIndex();
            int tc = step.getTcIndex();
            int pts = step.getPredecessorTsIndex();
            int ptc = step.getPredecessorTcIndex();

            // TS indexes from -4 up to the last group index are accepted.
            if (ts >= model.getTsGroups().size() || ts < -4)
            {
                errors.add("Step " + s + ": Invalid TsIndex");
                hasErrors = true;
            }

            // For a real group only the upper bound of tc is checked here, so negative values such
            // as the loop markers still pass.
            if (ts >= 0)
            {
                if (ts < model.getTsGroups().size() && tc >= model.getTsGroups().get(ts).getScripts().size())
                {
                    errors.add("Step " + s + ": Invalid TcIndex");
                    hasErrors = true;
                }
            }
            else
            {
                // With a negative TS index the TC index must be between -4 and -1.
                if (tc >= 0 || tc < -4)
                {
                    errors.add("Step " + s + ": Invalid TcIndex");
                    hasErrors = true;
                }
            }

            if (tc == -2) // loop start
            {
                if (loopOpen)
                {
                    errors.add("Step " + s + " Cannot nest loops");
                    hasErrors = true;
                }
                else
                {
                    loopOpen = true;
                }
            }

            if (tc == -3) // loop end
            {
                if (loopClosed || !loopOpen)
                {
                    errors.add("Step " + s + " Cannot nest loops");
                    hasErrors = true;
                }
                else
                {
                    loopClosed = true;
                }
            }

            // A start followed by its end sets both flags, and the two blocks here clear them
            // again, so a later loop is checked on its own. For example, steps start, step, end,
            // start, end produce no loop errors.
            if (loopOpen && loopClosed) // Reset loopOpen, loopClosed
            {
                loopClosed = false;
            }

            if (tc == -3) // loop end
            {
                if (loopOpen)
                {
                    loopOpen = false;
                }
            }

            // Predecessor TS indexes have the same range as step TS indexes, from -4 up to the
            // last group index.
            if (pts >= model.getTsGroups().size() || pts < -4)
            {
                errors.add("Step " + s + ": Invalid PredecessorTsIndex");
                hasErrors = true;
            }

            if (pts >= 0)
            {
                // For a real predecessor group the TC index may be -1 or any index below that
                // group's script count.
                if ((pts < model.getTsGroups().size() && ptc >= model.getTsGroups().get(pts).getScripts().size()) || ptc < -1)
                {
                    errors.add("Step " + s + ": Invalid PredecessorTcIndex");
                    hasErrors = true;
                }
            }
            else
            {
                // A negative predecessor TS index requires a predecessor TC index between -4 and
                // -1.
                if (ptc >= 0 || ptc < -4)
                {
                    errors.add("Step " + s + ": Invalid PredecessorTcIndex");
                    hasErrors = true;
                }
            }

            if (step.getDelaySec() < 0)
            {
                errors.add("Step " + s + ": Invalid DelaySec");
                hasErrors = true;
            }

            // A loop end must have a delay of exactly 0, while a loop start uses its delay as the
            // repeat count and so needs at least 1.
            if (tc == -3 && step.getDelaySec() > 0) // loop end
            {
                errors.add("Step " + s + ": Invalid DelaySec, must be 0");
                hasErrors = true;
            }

            if (tc == -2 && step.getDelaySec() <= 0) // loop start
            {
                errors.add("Step " + s + ": Invalid DelaySec, Set the number of times to execute the looped steps in DelaySec");
                hasErrors = true;
            }
        }

        // Checked after all steps, so a loop start whose end never comes is reported once for the
        // whole list.
        if (loopOpen && !loopClosed)
        {
            errors.add("Steps: Loop Start with no matching Loop End");
            hasErrors = true;
        }
        else if (loopClosed)
        {
            errors.add("Steps: Loop End with no matching Loop Start");
            hasErrors = true;
        }

        try
        {
            // The sequence validator runs even when the checks above found errors; only its first
            // exception is reported, using the step index it carries.
            StepSequenceValidator ssv = new StepSequenceValidator(model.getSteps().toArray(new TestStep[0]));
            ssv.validate(model);
        }
        catch (StepSequenceValidator.StepValidationException e)
        {
            hasErrors = true;
            errors.add("Step " + e.getStepIndex() + ":" + e.getMessage());
        }
    }

    /**
     * Stores progress on the script at the given group and test case indexes; indexes out of range
     * are ignored without logging.
     */
    @Override
    public void statusTestCaseProgress(String message, int pct, int ts, int tc)
    {
        try
        {
            TsGroup group = model.getTsGroups().get(ts);
            ScriptInfo script = group.getScripts().get(tc);
            script.progress = pct;
            script.progressMessage = message;
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void statusTestCaseState(String state, int ts, int tc)
    {
        // Logged before the lookup, so a state for an unknown test case still appears in the log.
        logger.addLine("tc_state: " + "ts" + ts + "::tc" + tc + ":" + state);

        boolean changed = true;
        try
        {
            TsGroup group = model.getTsGroups().get(ts);
            ScriptInfo script = group.getScripts().get(tc);

            // Only a repeated identical state counts as unchanged. If the lookup throws, changed
            // stays true and the callback still fires.
            if (script.state != null && script.state.equals(state))
            {
                changed = false;
            }

            script.state = state;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        if (changed)
        {
            String body = null;
            synchronized (callbacks)
            {
                // The key is built from the indexes; for example group 1, test case 0 uses
                // "ts1::tc0".
                body = callbacks.get("ts"+ts+"::tc"+tc);
            }
            if (body != null)
            {
                // The body is queued with the group index, test case index and new state as string
                // arguments.
                TclUtil.QueueTclEvent(body, new Object[]{String.valueOf(ts), String.valueOf(tc), state});
            }
        }
    }

    @Override
    public void statusOverallProgress(String message, int pct)
    {
        // Progress goes only to the log; no callback is queued for it.
        logger.addLine("progress: " + pct + ":" + message);
    }

    @Override
    public void updateResultFilesList(String files)
    {
        // Each call counts as one update, even when the text is unchanged.
        this.resultFiles = files;
        resultFilesUpdateCount++;
    }

    /**
     * Applies a new overall state: a COMPLETE state ends the run, and INIT or STARTING resets the
     * result file tracking. It then updates testState and queues the "os" and, when the run is no
     * longer running, the "testcomplete" callbacks.
     */
    @Override
    public void statusOverallState(String state, String filesList)
    {
        logger.addLine("state: " + state + ":" + filesList);

        // Covers "COMPLETE", "COMPLETE_ERROR" and the forced completions from reset and
        // disconnect.
        if (state.startsWith("COMPLETE"))
        {
            synchronized (pendingActions)
            {
                pendingActions.clear();
            }
            this.resultFiles = filesList;
            resultFilesUpdateCount++;
            // Unregistered here, so no further notifications for this run reach this session.
            TestSessionNotificationManager.getInstance().unregisterNotificationListener(runId, this);

            // A failed marker in the last log line or in the file list forces the criteria status
            // to FAILED before the status is passed on to setActiveTestCase.
            if (lastLog.contains("(FAILED),") || filesList.contains(" (FAILED),"))
            {
                model.setCriteriaStatus(Criterion.CriterionStatus.FAILED);
            }
            model.setActiveTestCase(model.getCriteriaStatus());
        }
        else if ("INIT".equals(state) || "STARTING".equals(state))
        {
            // A new run starts with no pending actions and no result files.
            synchronized (pendingActions)
            {
                pendingActions.clear();
            }

            this.resultFiles = null;
            this.resultFilesUpdateCount = 0;
        }

        // Leaving a waiting state consumes the pending Continue. It has to run before testState
        // changes, because takeContinueAction returns null when isRunning sees a completed state.
        if (testState.endsWith("_Waiting") && !state.endsWith("_Waiting"))
        {
            takeContinueAction();
        }
        testState = state;

        String body = null;
        synchronized (callbacks)
        {
            // The "os" callback gets the new state and the file list for every state change,
            // including forced ones.
            body = callbacks.get("os");
        }
        if (body != null)
        {
            TclUtil.QueueTclEvent(body, new Object[]{state, filesList});
        }

        // Checked after testState is updated, so "testcomplete" fires for every COMPLETE or
        // COMPLETE_ERROR notification, including the ones from reset and disconnect.
        if (!isRunning())
        {
            //Fire TestRunCompleted callback if test is not running
            String bodyTestComplete = null;
            synchronized (callbacks)
            {
                bodyTestComplete = callbacks.get("testcomplete");
            }
            if (bodyTestComplete != null)
            {
                TclUtil.QueueTclEvent(bodyTestComplete, new Object[]{state});
            }
        }
    }

    @Override
    public void statusLog(String logMessage)
    {
        // Every log line is kept, and only the newest one is remembered for the failure check at
        // completion.
        logger.addLine("log: " + logMessage);

        //If failure reason is flagged in logs, then validate criterias with FAILED verdict directly.
        lastLog = logMessage;
    }

    @Override
    public void statusError(String error)
    {
        logger.addLine("error: " + error);
    }

    @Override
    public void statusWarning(String warning)
    {
        logger.addLine("warning: " + warning);
    }

    /**
     * idx refers to the criteria copy taken in findErrors; out-of-range indexes are only logged.
     * Enum.valueOf throws on an unknown status name. The model's overall status is combined
     * cumulatively, so once it is worse it does not improve here.
     */
    @Override
    public void statusCriterion(int idx, int count, String status)
    {
        // Logged even when idx is outside the copied criteria.
        logger.addLine("criteria[" + idx + "]:" + status + ":" + count);
        if (idx>=0 && idx<criteria.size())
        {
            Criterion.CriterionStatus currentStatus = Criterion.CriterionStatus.valueOf(status);

            criteria.get(idx).setStatus(currentStatus);
            criteria.get(idx).count = count;

            // Example: with a current overall status and a new criterion status, the model gets
            // whatever combine returns for the two, so a later better status does not undo an
            // earlier worse one.
            model.setCriteriaStatus(model.getCriteriaStatus().combine(criteria.get(idx).getStatus()));
        }
    }

    /**
     * Formats the events as a Tcl list of name and value pairs and queues the "event" callback
     * with the group index, test case index and that list.
     */
    @Override
    public void statusEvents(int ts, int tc, ArrayList<NameValue> events)
    {
        StringBuilder sb = new StringBuilder();

        sb.append("{");
        // Each name and value is escaped for Tcl; two events a=1 and b=2 become "{{a 1} {b 2}}".
        // An empty event list still queues the callback with "{}".
        for (int i=0; i<events.size(); i++)
        {
            NameValue nv = events.get(i);
            if (i == 0)
            {
                sb.append("{" + TclUtil.EscapeForTcl(nv.getName()) + " " + TclUtil.EscapeForTcl(nv.getValue()) + "}");
            }
            else
            {
                sb.append(" {" + TclUtil.EscapeForTcl(nv.getName()) + " " + TclUtil.EscapeForTcl(nv.getValue()) + "}");
            }
        }
        sb.append("}");

        String body = null;
        synchronized (callbacks)
        {
            body = callbacks.get("event");
        }
        if (body != null)
        {
            TclUtil.QueueTclEvent(body, new Object[]{String.valueOf(ts), String.valueOf(tc), sb.toString()});
        }
    }

    /**
     * Only a status with notActive set updates a config. Its key is built from the tsIndex as
     * received, and an unknown key is logged and ignored.
     */
    @Override
    public void statusPortCapture(int tsIndex, String port, boolean notActive, boolean imActive)
    {
        AppLog.getInstance().debug("TestSession: Received Port Status: " + tsIndex + ":" + port + "::" + notActive + ":" + imActive);

        if (notActive == true)
        {
            String key = PortCaptureConfig.makeKey(tsIndex, port);
            PortCaptureConfig pcc = portCaptures.get(key);

            AppLog.getInstance().debug("key: "+ key + ":" +  pcc + " list:" + portCaptures.size());

            if (pcc == null)
            {
                AppLog.getInstance().error("Port Not Found!");
                return;
            }

            // Only captureActive changes; the other fields of the config stay as the last refresh
            // left them.
            pcc.captureActive = imActive;
        }
        else
        {
            AppLog.getInstance().error("PCAP Status: Not ACTs or unexpected ACTs!");
        }
    }

    public void queryUpdate(QueryUpdate qu)
    {
    }

    public void ueInfoUpdate(UeInfoUpdate uep)
    {
        int ts = uep.getTsIndex();
        int tc = uep.getTcIndex();
    }

    public void ueInfoQuery(UeInfoUpdate uep)
    {
    }

    /**
     * Applies UE criteria results to the script at the given indexes: the first value is the
     * script's overall status, and the rest are assigned to its criteria in order.
     */
    public void ueInfoCriteria(CriteriaUpdate cu)
    {
        int ts = cu.getTsIndex();
        int tc = cu.getTcIndex();
        try
        {
            ScriptInfo si = model.getTsGroups().get(ts).getScripts().get(tc);
            List<NameValue> values = cu.getValues();
            // At least one value per criterion plus the overall one is needed; three criteria need
            // four values. Extra values are ignored.
            if (values.size() < si.getCriteria().size() + 1)
            {
                ActionLog.log("TS." + "ueInfoCriteria" + " " + "invalid criteria length for " + tc);
                return;
            }

            // The overall status is taken from the front, so the remaining values line up with the
            // criteria starting at index 0.
            si.pfStatus = UeCriterion.UeCriterionStatus.valueOf(values.remove(0).getValue());

            for (int i = 0, len = si.getCriteria().size(); i < len; i++)
            {
                NameValue nv = values.get(i);
                si.getCriteria().get(i).setStatus(UeCriterion.UeCriterionStatus.valueOf(nv.getValue()));
            }

        }
        catch (Throwable e)
        {
            // Bad indexes and unknown status names end the update here. Statuses already applied
            // before the failure stay in place.
            ActionLog.log("TS." + "ueInfoCriteria" + " " + "exception " + e);
        }
    }

    /**
     * Works the same way as ueInfoCriteria, but for the script's CSV criteria and its csvStatus.
     */
    public void csvCriteria(CriteriaUpdate cu)
    {
        int ts = cu.getTsIndex();
        int tc = cu.getTcIndex();
        try
        {
            ScriptInfo si = model.getTsGroups().get(ts).getScripts().get(tc);

            List<NameValue> values = cu.getValues();
            if (values.size() < si.getCsvCriteria().size() + 1)
            {
                ActionLog.log("TS." + "csvCriteria" + " " + "invalid criteria length for " + tc);
                return;
            }

            si.csvStatus = CsvCriterion.CsvCriterionStatus.valueOf(values.remove(0).getValue());

            for (int i = 0, len = si.getCsvCriteria().size(); i < len; i++)
            {
                NameValue nv = values.get(i);
                si.getCsvCriteria().get(i).setStatus(CsvCriterion.CsvCriterionStatus.valueOf(nv.getValue()));
            }

        }
        catch (Throwable e)
        {
            ActionLog.log("TS." + "csvCriteria" + " " + "exception " + e);
        }
    }

    @Override
    public void reportUpdate(ReportUpdate reportUpdate)
    {
        // The update is handed to ServerResponse unchanged; this session keeps nothing from it.
        ServerResponse.handleReportUpdate(reportUpdate);
    }

    @Override
    public void addNewAction(SessionAction action)
    {
        // Null actions are ignored. Other actions are kept whatever their run id, and only
        // isWaiting and takeContinueAction purge the ones from other runs.
        if (action != null)
        {
            logger.addLine("action: " + action.getName() + ":"  + action.getValue());
            synchronized (pendingActions)
            {
                pendingActions.add(action);
            }
        }
    }

    @Override
    public void clearLogQueue()
    {
    }

    @Override
    public void handleThrowable(Throwable throwable)
    {

    }

    /**
     * Forces the session to a completed state through the normal state path, so the "os" and
     * "testcomplete" callbacks fire and the result file text becomes "Reset".
     */
    final void reset()
    {
        // The COMPLETE path already empties the pending actions; the explicit clear below runs
        // after the callbacks have been queued.
        statusOverallState("COMPLETE", "Reset");
        synchronized (pendingActions)
        {
            pendingActions.clear();
        }
    }

    /**
     * A later registration under the same key replaces the earlier body; the key must match one of
     * the keys the notification methods look up.
     */
    public void registerCallback(String state, String body)
    {
        synchronized (callbacks)
        {
            callbacks.put(state, body);
        }
    }

    /**
     * Removing a key that was never registered has no effect.
     */
    public void deregisterCallback(String state)
    {
        synchronized (callbacks)
        {
            callbacks.remove(state);
        }
    }

    /**
     * Invoked by the garbage collector before the object is reclaimed; it disconnects if still
     * connected and then forces a completed state.
     */
    @Override
    public void finalize()
    {
        if (connected)
        {
            disconnect();
        }
        reset();
    }

    /**
     * Stops notifications for runId and, if connected, runs the disconnect action and clears
     * connected. A session that is still running is forced to "COMPLETE". It returns the action's
     * result, or true when it was not connected.
     */
    public boolean disconnect()
    {
        // Unregistered first, so no notification can change the state while the disconnect is in
        // progress.
        TestSessionNotificationManager.getInstance().unregisterNotificationListener(runId, this);

        if (connected)
        {
            DisconnectTestSessionAction action = new DisconnectTestSessionAction(this);
            boolean success = action.execute();

            connected = false;

            // The forced state runs the COMPLETE path, which also queues the state callbacks with
            // "Disconnected" as the file list.
            if (isRunning())
            {
                statusOverallState("COMPLETE", "Disconnected");
            }

            return success;
        }

        if (isRunning())
        {
            statusOverallState("COMPLETE", "Disconnected");
        }
        return true;
    }

    /**
     * Only rid -3 is accepted, and testCaseName is the item name. The repository request waits up
     * to 10000 ms. The script is validated, then appended to the group's scripts whatever the
     * result. errorsByTestCase for this group is resized to the script count before the append.
     */
    public ScriptInfo addTestCase(int tsIndex, int rid, String testCaseName) throws TclException
    {
        ScriptInfo si = null;

        // Index checks come first, so no request is sent for an invalid group.
        if (tsIndex < 0 || tsIndex >= model.getTsGroups().size())
        {
            throw TclUtil.GenericException("Invalid TS index");
        }
        if (rid != -3)
        {
            throw TclUtil.GenericException("Saved test cases not supported yet");
        }

        // get the test case info
        RepositoryRequest request = new RepositoryRequest();
        RepositoryResponse response = new RepositoryResponse();
        request.setItem(new RepositoryItemInfo(RepositoryClient.TYPE_TEST_CASE));
        request.getItem().setName(testCaseName);
        request.getItem().setUid(rid);
        // A null reply means the request was not answered; that case is logged with the
        // connection's last error and leaves si null.
        ServerResponse reply = ClientConnection.getInstance().sendRequest(0, 13, "PRODUCT", request.toXml(true), 10000L);
        if (reply == null)
        {
            ActionLog.log("TS." + "OpenTC" + " " + "failed" + " " + "to send request" + ":" + " " + ClientConnection.getInstance().getLastError());
            si = null;
        }
        else
        {
            boolean responseOk = true;
            // A usable reply needs status 200, a body that parses and the message "OK"; any other
            // case leaves si null.
            if (reply.getStatus() == 200)
            {
                boolean parsed = response.parse(reply.getBody());
                if (!parsed)
                {
                    ActionLog.log("TS." + "OpenTC" + " " + "failed" + " " + "to parse response" + ":" + " " + response.getParseError());
                    si = null;
                    responseOk = false;
                }
                else if (!reply.getMessage().equals("OK"))
                {
                    ActionLog.log("TS." + "OpenTC" + " " + "failed" + ":" + " " + reply.getMessage());
                    si = null;
                    responseOk = false;
                }
            }
            else
            {
                ActionLog.log("TS." + "OpenTC" + " " + "failed" + ":" + " " + reply.getMessage());
                responseOk = false;
            }

            if (responseOk)
            {
                si = (new ScriptInfoParser()).fromXml(response.getContent());
                if (si != null)
                {
                    // code 4: test case not available
                    if (si.getCode() == 4)
                    {
                        si = null;
                    }
                }
            }
        }

        // Every failure above ends in this single exception naming the test case.
        if (si == null)
        {
            throw TclUtil.GenericException("Test Case " + testCaseName + " is not available");
        }
        // The launcher is loaded before validation because create and Validate are called on it
        // below.
        si.setLauncher(JarLoader.getInstance().loadLauncher(null, si));

        // validate it
        TestSession session = this;
        int ts = tsIndex;
        TsGroup group = session.model.getTsGroups().get(ts);
        // When findErrors has not run, or the group count has changed, the array is rebuilt with
        // empty rows for every group.
        if (session.errorsByTestCase == null || session.errorsByTestCase.length != session.model.getTsGroups().size())
        {
            session.errorsByTestCase = new String[session.model.getTsGroups().size()][0];
        }
        session.errorsByTestCase[ts] = new String[group.getScripts().size()];

        String tsName = SystemResources.getInstance().getTestServerName(group.getTsId());

        final TsInfo tsInfo = session.tsApi.getTsInfo(new TsIdentity(group.getTsId(), tsName));
        TsPhyReservationInfo reservation = null;
        // A reservation is chosen only when ports are reserved and the TS is known. The
        // reservation at the group's own index is kept only if its TS id matches, the loop then
        // picks the first reservation with a matching TS id, and an empty reservation is the
        // fallback.
        if (session.model.isReservePorts() && tsInfo != null)
        {
            if (ts < session.model.getReservations().size())
            {
                reservation = session.model.getReservations().get(ts);
                if (reservation.getTsId() != tsInfo.getId())
                {
                    reservation = null;
                }
            }
            for (TsPhyReservationInfo spri : session.model.getReservations())
            {
                if (spri.getTsId() == tsInfo.getId())
                {
                    reservation = spri;
                    break;
                }
            }
            if (reservation == null)
            {
                reservation = new TsPhyReservationInfo();
            }
        }

        // Validation works on the script's own parameters here, not on a monitored copy as in
        // findErrors.
        TestCaseInterface tcInterface = si.getLauncher().create(new TestCaseSystem(tsInfo, reservation));
        StringBuffer sb = new StringBuffer();

        // A missing TS or a true Validate result marks the session invalid, but no message is
        // stored for this test case.
        if (tsInfo == null || tcInterface.Validate(si.getP2Parameters(), sb))
        {
            session.hasErrors = true;
        }

        // Appended whatever the validation found, so the group's script indexes grow by one.
        group.getScripts().add(si);

        return si;
    }

    /**
     * Collects every child object of the session under its indexed name, such as "Step0" or
     * "TsGroup1", into one Tcl list.
     */
    public TclObject getAllChildren() throws TclException
    {
        TclUtil tul = new TclUtil();

        // Exactly five charts, 0 to 4, are always listed, whatever the model holds.
        for (int i=0; i<5; i++)
        {
            tul.add("Chart"+i, new MeasurementListTclAccess("Chart"+i, model.getChart(i)));
        }
        for (int i=0; i<model.getCriteria().size(); i++)
        {
            tul.add("Criterion"+i, model.getCriteria().get(i));
        }
        tul.add("CsProfile", model.getCsProfile());
        tul.add("Favorites", new MeasurementListTclAccess("Favorites", model.getFavorites()));
        tul.add("Favorites2", new MeasurementListTclAccess("Favorites2", model.getFavorites2()));
        tul.add("HttpPost", model.getHttpPost());
        for (int i=0; i<model.getPortCaptureConfigs().size(); i++)
        {
            tul.add("PortCaptureConfig"+i, model.getPortCaptureConfigs().get(i));
        }
        tul.add("ReportOptions", model.getReportOptions());
        for (int i=0; i<model.getReservations().size(); i++)
        {
            tul.add("Reservation"+i, model.getReservations().get(i));
        }
        for (int i=0; i<model.getSteps().size(); i++)
        {
            tul.add("Step"+i, model.getSteps().get(i));
        }
        for (int i=0; i<model.getTsGroups().size(); i++)
        {
            tul.add("TsGroup"+i, model.getTsGroups().get(i));
        }
        // Each group's assignment list is wrapped in a new TsGroupAssignments on every call.
        for (int i=0; i<model.getTsProcessAssignments().size(); i++)
        {
            tul.add("TsProcessAssignments"+i, new TsGroupAssignments(model.getTsProcessAssignments().get(i)));
        }
        return tul.getList();
    }

    /**
     * Matches childName by prefix, so it expects the lower-case names that getAttribute produces.
     * index selects one child, and for charts and process assignments a negative index returns all
     * of them.
     */
    public TclObject getChild(String childName, int index) throws TclException
    {
        // Prefix matching accepts longer names too; for example "steps" also selects the steps.
        if (childName.startsWith("step"))
        {
            return TclUtil.GetChildren("Step", index, model.getSteps());
        }
        else if (childName.startsWith("criterion"))
        {
            return TclUtil.GetChildren("Criterion", index, model.getCriteria());
        }
        else if (childName.startsWith("reportoptions"))
        {
            return TclUtil.CreatePair("ReportOptions", model.getReportOptions());
        }
        else if (childName.startsWith("favorites") && !childName.startsWith("favorites2"))
        {
            // Checked before "favorites2", which is why this branch excludes that prefix.
            return TclUtil.CreatePair("Favorites", new MeasurementListTclAccess("Favorites", model.getFavorites()));
        }
        else if (childName.startsWith("favorites2"))
        {
            return TclUtil.CreatePair("Favorites2", new MeasurementListTclAccess("Favorites2", model.getFavorites2()));
        }
        else if (childName.startsWith("chart"))
        {
            // Index 0 and the values 1 to 4 both give one chart, and index 5 or more is an error.
            if (index < 0)
            {
                TclUtil tul = new TclUtil();
                for (int i=0; i<5; i++)
                {
                    tul.add("Chart"+i, new MeasurementListTclAccess("Chart"+i, model.getChart(i)));
                }
                return tul.getList();
            }
            else if (index < 5)
            {
                if (index <= 0)
                {
                    return TclUtil.CreatePair("Chart0", new MeasurementListTclAccess("Chart0", model.getChart(0)));
                }
                else
                {
                    return TclUtil.CreatePair("Chart"+index, new MeasurementListTclAccess("Chart"+index, model.getChart(index)));
                }
            }
            else
            {
                throw new TclException(null, "No Chart at index "+index);
            }
        }
        else if (childName.startsWith("tsprocessassignments"))
        {
            // Every entry in the list form is named "TsProcessAssignments" without an index.
            if (index < 0)
            {
                TclUtil tul = new TclUtil();
                for (List<Integer> groupAssignments: model.getTsProcessAssignments())
                {
                    tul.add("TsProcessAssignments", new TsGroupAssignments(groupAssignments));
                }
                return tul.getList();
            }
            else if (index < model.getTsProcessAssignments().size())
            {
                List<Integer> assignments = model.getTsProcessAssignments().get(index);
                return TclUtil.CreatePair("TsProcessAssignments", new TsGroupAssignments(assignments));
            }
            else
            {
                throw new TclException(null, "No TsProcessAssignments at index "+index);
            }
        }
        else if (childName.startsWith("reservation"))
        {
            return TclUtil.GetChildren("Reservation", index, model.getReservations());
        }
        else if (childName.startsWith("tsgroup"))
        {
            return TclUtil.GetChildren("TsGroup", index, model.getTsGroups());
        }
        else if (childName.startsWith("portcaptureconfig"))
        {
            return TclUtil.GetChildren("PortCaptureConfig", index, model.getPortCaptureConfigs());
        }
        else if (childName.startsWith("httppost"))
        {
            return TclUtil.CreatePair("HttpPost", model.getHttpPost());
        }
        else if (childName.startsWith("csprofile"))
        {
            return TclUtil.CreatePair("CsProfile", model.getCsProfile());
        }
        // Any other prefix is rejected with the TestSession name in the error.
        throw TclUtil.UnknownChild("TestSession", childName);
    }

    /**
     * Returns the session's attributes, mostly in alphabetical order. Several flags appear only
     * when set, and "children" is nested in the list with the full child list.
     */
    @Override
    public TclObject getAllAttributes() throws TclException
    {
        TclUtil tul = new TclUtil();

        // Alphabetical order
        tul.add("AbortAfterSecs", model.getAbortAfterSecs());
        // Listed only when the model continues on TS recycle, so the value written is then always
        // false.
        if (model.isContinueWhenTsRecycles())
        {
            tul.add("AbortWhenAnyTsRecycles", !model.isContinueWhenTsRecycles());
        }
        tul.add("AutoDeleteTimeoutMins", model.getAutoDeleteTimeoutMins());
        tul.add("AutoStop", model.isAutoStop());
        // Builds the whole child list on every call, so reading all attributes costs as much as
        // reading all children.
        tul.add(TclUtil.CreatePair("children", this.getAllChildren()));
        tul.add("CsImpairment", model.isCsImpairment());
        tul.add("CsImpairmentMode", model.getCsImpairmentMode());
        tul.add("DeletePcapsWhenNotFailed", model.isDeletePcapsWhenNotFailed());
        tul.add("Description", model.getRepositoryInfo().getDescription());
        tul.add("DoNotDeleteTempFiles", model.isDoNotDeleteTempFiles());
        if (model.isDoNotOverrideAbortAfter())
        {
            tul.add("DoNotOverrideAbortAfter", model.isDoNotOverrideAbortAfter());
        }
        tul.add("Duration", model.getDuration());
        if (model.isEthInitWarningsAsLogs())
        {
            tul.add("EthInitWarningsAsLogs", model.isEthInitWarningsAsLogs());
        }
        tul.add("Iterations", model.getIterations());

        tul.add("Keywords", model.getRepositoryInfo().getKeywordsAsString());
        tul.add("LastSavedDate", model.getRepositoryInfo().getSaveLevelAsDate().toString());
        tul.add("Library", model.getRepositoryInfo().getUid());
        tul.add("Name", model.getRepositoryInfo().getName());
        tul.add("PcapAnalysis", model.isPcapAnalysis());
        // Index 2 is chosen when processes are reserved, index 1 when only ports are reserved, and
        // index 0 otherwise.
        String reserveStr = SessionModel.RESERVE_MODES[0];
        if (model.isReserveProcesses())
        {
            reserveStr = SessionModel.RESERVE_MODES[2];
        }
        else if (model.isReservePorts())
        {
            reserveStr = SessionModel.RESERVE_MODES[1];
        }
        // Reference comparison works here because reserveStr was assigned this same array element
        // above.
        if (reserveStr == SessionModel.RESERVE_MODES[2])
        {
            tul.add("PreserveNumProcesses", model.isPreserveNumProcesses());
        }
        if (model.isRemoteTestServers())
        {
            tul.add("RemoteTestServers", model.isRemoteTestServers());
        }

        if (model.isReportHighlighting())
        {
            tul.add("ReportHighlighting", model.isReportHighlighting());
        }

        tul.add("Reserve", reserveStr);
        tul.add("RunId", model.getRunId());
        tul.add("SeparateChart3to5Tabs", model.isSeparateChart3to5Tabs());
        tul.add("StopTraceDbgOnFail", model.isStopTraceDbgOnFail());

        // The trap category and severity are shown only when the trap type value is above 0.
        if (model.getTrapTypeValue() > 0)
        {
            tul.add("TrapCategory", model.getTrapCategory());
            tul.add("TrapFailedSeverity", model.getTrapFailedSeverity());
        }
        tul.add("TrapType", model.getTrapType().getName());
        tul.add("UseGratuitousArp", model.isUseGratuitousArp());
        // Listed once if any group has at least one script, and not at all for a session without
        // scripts.
        for (TsGroup t : model.getTsGroups())
        {
            if (t.scripts.size() > 0)
            {
                tul.add("UseIpv6RouteSolicitation", model.isUseIpv6RouteSolicitation());
                break;
            }
        }
        if (reserveStr == SessionModel.RESERVE_MODES[2])
        {
            tul.add("UseTsProcessIndexes", model.isUseTsProcessIndexes());
        }
        return tul.getList();
    }

    /**
     * Looks up one attribute by its lower-cased name; "children" and "children-<name>" go to the
     * child lookups, and unknown names raise an unknown attribute error.
     */
    @Override
    public TclObject getAttribute(AttributeKey key) throws TclException
    {
        String attrName = key.name.toLowerCase();

        // ParseChild yields an empty name for plain "children", which returns every child.
        if (attrName.equals("children") || attrName.startsWith("children-"))
        {
        	String childName = TclUtil.ParseChild(attrName);
            if (childName.length() > 0)
            {
                return this.getChild(childName, key.index);
            }
            else
            {
                return this.getAllChildren();
            }
        }

        if (attrName.equals("duration"))
        {
            return TclUtil.CreatePair("Duration", String.valueOf(model.getDuration()));
        }
        else if (attrName.equals("iterations"))
        {
        	return TclUtil.CreatePair("Iterations", String.valueOf(model.getIterations()));
        }
        else if (attrName.equals("reserveports"))
        {
            TclUtil.Log(TclUtil.LOG_IMPORTANT, "ReservePorts deprecated, use -Reserve None|Ports|PortsAndProcesses");
        	// Deprecated form: it reports true only when ports and processes are both reserved.
        	return TclUtil.CreatePair("ReservePorts", String.valueOf(model.isReservePorts() && model.isReserveProcesses()));
        }
        else if (attrName.equals("reserve"))
        {
            String reserveStr = SessionModel.RESERVE_MODES[0];
            if (model.isReserveProcesses())
            {
                reserveStr = SessionModel.RESERVE_MODES[2];
            }
            else if (model.isReservePorts())
            {
                reserveStr = SessionModel.RESERVE_MODES[1];
            }
        	return TclUtil.CreatePair("Reserve", reserveStr);
        }
        else if (attrName.equals("preservenumprocesses"))
        {
        	return TclUtil.CreatePair("PreserveNumProcesses", model.isPreserveNumProcesses());
        }
        else if (attrName.equals("usetsprocessindexes"))
        {
        	return TclUtil.CreatePair("UseTsProcessIndexes", model.isUseTsProcessIndexes());
        }

        else if (attrName.equals("name"))
        {
        	return TclUtil.CreatePair("Name", model.getRepositoryInfo().getName());
        }
        else if (attrName.equals("library"))
        {
        	return TclUtil.CreatePair("Library", String.valueOf(model.getRepositoryInfo().getUid()));
        }
        else if (attrName.equals("notes"))
        {
        	// Notes are escaped for Tcl, unlike description and the other text attributes.
        	return TclUtil.CreatePair("notes", TclUtil.EscapeForTcl(model.getNotes()));
        }
        else if (attrName.equals("runid"))
        {
        	return TclUtil.CreatePair("RunId", String.valueOf(model.getRunId()));
        }
        else if (attrName.equals("description"))
        {
        	return TclUtil.CreatePair("Description", model.getRepositoryInfo().getDescription());
        }
        else if (attrName.equals("keywords"))
        {
        	return TclUtil.CreatePair("Keywords", model.getRepositoryInfo().getKeywordsAsString());
        }
        else if (attrName.equals("ethinitwarningsaslogs"))
        {
        	return TclUtil.CreatePair("EthInitWarningsAsLogs", model.isEthInitWarningsAsLogs());
        }
        else if (attrName.equals("remotetestservers"))
        {
        	return TclUtil.CreatePair("RemoteTestServers", model.isRemoteTestServers());
        }
        else if (attrName.equals("lastsaveddate"))
        {
        	return TclUtil.CreatePair("LastSavedDate", model.getRepositoryInfo().getSaveLevelAsDate().toString());
        }
        else if (attrName.equals("autostop"))
        {
        	return TclUtil.CreatePair("AutoStop", model.isAutoStop());
        }
        else if (attrName.equals("abortaftersecs"))
        {
        	return TclUtil.CreatePair("AbortAfterSecs", model.getAbortAfterSecs());
        }
        else if (attrName.equals("autodeletetimeoutmins"))
        {
        	return TclUtil.CreatePair("AutoDeleteTimeoutMins", model.getAutoDeleteTimeoutMins());
        }
        else if (attrName.equals("useipv6routesolicitation"))
        {
        	return TclUtil.CreatePair("UseIpv6RouteSolicitation", model.isUseIpv6RouteSolicitation());
        }
        else if (attrName.equals("usegratuitousarp"))
        {
        	return TclUtil.CreatePair("UseGratuitousArp", model.isUseGratuitousArp());
        }
        else if (attrName.equals("donotdeletetempfiles"))
        {
        	return TclUtil.CreatePair("DoNotDeleteTempFiles", model.isDoNotDeleteTempFiles());
        }
        else if (attrName.equals("donotoverrideabortafter"))
        {
        	return TclUtil.CreatePair("DoNotOverrideAbortAfter", model.isDoNotOverrideAbortAfter());
        }
        else if (attrName.equals("errorsandwarnings"))
        {
            TclUtil tu = new TclUtil();
            // "N/A" until findErrors has run at least once. The last entry is always the overall
            // valid or invalid marker.
            if (errorsByTestCase != null)
            {
                //go through errorsAndWarnings
                for (String[] e: errorsByTestCase)
                {
                    for (int j = 0; j < e.length; j++)
                    {
                        tu.add(TclString.newInstance(e[j]));
                    }
                }
                if (errors.size() > 0)
                {
                    tu.add(TclString.newInstance("-----------"));
                    for (String error: errors)
                    {
                        tu.add(TclString.newInstance(error));
                    }
                }
                if (!hasErrors)
                {
                    tu.add(TclString.newInstance("Valid-Ready-To-Run-Or-Save"));
                }
                else
                {
                    tu.add(TclString.newInstance("Invalid-Not-Ready-To-Run-Or-Save"));
                }
                return TclUtil.CreatePair("ErrorsAndWarnings", tu.getList());
            }
            else
            {
                return TclUtil.CreatePair("ErrorsAndWarnings", "N/A");
            }
        }
        else if (attrName.equals("unviewedrunlogs"))
        {
            // Shares the logger call with getUnViewedLogs, so both read the same unviewed lines.
            return TclUtil.CreatePair("UnViewedRunLogs", this.getUnViewedLogs());
        }
        else if (attrName.equals("teststeporstate"))
        {
            // "teststeporstate" and "teststateorstep" both return testState under the name
            // "TestStateOrStep".
            return TclUtil.CreatePair("TestStateOrStep", testState);
        }
        else if (attrName.equals("criteriastatus"))
        {
            return TclUtil.CreatePair("CriteriaStatus", model.getCriteriaStatus().toString());
        }
        else if (attrName.equals("teststateorstep"))
        {
            return TclUtil.CreatePair("TestStateOrStep", testState);
        }
        else if (attrName.equals("logs"))
        {
            return TclUtil.CreatePair("Logs", logger.getAll());
        }
        else if (attrName.equals("haserror"))
        {
            return TclUtil.CreatePair("HasError", hasErrors);
        }
        else if (attrName.equals("isrunning"))
        {
            return TclUtil.CreatePair("IsRunning", isRunning());
        }
        else if (attrName.equals("iswaiting"))
        {
            return TclUtil.CreatePair("IsWaiting", isWaiting());
        }
        else if (attrName.equals("resultfilesupdatecount"))
        {
            return TclUtil.CreatePair("ResultFilesUpdateCount", resultFilesUpdateCount);
        }
        else if (attrName.equals("resultfilesupdated"))
        {
            // Reading this attribute resets the counter, so a second read straight after a true
            // result gives false.
            if (resultFilesUpdateCount > 0)
            {
                resultFilesUpdateCount = 0;
                return TclUtil.CreatePair("ResultFilesUpdated", true);
            }
            return TclUtil.CreatePair("ResultFilesUpdated", false);
        }
        else if (attrName.equals("resultfileslist"))
        {
            // the file names follow the "Files:" label, one per line
            int startIndex = -1;
            // Text of 10 characters or fewer, and text where "iles:" is missing or at position 0,
            // gives an empty string.
            if (resultFiles != null && resultFiles.length() > 10)
            {
                startIndex = resultFiles.indexOf("iles:");
                if (startIndex > 0)
                {
                    TclUtil tu = new TclUtil();
                    // The list starts 6 characters after the match, which skips "iles:" and the
                    // next character. For "Files:\na.csv\nb.csv" the match is at 1, the text from
                    // index 7 is "a.csv\nb.csv" and the list holds a.csv and b.csv.
                    String[] lines = resultFiles.substring(startIndex+6).split("\n");

                    for (int i = 0; i < lines.length; i++)
                    {
                        tu.add(TclString.newInstance(lines[i]));
                    }
                    return TclUtil.CreatePair("ResultFilesList", tu.getList());
                }
            }
            return TclUtil.CreatePair("ResultFilesList", "");
        }
        else if (attrName.equals("abortwhenanytsrecycles"))
        {
            return TclUtil.CreatePair("AbortWhenAnyTsRecycles", !model.isContinueWhenTsRecycles());
        }
        else if (attrName.equals("trapcategory"))
        {
            return TclUtil.CreatePair("TrapCategory", model.getTrapCategory());
        }
        else if (attrName.equals("trapfailedseverity"))
        {
            return TclUtil.CreatePair("TrapFailedSeverity", model.getTrapFailedSeverity());
        }
        else if (attrName.equals("traptype"))
        {
            return TclUtil.CreatePair("TrapType", model.getTrapType().getName());
        }
        else if (attrName.equals("separatechart3to5tabs"))
        {
            return TclUtil.CreatePair("SeparateChart3to5Tabs", model.isSeparateChart3to5Tabs());
        }
        else if (attrName.equals("stoptracedbgonfail"))
        {
            return TclUtil.CreatePair("StopTraceDbgOnFail", model.isStopTraceDbgOnFail());
        }
        else if (attrName.equals("reporthighlighting"))
        {
            return TclUtil.CreatePair("ReportHighlighting", model.isReportHighlighting());
        }
        else if (attrName.equals("deletepcapswhennotfailed"))
        {
            return TclUtil.CreatePair("DeletePcapsWhenNotFailed", model.isDeletePcapsWhenNotFailed());
        }
        else if (attrName.equals("pcapanalysis"))
        {
            return TclUtil.CreatePair("PcapAnalysis", model.isPcapAnalysis());
        }
        else if (attrName.equals("csimpairment"))
        {
            return TclUtil.CreatePair("CsImpairment", model.isCsImpairment());
        }
        else if (attrName.equals("csimpairmentmode"))
        {
            return TclUtil.CreatePair("CsImpairmentMode", model.getCsImpairmentMode());
        }
        throw TclUtil.UnknownAttribute("TestSession", attrName);
    }

    /**
     * Resolves only the first name in the path to a child handle; negative indexes are treated as
     * 0.
     */
    @Override
    public TclAccess getChildHandle(List<AttributeKey> names) throws TclException
    {
        // Traces the full requested path, although only its first element is used below.
        TclUtil.DisplayTrace(names);

        AttributeKey ak = names.get(0);
        String name = ak.name.toLowerCase();
        int index = (ak.index > 0)?ak.index:0;

        if (name.equals("step"))
        {
            if (index < model.getSteps().size())
            {
                return model.getSteps().get(index);
            }
            else throw TclUtil.GenericException("No Step at index "+index);
        }
        else if (name.equals("criterion"))
        {
            if (index < model.getCriteria().size())
            {
                return model.getCriteria().get(index);
            }
            else throw TclUtil.GenericException("No Criterion at index "+index);
        }
        else if (name.equals("csprofile"))
        {
            return model.getCsProfile();
        }
        else if (name.equals("reportoptions"))
        {
            return model.getReportOptions();
        }
        else if (name.equals("reservation"))
        {
            if (index < model.getReservations().size())
            {
                return model.getReservations().get(index);
            }
            else throw TclUtil.GenericException("No reservation at index "+index);
        }
        else if (name.equals("tsgroup"))
        {
            if (index < model.getTsGroups().size())
            {
                return model.getTsGroups().get(index);
            }
            else throw TclUtil.GenericException("No TsGroup at index "+index);
        }
        else if (name.equals("tsprocessassignments"))
        {
            if (index < model.getTsProcessAssignments().size())
            {
            	List<Integer> assignments = model.getTsProcessAssignments().get(index);
            	return new TsGroupAssignments(assignments);
            }
            else throw new TclException(null, "No TsProcessAssignments at index "+index);
        }
        else if (name.equals("favorites"))
        {
            if (index <= 0)
            {
                return new MeasurementListTclAccess("Favorites", model.getFavorites());
            }
            else throw new TclException(null, "No Favorites at index "+index);
        }
        else if (name.equals("favorites2"))
        {
            if (index <= 0)
            {
                return new MeasurementListTclAccess("Favorites2", model.getFavorites2());
            }
            else throw new TclException(null, "No Favorites2 at index "+index);
        }
        else if (name.equals("chart"))
        {
            if (index <= 0)
            {
                return new MeasurementListTclAccess("Chart0", model.getChart(0));
            }
            else if (index < 5)
            {
                return new MeasurementListTclAccess("Chart"+index, model.getChart(index));
            }
            else throw new TclException(null, "No Chart at index "+index);
        }
        else if (name.equals("portcaptureconfig"))
        {
            // Index 0 returns the first config when there is one, and an empty list falls through
            // to the error below.
            if (index <= 0 && model.getPortCaptureConfigs().size() > 0)
            {
                return model.getPortCaptureConfigs().get(0);
            }
            if (index < model.getPortCaptureConfigs().size())
            {
                return model.getPortCaptureConfigs().get(index);
            }
            else throw new TclException(null, "No PortCaptureConfig at index "+index);
        }
        else if (name.equals("httppost"))
        {
            return model.getHttpPost();
        }
        throw TclUtil.UnknownChild("TestSession", name);
    }

    /**
     * Parses and stores one attribute into the model by its lower-cased name. Range and validity
     * checks throw a TclException, and a number that Integer.parseInt rejects is reported as not
     * an integer.
     */
    public void setAttribute(AttributeKey key, TclObject value) throws TclException
    {
        String attrName = key.name.toLowerCase();

        try
        {
            if (attrName.equals("abortaftersecs"))
            {
            	int abortAfterSecs = TclUtil.ParseInt(value);
                // Limited to 0 through 9999999 seconds before the model is changed.
                TclUtil.CheckRange("AbortAfterSecs", abortAfterSecs, 0L, 9999999L);
                model.setAbortAfterSecs(abortAfterSecs);
            }
            else if (attrName.equals("donotoverrideabortafter"))
            {
            	model.setDoNotOverrideAbortAfter(TclUtil.ParseBoolean(value));
            }
            else if (attrName.equals("abortwhenanytsrecycles"))
            {
                boolean b = TclUtil.ParseBoolean(value);
                // Stored inverted, since the model holds the opposite flag; getAttribute inverts
                // it again when reading.
                model.setContinueWhenTsRecycles(!b);
            }
            else if (attrName.equals("autodeletetimeoutmins"))
            {
            	int autoDeleteTimeoutMins = TclUtil.ParseInt(value);
                // Limited to 0 through 2880 minutes.
                TclUtil.CheckRange("AutoDeleteTimeoutMins", autoDeleteTimeoutMins, 0L, 2880L);
                model.setAutoDeleteTimeoutMins(autoDeleteTimeoutMins);
            }
            else if (attrName.equals("autostop"))
            {
            	model.setAutoStop(TclUtil.ParseBoolean(value));
            }
            else if (attrName.equals("notes"))
            {
                model.setNotes(value.toString());
            }

            else if (attrName.equals("description"))
            {
            	String description = value.toString();
            	String err = RepositoryItemInfo.IsValidDescription(description);

            	if (err != null)
            	{
            		throw TclUtil.GenericException(err);
            	}

            	model.getRepositoryInfo().setDescription(description);
            }
            else if (attrName.equals("donotdeletetempfiles"))
            {
            	model.setDoNotDeleteTempFiles(TclUtil.ParseBoolean(value));
            }
            else if (attrName.equals("duration"))
            {
            	// Duration, library and iterations use Integer.parseInt with no range check, so
            	// only non-integer text is rejected.
            	model.setDuration(Integer.parseInt(value.toString()));
            }
            else if (attrName.equals("ethinitwarningsaslogs"))
            {
            	model.setEthInitWarningsAsLogs(TclUtil.ParseBoolean(value));
            }
            else if (attrName.equals("library"))
            {
            	model.getRepositoryInfo().setUid(Integer.parseInt(value.toString()));
            }
            else if (attrName.equals("iterations"))
            {
            	model.setIterations(Integer.parseInt(value.toString()));
            }

            else if (attrName.equals("keywords"))
            {
            	// Text is split on single spaces and blank pieces are dropped; "  a  b " becomes
            	// the keywords a and b.
            	String[] words = value.toString().trim().split(" ");
            	Vector<String> newKeywords = new Vector<String>();

            	for (String word: words)
            	{
            		if (word.trim().length() > 0)
            		{
            			newKeywords.add(word.trim());
            		}
            	}
            	String err = RepositoryItemInfo.IsValidKeywords(newKeywords);
            	if (err != null)
            	{
            		throw TclUtil.GenericException(err);
            	}
            	model.getRepositoryInfo().setKeywords(newKeywords);
            }
            else if (attrName.equals("name"))
            {
            	String name = value.toString();

                // An empty name is stored without validation, and findErrors later reports "No
                // name entered" without marking the session invalid.
                if (name.length() > 0)
                {
            	    String err = RepositoryItemInfo.IsValidName(name);
                    if (err != null)
                    {
                        throw TclUtil.GenericException(err);
                    }
                }

            	model.getRepositoryInfo().setName(name);
            }
            else if (attrName.equals("preservenumprocesses"))
            {
                model.setPreserveNumProcesses(TclUtil.ParseBoolean(value));

            }
            else if (attrName.equals("remotetestservers"))
            {
            	model.setRemoteTestServers(TclUtil.ParseBoolean(value));
            }
            else if (attrName.equals("reserve"))
            {
                // The value must be one of SessionModel.RESERVE_MODES; index 1 reserves ports
                // only, index 2 reserves ports and processes, and index 0 reserves neither.
                int reserveInt = TclUtil.CheckRangeAsInt("Reserve",  value.toString(), SessionModel.RESERVE_MODES);

                if (reserveInt == 1)
                {
                    model.setReservePorts(true);
                    model.setReserveProcesses(false);
                }
                else if (reserveInt == 2)
                {
                    model.setReservePorts(true);
                    model.setReserveProcesses(true);
                }
                else
                {
                    model.setReservePorts(false);
                    model.setReserveProcesses(false);
                }
            }
            else if (attrName.equals("reserveports"))
            {
                TclUtil.Log(TclUtil.LOG_IMPORTANT, "ReservePorts deprecated, use -Reserve None|Ports|PortsAndProcesses");
            	model.setReservePorts(TclUtil.ParseBoolean(value));
            	// Deprecated form: one boolean sets both reservation flags to the same value.
            	model.setReserveProcesses(model.isReservePorts());
            }
            else if (attrName.equals("separatechart3to5tabs"))
            {
            	model.setSeparateChart3to5Tabs(TclUtil.ParseBoolean(value));
            }
            else if (attrName.equals("trapcategory"))
            {
            	model.setTrapCategory(value.toString());
            }
            else if (attrName.equals("trapfailedseverity"))
            {
            	int severity = TclUtil.CheckRangeAsInt("Failed Trap Severity", value.toString(), SessionModel.TRAP_SEVERITIES);
            	model.setTrapFailedSeverity(severity);
            }
            else if (attrName.equals("traptype"))
            {
                // The value is matched by name against SessionModel.TRAP_TYPES, and the matching
                // entry's id is stored.
                TsIdentity tsid = TsIdentity.findByName(SessionModel.TRAP_TYPES, value.toString());
                if (tsid == null)
                {
                    throw TclUtil.InvalidArguments("TrapType is invalid, " +
                            "must be OFF/NONE,0,ALL Statuses,7,Failed Only,2,Passed or Failed,3,Failed or NA Only,6,Passed Only,1,NA Only, 4,Passed or NA Only, 5");
                }
                model.setTrapTypeValue(tsid.getId());
            }
            else if (attrName.equals("usegratuitousarp"))
            {
            	model.setUseGratuitousArp(TclUtil.ParseBoolean(value));
            }
            else if (attrName.equals("useipv6routesolicitation"))
            {
            	model.setUseIpv6RouteSolicitation(TclUtil.ParseBoolean(value));
            }
            else if (attrName.equals("usetsprocessindexes"))
            {
            	model.setUseTsProcessIndexes(TclUtil.ParseBoolean(value));
            }
            else if (attrName.equals("reporthighlighting"))
            {
                model.setReportHighlighting(TclUtil.ParseBoolean(value));
            }
            else if (attrName.equals("deletepcapswhennotfailed"))
            {
                model.setDeletePcapsWhenNotFailed(TclUtil.ParseBoolean(value));
            }
            else if (attrName.equals("stoptracedbgonfail"))
            {
                model.setStopTraceDbgOnFail(TclUtil.ParseBoolean(value));
            }
            else if (attrName.equals("pcapanalysis"))
            {
                model.setPcapAnalysis(TclUtil.ParseBoolean(value));
            }
            else if (attrName.equals("csimpairment"))
            {
                model.setCsImpairment(TclUtil.ParseBoolean(value));
            }
            else if (attrName.equals("csimpairmentmode"))
            {
                model.setCsImpairmentMode(value.toString());
            }
            else
            {
            	throw TclUtil.UnknownAttribute("TestSession", attrName);
            }
        }
        catch (NumberFormatException ne)
        {
        	// Only NumberFormatException is translated here; other TclExceptions from the parsers
        	// pass through unchanged.
        	throw TclUtil.NotAnInteger(value);
        }
    }

    /**
     * Removes one TS group, criterion, step or reservation at the given index; negative indexes
     * are treated as 0, and an index past the end raises an error.
     */
    @Override
    public void deleteChild(AttributeKey key) throws TclException
    {
        // Other lists that refer to these children by position, such as step indexes and process
        // assignments, are left as they are.
        int index = (key.index > 0)?key.index:0;

        String name = key.name.toLowerCase();
        if ("tsgroup".equals(name))
        {
            if (index < model.getTsGroups().size())
            {
                model.getTsGroups().remove(index);
            }
            else throw TclUtil.GenericException("No TsGroup at index "+index);
        }
        else if ("criterion".equals(name))
        {
            if (index < model.getCriteria().size())
            {
                model.getCriteria().remove(index);
            }
            else throw TclUtil.GenericException("No Criterion at index "+index);
        }
        else if ("step".equals(name))
        {
            if (index < model.getSteps().size())
            {
                model.getSteps().remove(index);
            }
            else throw TclUtil.GenericException("No Step at index "+index);
        }
        else if ("reservation".equals(name))
        {
            if (index < model.getReservations().size())
            {
                model.getReservations().remove(index);
            }
            else throw TclUtil.GenericException("No Reservation at index "+index);
        }
        else throw TclUtil.UndeletableChild("TestSession", name);
    }

    /**
     * Creates a step, TS group, criterion or reservation, appends it to the model and returns it
     * as a new handle; initVals is not read.
     */
    @Override
    public TclAccess create(String childName, TclObject... initVals) throws TclException
    {
        String name = childName.toLowerCase();

        if (name.equals("step"))
        {
            // New steps get fixed default indexes and a delay of 0; findErrors checks them once
            // they are changed.
            TestStep step = new TestStep(0, 0, -1, -1, "","", 0);
            model.getSteps().add(step);
            return step;
        }
        else if (name.equals("tsgroup"))
        {
            TsGroup group = new TsGroup();
            // The reservations are queried before the new group is added, as the constructor does
            // for each group.
            model.getReservations();
            model.getTsGroups().add(group);
            return group;
        }
        else if (name.equals("criterion"))
        {
            // At most 300 criteria are allowed; creating the 301st throws.
            if (model.getCriteria().size() >= 300)
            {
                throw TclUtil.GenericException("Reached max criteria (300)");
            }
            Criterion criterion = new Criterion();
            // The new criterion's index is its position at the end of the list.
            criterion.index = model.getCriteria().size();
            model.getCriteria().add(criterion);
            return criterion;
        }
        else if (name.equals("reservation"))
        {
        	TsPhyReservationInfo reservation = new TsPhyReservationInfo();
            model.getReservations().add(reservation);
            return reservation;
        }
        else if (name.equals("tsgroupassignments"))
        {
            // Process assignments are produced by assignTsProcesses instead of being created here.
            throw TclUtil.GenericException("Cannot create TsProcessAssignments, must use the 'perform GenerateTsProcessAssignments' command");
        }
        throw TclUtil.UnknownChild("TestSession", name);
    }

    /**
     * Builds a readable summary: name, validity, running state and run id, then each group's test
     * cases with their "ts<i>::tc<j>" handles and any stored per-test-case messages.
     */
    public String toInfoString()
    {
        StringBuilder infoString = new StringBuilder();
        infoString.append(model.getRepositoryInfo().getName()+ "\n");
        infoString.append("Valid: "+!hasErrors);

        infoString.append("\nRunning: "+isRunning()+" RID=" + runId);

        infoString.append("\nTest Cases:\n");
        for (int i = 0; i < model.getTsGroups().size(); i++)
        {
            TsGroup group = model.getTsGroups().get(i);

            infoString.append("\n--TS(" + SystemResources.getInstance().getTestServerName(group.getTsId()) + ") --\n");

            for (int j = 0; j < group.getScripts().size(); j++)
            {
                ScriptInfo info = group.getScripts().get(j);
                infoString.append(info.getName() + " [");
                infoString.append(info.getRootName() + "]");

                infoString.append("/" + "ts"+i+ "::tc"+j + "\n");

                // Rows can be missing or shorter than the script list, for example after
                // addTestCase appends a script, so each index is bounds-checked before the message
                // is read.
                if (errorsByTestCase != null && i < errorsByTestCase.length && j < errorsByTestCase[i].length && errorsByTestCase[i][j] != null && errorsByTestCase[i][j].length() > 0)
                {
                    infoString.append("\nUpgrade Warnings & Errors:\n");
                    infoString.append(errorsByTestCase[i][j]);
                    infoString.append("\n");
                }
            }
        }

        return infoString.toString();
    }

    /**
     * Queues the "interval" callback with the new interval index and the current interval count;
     * without intervalStats or a registered body nothing is queued.
     */
    public void intervalAdded(int intervalIndex)
    {
        String body;
        synchronized (callbacks)
        {
            body = callbacks.get("interval");
        }
        if (body != null) {
            if (intervalStats != null) {
                TclUtil.QueueTclEvent(body, new Object[]{String.valueOf(intervalIndex), String.valueOf(intervalStats.getIntervalCount())});
            }
        }
    }

    public void intervalsHalved()
    {
        // do nothing
    }

    /**
     * The action value is not passed on: the "meas" callback is queued with no arguments, and only
     * while intervalStats is set.
     */
    public void measurementAction(int action)
    {
        String body;
        synchronized (callbacks)
        {
            body = callbacks.get("meas");
        }
        if (body != null) {
            if (intervalStats != null) {
                TclUtil.QueueTclEvent(body, new Object[]{});
            }
        }
    }

    /**
     * Disposal is the same as disconnect; the return value is dropped.
     */
    public void dispose() {
        this.disconnect();
    }
}
