/*
 * Runs the Tcl "disconnect" command. cmd requires at least two words after the command name and
 * resolves the test session handle with findTestSession. It then asks that session to disconnect
 * and raises a Tcl error if the session still reports running afterwards. findTestSession looks
 * through argv for a -TestSession or -test_session flag, in any letter case, and maps the word
 * after it to a TestSession object.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.common.TclUtil;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public final class DisconnectCommand extends BaseCommand
{
    public static final String USAGE = "Usage: disconnect -TestSession TEST_SESSION_HANDLE";
    
    public DisconnectCommand()
    {
        super();
    }

    @Override
    protected final void cmd(Interp ip, TclObject[] argv) throws TclException
    {
        TestSession testSess;

        // findTestSession throws instead of returning when nothing matches, so a bad or missing
        // handle usually ends with its "Invalid TEST_SESSION_HANDLE" message rather than the plain
        // usage text.
        if (argv.length < 3 || ((testSess = findTestSession(ip, argv, 1)) == null)) throw TclUtil.InvalidArguments(USAGE);
        testSess.disconnect();
        // The session state is checked again after disconnect(), so a session that stays running
        // gives a Tcl error instead of a silent success.
        if (testSess.isRunning()) { throw new TclException(ip, "Test Still Connected?"); }
    }

    private static TestSession findTestSession(Interp ip, TclObject[] argv, int start) throws TclException
    {
        try
        {
            for (int i = start; i < argv.length; i++)
            {
                // Any exception here is caught below and reported as an invalid handle, including
                // reading past the end of argv when a flag is the last word.
                String handle = argv[i + 1].toString();
                String flag = argv[i].toString().toLowerCase();
                if (flag.equals("-test_session") || flag.equals("-testsession"))
                {
                    // A handle that resolves to something other than a TestSession is skipped, and
                    // the scan goes on to the next word.
                    Object o = TclUtil.GetObject(handle);
                    if (o instanceof TestSession)
                    {
                        return (TestSession) o;
                    }
                }
            }
        }
        catch (Exception e)
        {
            /* handled below */
        }
        throw new TclException(ip, "Invalid TEST_SESSION_HANDLE, " + USAGE);
    }

    public static void getHelp(Interp ip, TclObject[] argv, int flags)
    {
        ip.setResult(USAGE);
    }
}
