/*
 * Sends one named command for a test case within a run to the server as a session command request,
 * reporting progress along the way. Before storing the command, the constructor adds the "Wrapper"
 * suffix to the listed lifecycle names. execute returns true only when the server answers status
 * 200 with the message "OK" and both the script response and its result node parse. Every other
 * outcome sets error, either directly or through applyResponse, and returns false.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.comm.xml.system.NameValue;
import com.sseworks.sp.comm.xml.system.NotificationMessage;
import com.sseworks.sp.comm.xml.system.ScriptResponse;
import com.sseworks.sp.product.coast.comm.xml.session.runtime.SessionCommandRequest;

/**
 * Simply run a named command on a TestCase
 */
public class CommandTestCaseAction extends TclLoggedAction
{
    static final String [] WRAPPED_COMMANDS = {"init", "start", "stop", "cleanup", "pauseSequencer", "resumeSequencer", "continueSequencer"};

    private int runId;
    private int testSuiteId;
    private int testCaseId;
    private String command;

    /**
     * Create the command request
     * @param rid the run id
     * @param tsid the test suite id
     * @param tcid the test case id
     * @param cmd the command to execute
     */
    public CommandTestCaseAction(int rid, int tsid, int tcid, String cmd)
    {
        super("CommandTestCaseAction rid=" + rid + " ts=" + tsid + " tc=" + tcid + " cmd=" + cmd);
        runId = rid;
        testSuiteId = tsid;
        testCaseId = tcid;
        // map special wrapped commands, only the first four have wrappers
        for (int i = 0; i < 4; i++)
        {
            // Matching is exact and case-sensitive. "start" is sent as "startWrapper", while
            // "Start" and "pauseSequencer" are sent unchanged.
            if (cmd.equals(WRAPPED_COMMANDS[i]))
            {
                cmd += "Wrapper";
                break;
            }
        }
        command = cmd;
    }

    /* (non-Javadoc)
	 * @see com.jalririx.ls.tcl.TclLoggedAction#execute() 
	 */
    public final boolean execute()
    {
        // Send the command
        ActionLog.log("CTCA.execute rid=" + runId + " ts=" + testSuiteId + " tc=" + testCaseId + " cmd=" + command);
        progress.init("Commanding Test Case", "rid=" + runId + " ts=" + testSuiteId + " tc=" + testCaseId + " cmd=" + command);
        progress.update("Sending request to TAS");

        SessionCommandRequest mreq = new SessionCommandRequest();	//from request
        mreq.setRunId(runId);
        // The command code stays fixed, and the target test suite, test case and command travel as
        // named parameters.
        mreq.setCommand(18);
        mreq.getParameters().add(new NameValue("ts", String.valueOf(testSuiteId)));
        mreq.getParameters().add(new NameValue("tc", String.valueOf(testCaseId)));
        mreq.getParameters().add(new NameValue("cmd", command));

        // The labeled block lets each parse or status failure break out to the single false return
        // at the end.
        ER1: {
            ClientConnection connection = ClientConnection.getInstance();
            ServerResponse rsp;
            // Send Run Script message
            {
                // The request waits up to 15 seconds. A null response means the send itself
                // failed.
                rsp = connection.sendRequest(1, 6, "runscr", mreq.toXml(true), 15*1000);
                progress.update("Response received");
                if (rsp == null)
                {
                    error = "Error sending request to the server: "+connection.getLastError();
                    ActionLog.log("CTCA.failed: " + error);
                    progress.update(error);
                    progress.done();
                    return false;
                }
                // Both conditions are required. A status of 200 with any message other than "OK"
                // takes the failure branch.
                if (rsp.getStatus() == 200 && "OK".equals(rsp.getMessage()))
                {
                    // done
                    ScriptResponse script_rsp = new ScriptResponse();
                    NotificationMessage result_parser = new NotificationMessage();
                    if (!script_rsp.parse(rsp.getBody()))
                    {
                        // A parse failure is wrapped in a synthetic 451 response so that
                        // applyResponse records it the same way as a server-side failure.
                        applyResponse(new ServerResponse(451, "Error parsing response: " + script_rsp.getParseError()));
                        break ER1;
                    }
                    if (!result_parser.parse(script_rsp.getResultNode()))
                    {
                        applyResponse(new ServerResponse(451, "Error parsing response: " + result_parser.getParseError()));
                        break ER1;
                    }
                    return true;
                }
                else
                {
                    progress.done();
                    // applyResponse runs before the log line so that the logged error reflects
                    // this response.
                    applyResponse(rsp);
                    ActionLog.log("CTCA.failed: " + error);
                    break ER1;
                }
            } // send request
        } // request failed, error updated
        return false;
    } // execute
}
