/*
 * Sends a disconnect request, command code 6 with a 2000 timeout, for the held test session's run
 * id, while logging each step and updating progress. It returns false when the send fails and true
 * otherwise. The finally block always closes progress and drops the session reference, so once
 * execute returns the instance no longer holds the session.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;

public class DisconnectTestSessionAction extends CommandTestSessionAction
{
    private TestSession testSession;

    public DisconnectTestSessionAction(TestSession testSess)
    {
        super("DisconnectTestSessionAction");
        testSession = testSess;
    }

    @Override
    public boolean execute()
    {
        try
        {
            ActionLog.log("DTSA.execute");
            progress.init("Disconnect Test", "Sending disconnect request");
            ActionLog.log("TS.disconnect");
            if (sendCommandSessionReqMessage(6, testSession.runId, 2000))
            {
                ActionLog.log("TS OK");
                progress.update("Disconnected");
            }
            else
            {
                ActionLog.log("TS Failed to disconnect: " + error);
                return false;
            }
        }
        finally
        {
            progress.done();
            testSession = null;
        }
        return true;
    }
}
