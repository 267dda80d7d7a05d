/*
 * Checks the arguments of a Tcl "get". It fails only when args is null or empty, or when the first
 * argument is a TestSession with nothing after it. Every other case returns true, including an
 * unrecognised second option. Any exception during the checks gives false.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;

/** The "GET" Tcl Command Action
 */
public class GetAction
{
    private Object[] args;

    /**
     * Creates a GetAction
     */
    public GetAction(Object[] args)
    {
        this.args = args;
    }

    /**
     * Executes the action, returns true on success, false on invalid arguments or error
     */
    public boolean execute()
    {
        ActionLog.log("GA.execute");
        boolean rc;
        try
        {
            if (args == null || args.length == 0)
            {
                ActionLog.log("GA.Failed invalid args");
                rc = false;
            }
            else if (!((args[0] instanceof TestSession)))
            {
                ActionLog.log("GA.OK");
                rc = true;
            }
            else if (args.length <= 1)
            {
                ActionLog.log("GA.Failed invalid args");
                rc = false;
            }
            else if ("-summaryreport".equalsIgnoreCase(args[1].toString()))
            {
                rc = true;
            }
            else if ("-measurements".equalsIgnoreCase(args[1].toString()))
            {
                rc = true;
            }
            else
            {
                ActionLog.log("GA.OK");
                rc = true;
            }
        }
        catch (Exception e)
        {
            rc = false;
        }
        return rc;
    }
}
