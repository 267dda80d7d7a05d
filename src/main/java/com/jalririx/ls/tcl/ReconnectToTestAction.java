/*
 * Reconnects the client to tests that the server reports as disconnected. queryDisconnectedTests
 * sends a DisconnectedTestsQuery and turns each returned SessionModel into a four-column row.
 * reconnect runs that query, picks rows whose run id matches, and wraps the model in a
 * TestSession. setUpSession rebuilds the session's client state: report items from
 * getTestReconnectInfo, loaded jars, interval statistics, refreshed criteria and a notification
 * listener. sendReconnectRequest then asks the server to resume. Failures return null or false,
 * leave a message in the inherited error field and report through progress.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.product.coast.client.JarLoader;
import com.sseworks.sp.product.coast.client.TestCaseSystem;
import com.sseworks.sp.product.coast.client.SystemResources;
import com.sseworks.sp.product.coast.comm.criteria.Criterion;
import com.sseworks.sp.product.coast.comm.stats.IntervalStats;
import com.sseworks.sp.product.coast.comm.xml.run.control.DisconnectedTestsQuery;
import com.sseworks.sp.product.coast.comm.xml.run.control.DisconnectedTestsResponse;
import com.sseworks.sp.product.coast.comm.xml.session.runtime.SessionCommandRequest;
import com.sseworks.sp.product.coast.comm.xml.session.config.SessionModel;
import com.sseworks.sp.product.coast.comm.xml.run.control.TestReconnectInfo;
import com.sseworks.sp.product.coast.comm.xml.session.config.TsGroup;
import com.sseworks.sp.product.coast.comm.xml.system.TsInfo;

import java.util.Iterator;

public class ReconnectToTestAction extends TclLoggedAction {

  /**
   * Both timeouts are in milliseconds and are passed as the last argument to sendRequest.
   */
  public static final int TIMEOUT_QUERY_DISCONNECTED = 2 * 60 * 1000; // 2 minutes

  public static final int TIMEOUT_OPEN_SESSION = 1 * 60 * 1000; // 1 minute

  public ReconnectToTestAction() {
    super("ReconnectToTestAction");
  }
  
  public Object[][] queryDisconnectedTests() {
    Object[][] options = null;
    progress.init("Retrieving list of disconnected tests", "Sending Query Request");
    DisconnectedTestsQuery req = new DisconnectedTestsQuery();
    DisconnectedTestsResponse rsp = new DisconnectedTestsResponse();
    ServerResponse sr = ClientConnection.getInstance().sendRequest(1, 7, "runscr",
        req.toXml(true), TIMEOUT_QUERY_DISCONNECTED);
    progress.update("Response received");
    // A null response means nothing came back, so the connection's last error is reported instead.
    if (sr == null) {
      super.error = "Error sending Control Session request to the server: " + ClientConnection.getInstance().getLastError();
      progress.update(super.error);
      progress.done();
      return null;
    }
    if (sr.getStatus() != 200) {
      applyResponse(sr);
      progress.done();
      return null;
    }

    if (sr.getStatus() != 200) {
      applyResponse(sr);
      return null;
    } else if (rsp.parse(sr.getBody())) {
      progress.update("Preparing results");
      int size = rsp.getSessions().size();
      // Row layout is [0] run id as a string, [1] the SessionModel, [2] the save-level date as
      // text, [3] test server names. ReconnectCommand and reconnect read the rows by these
      // positions.
      options = new Object[size][4];
      for (int i = 0; i < size; i++) {
        SessionModel model = rsp.getSessions().get(i);
        options[i][0] = String.valueOf(model.getRunId());
        options[i][1] = model;
        options[i][2] = model.getRepositoryInfo().getSaveLevelAsDate().toString();
        String tsNames = "";

        TsGroup[] tsGrp = model.getTsGroups().toArray(new TsGroup[0]);
        // Names are comma-joined, and a server unknown to SystemResources appears as "TS-id: N".
        // For example, a known "ts1" and an unknown id 7 give "ts1,TS-id: 7".
        for (int f = 0; f < tsGrp.length; ++f) {
          String name;
          if ((name = SystemResources.getInstance().getTestServerName(tsGrp[f].getTsId())) != null) {
            tsNames += name;
          } else {
            tsNames += "TS-id: " + tsGrp[f].getTsId();
          }
          if (f < (tsGrp.length - 1)) {
            tsNames += ",";
          }
        }
        options[i][3] = tsNames;
      }
      progress.done();
      return options;
    } else {
      error = "Error parsing response message";
      progress.update("Response: " + error);
      progress.done();
      return null;
    }
  }
  
  public TestSession reconnect(int runId) {
    progress.init("Reconnecting to test", "Finding disconnected test with RunId: " + runId);
    Object[][] disconnected = queryDisconnectedTests();
    if (disconnected == null) {
      return null;
    }
    for(int i = 0; i < disconnected.length; ++i) {
      // Column 0 holds String.valueOf(runId), so the comparison is string to string. If setup
      // fails for a matching row, the loop keeps trying later rows, and null is returned when none
      // succeed.
      if(disconnected[i][0].equals(String.valueOf(runId))) {
        TestSession session = new TestSession((SessionModel) disconnected[i][1]);
        if(setUpSession(session)) {
          return session;
        }
      }
    }
    return null;
  }
  private boolean setUpSession(TestSession session) {
    SessionModel model = session.model;

    // Determine the run id
    if (session.runId != model.getRunId() && model.getRunId() >= 0) {
      session.runId = model.getRunId();
    }

    
    progress.update("Registering Client-Side Listeners");
    ActionLog.log("RTTA.reconnecting runid=" + session.runId);
    try {
      // Names line up by index with the model's test server groups. Ids unknown to
      // SystemResources leave null entries.
      String[] tsNames = new String[model.getTsGroups().size()];
      int tsId;
      for (int f = 0; f < tsNames.length; ++f) {
        TsGroup group = model.getTsGroups().get(f);
        tsId = group.getTsId();
        tsNames[f] = SystemResources.getInstance().getTestServerName(tsId);
      }

      progress.update("Retrieving CPU Measurement Definitions");
      TestReconnectInfo reconnectInfo = getTestReconnectInfo(session.runId);
      if (reconnectInfo == null) {
        super.error = "Unable to retrieve information needed to reconnect";
        return false;
      }
      session.reportItems = reconnectInfo.getReportItems();
      // A jar-loading error is stored and printed but does not stop the setup.
      super.error = JarLoader.getInstance().load(model);
      if (super.error != null) {
        System.out.println("ERR: " + super.error);
      }
      // tsNames is index-aligned with the model's test server groups, and null entries are passed
      // through as they are.
      session.intervalStats = new IntervalStats(model, tsNames, session.reportItems, new TestCaseSystem(new TsInfo(), null));
      session.intervalStats.addListener(session);
      
      // Re-apply the topology of each criterion
      Iterator<Criterion> it = session.model.getCriteria().iterator();
      while (it.hasNext()) {
        Criterion c = it.next();
        // Each criterion's topology is looked up by its key and applied to the model before the
        // criteria are copied into the session below.
        model.applyTopology(model.getTopologies().find(c.getTopologyKey()));
      }
      // Copy the refreshed criteria into the session.
      session.criteria.clear();
      session.criteria.addAll(model.getCriteria());
      
      TestSessionNotificationManager manager = TestSessionNotificationManager.getInstance();
      manager.registerNotificationListener(session.runId, session);

      model.clearLastNum(session.runId);

    } catch (Exception e) {
      e.printStackTrace();
      super.error = "Error reconnecting to the test";
      ActionLog.log("--failed, aborting: " + super.error);
      session.reset();
      return false;
    } catch (OutOfMemoryError e) {
      session.intervalStats = null;
      super.error = "Error reconnecting to the test, Out Of Memory!";
      ActionLog.log("--failed, aborting:" + super.error);
      session.reset();
      return false;
    }

    progress.update("Sending Reconnect Request");
    // The server request comes last, after the listeners are registered. If it fails,
    // intervalStats is dropped and the session is reset.
    if (sendReconnectRequest(session.runId) == false) {
      session.intervalStats = null;
      ActionLog.log("--failed, aborting:" + super.error);
      session.reset();
      return false;
    }

    return true;
  }

  public boolean sendReconnectRequest(int runId) {
    SessionCommandRequest req = new SessionCommandRequest();
    req.setRunId(runId);
    req.setCommand(5);
    ServerResponse sr = ClientConnection.getInstance().sendRequest(1, 6, "runscr",
        req.toXml(true), TIMEOUT_OPEN_SESSION);
    progress.update("Response received");
    // Both a missing response and a non-200 status count as failure.
    if (sr == null || sr.getStatus() != 200) {
      applyResponse(sr);
      return false;
    } else {
      return true;
    }
  }
  
  public TestReconnectInfo getTestReconnectInfo(int runId) {
    ActionLog.log("RMI.GetTestReconnectInfo");
    SessionCommandRequest req = new SessionCommandRequest();
    req.setRunId(runId);
    req.setCommand(20);
    // Waits twice the open-session timeout, that is, two minutes.
    ServerResponse sr = ClientConnection.getInstance().sendRequest(1, 6, "runscr", req.toXml(true),
        TIMEOUT_OPEN_SESSION * 2);
    
    if (sr == null) {
      super.error = "Error sending get test reconnect info request to the server: " + ClientConnection.getInstance().getLastError();
      progress.update("Response: " + super.error);
      return null;
    } else if (sr.getStatus() != 200) {
      applyResponse(sr);
      return null;
    } else if (!"OK".equals(sr.getMessage())) {
      applyResponse(sr);
      return null;
    } else {
      TestReconnectInfo reconnectInfo = new TestReconnectInfo();
      if (reconnectInfo.parse(sr.getBody())) {
        return reconnectInfo;
      } else {
        super.error = "Error parsing get test reconnect info response message";
        progress.update("Response: " + super.error);
        return null;
      }
    }
  }
}
