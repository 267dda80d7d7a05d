/*
 * Implements the Tcl command "perform RefreshCriteria", which takes a TestSession handle and asks
 * a CriteriaValidator built on that session's model to refresh its pass/fail criteria. Any other
 * handle or sub-command name raises a Tcl error.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.common.TclUtil;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

class PerformCommandRefreshCriteria extends BaseCommand
{
    public static final String USAGE="--Refreshes the pass/fail criteria descriptions and 'when' criteria\n\nUsage: perform RefreshCriteria TEST_SESSION_HANDLE\n";

    @Override
    protected void cmd(Interp interp, TclObject[] argv) throws TclException
    {
        // TEST_SESSION_HANDLE is argv[2], so at least three words are required.
        if (argv.length < 3)
        {
            throw TclUtil.InvalidArguments(USAGE);
        }
        // The sub-command name is checked again here, ignoring case.
        String command = argv[1].toString().toLowerCase();
        if (command.equals("refreshcriteria"))
        {
        	Object ts;
        	// Unknown handles and objects that are not TestSessions both fail this instanceof
        	// test.
        	if ((ts = TclUtil.GetObject(argv[2].toString())) instanceof TestSession)
        	{
        	    TestSession session = (TestSession) ts;
        	    // The refresh works on the session's model; nothing is set as the Tcl result.
        	    CriteriaValidator v = new CriteriaValidator(session.model);
                v.refresh();
                ActionLog.log("perform: OK");
        	}
        	else
        	{
        		ActionLog.log("invalid TEST_SESION_HANDLE");
        		throw new TclException(interp, "Invalid TEST_SESSION_HANDLE, " + USAGE);
        	}
        }
        else
        {
        	ActionLog.log("invalid command");
            throw new TclException(interp, "Invalid command, " + USAGE);
        }
    }

	@Override
	public boolean getHelp(Interp interp, int level, TclObject[] objv)
	{
		interp.setResult(USAGE);
		return true;
	}
}
