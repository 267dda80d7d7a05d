/*
 * Asks the server to start a per-session report for one run. rid, start and count are sent as
 * three TsIdentity entries with empty names, using a 15000 timeout. The action returns true on
 * status 200 and false otherwise. A null response logs the connection's last error. Any other
 * status is passed to applyResponse and the resulting error is logged.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.comm.xml.system.PerSessionReportRequest;
import com.sseworks.sp.comm.xml.system.TsIdentity;

public class GeneratePerSessionReportAction extends TclLoggedAction
{
    private int rid;
    private int start;
    private int count;

    public GeneratePerSessionReportAction(int rid, int start, int count)
    {
        super("GeneratePerSessionReportAction rid=" + rid + " start=" + start + " count=" + count);
        this.rid = rid;
        this.start = start;
        this.count = count;
    }

    public final boolean execute()
    {
        ActionLog.log("GPSRA.retrieving rid=" + rid + " start=" + start + " count=" + count);
        progress.init("Initiate Per Session Report", "rid=" + rid + " start=" + start + " count=" + count);
        progress.update("Sending request to TAS");
        
        PerSessionReportRequest pr = new PerSessionReportRequest(); 
        pr.getEntries().add(new TsIdentity(rid, ""));
        pr.getEntries().add(new TsIdentity(start, ""));
        // The three values are told apart only by their position in the entry list: rid first,
        // then start, then count.
        pr.getEntries().add(new TsIdentity(count, ""));
        ServerResponse response = ClientConnection.getInstance().sendRequest(1, 11, "runscr",
                pr.toXml(true), 15000L);

        progress.update("Response received");
        if (response == null)
        {
            error = "Error sending request to the server: " + ClientConnection.getInstance().getLastError();
            ActionLog.log("GPSRA.failed: " + error);
            progress.update(error);
            progress.done();
            return false;
        }
        // Any 200 counts as success, and the message text is not checked, unlike sendTcCommand in
        // ExecuteTcCommandAction, which also requires "OK".
        if (response.getStatus() == 200) { return true; }

        progress.done();
        // Progress is closed before applyResponse. The error logged next is whatever applyResponse
        // left in the inherited error field.
        applyResponse(response);
        ActionLog.log("GPSRA.failed: " + error);
        return false;
    }
}
