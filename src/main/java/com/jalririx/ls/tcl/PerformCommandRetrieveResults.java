/*
 * Implements the Tcl "perform RetrieveResults" subcommand. It checks the subcommand name and
 * argument count, works out which slot holds the target directory, resolves a test session handle
 * when one is given, and makes sure the target directory exists. It then hands the values to
 * RetrieveResultsTestSessionAction and turns a non-null error string into a TclException. Argument
 * positions shift: objv[2] is either -File or a handle, and an optional -PrefixWithPassFail moves
 * the target directory one slot to the right.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.common.TclUtil;

import java.io.File;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

class PerformCommandRetrieveResults extends BaseCommand
{
    /**
     * Serves both as the getHelp result and as the text appended to argument errors.
     */
    public static final String USAGE =
            "--Retrieves result files from the TAS\n" +
            "\n" +
            "Usage: perform RetrieveResults [ TEST_SESSION_HANDLE < -PrefixWithPassFail > | -File FILENAME ] TARGET_DIRECTORY\n" +
            "TEST_SESSION_HANDLE - provide this to retrieve all files associated with the test\n" +
            "-PrefixWithPassFail - optional when using TEST_SESSION_HANDLE, set this to prefix the filenames with the PASS/FAIL status\n" +
            "FILENAME - provide this to retrieve a specific file from the results area\n" +
            "Warning: This function will overwrite existing files\n";

    @Override
    protected void cmd(Interp interp, TclObject[] objv) throws TclException {
        // objv[1] holds the subcommand word, and lowercasing makes the match case-insensitive.
        final String cmd = objv[1].toString().toLowerCase();

        if (!cmd.equals("retrieveresults")) {
            ActionLog.log("invalid command");
            throw new TclException(interp, "Invalid command: " + cmd);
        }
        
        // The shortest accepted form has four words: perform RetrieveResults HANDLE DIR.
        if (objv.length < 4) {
            throw TclUtil.InvalidArguments(USAGE);
        }

        // Default layout puts the handle at 2 and the directory at 3, e.g. "perform
        // RetrieveResults ts1 /tmp/out".
        int targetDirIdx = 3;
        boolean prefixWithPassFail = false;
        TestSession testSession = null;

        // With -File the filename takes index 3, so the directory moves to 4 and at least five
        // words are needed.
        if ("-file".equalsIgnoreCase(objv[2].toString())) {
            targetDirIdx = 4;
            if (objv.length < 5) {
                throw TclUtil.InvalidArguments(USAGE);
            }

            final TclObject filenameArg = objv[3];
        }
        else
        {
            // When objv[2] is the prefix flag itself, no handle is parsed and testSession stays
            // null.
            if (!"-prefixwithpassfail".equalsIgnoreCase(objv[2].toString())) {
                // first arg should be the test handle
                Object thobj = TclUtil.GetObject(objv[2].toString());
                // GetObject maps the handle string to its registered object, and unknown handles
                // or objects of another type are rejected.
                if (thobj == null || !(thobj instanceof TestSession)) {
                    ActionLog.log("Invalid TEST_SESSION_HANDLE or TSINFO_HANDLE");
                    throw new TclException(interp, "Invalid TEST_SESSION_HANDLE\n " + USAGE);
                }

                testSession = (TestSession)thobj;
                // A negative runId marks a session that was never run.
                if (testSession.runId < 0) {
                    ActionLog.log("Invalid TEST_SESSION_HANDLE, has not been run");
                    throw new TclException(interp, "Invalid TestSession, has not been run");
                }
                // Unlike the runId check, a disconnected session only logs a warning and the
                // retrieval still goes ahead.
                if (!testSession.connected) {
                    ActionLog.log("Warning, invalid TEST_SESSION_HANDLE, the client is disconnected from the test session");
                    TclUtil.Log(TclUtil.LOG_IMPORTANT, "Invalid TEST_SESSION_HANDLE, the client is disconnected from the test session");
                }
            }
        }
        // The flag is looked for at the current directory slot, e.g. "perform RetrieveResults ts1
        // -PrefixWithPassFail /tmp/out" has the flag at 3, so the directory moves to 4.
        if ("-prefixwithpassfail".equalsIgnoreCase(objv[targetDirIdx].toString()))
        {
            prefixWithPassFail = true;
            targetDirIdx++;
        }

        // Rechecked after the shift, e.g. "perform RetrieveResults ts1 -PrefixWithPassFail" has
        // length 4 while targetDirIdx is now 4, so it is rejected.
        if (objv.length <= targetDirIdx) {
            throw TclUtil.InvalidArguments(USAGE);
        }

        // the FILENAME argument when -File is given
        final String filename = objv[3].toString();

        final File targetDirectory;
        final String targetDirName = objv[targetDirIdx].toString();

        targetDirectory = new File(targetDirName);
        // mkdirs also creates missing parents, and its return value is ignored because existence
        // is tested again just below.
        if (!targetDirectory.exists()) {
            //The target directory argument doesn't exist, try to create it
            //if OK, then all is good
            //if that fails, report an invalid target directory
            targetDirectory.mkdirs();
        }
        if (!targetDirectory.exists()) {
            // couldn't create the directory
            ActionLog.log("invalid TARGET_DIRECTORY: " + targetDirName);
            throw new TclException(interp, "Invalid TARGET_DIRECTORY, " + USAGE);
        }

        // In -File mode testSession is still null when passed to the action.
        RetrieveResultsTestSessionAction action = new RetrieveResultsTestSessionAction(testSession, filename, prefixWithPassFail, targetDirectory);
        try {
            // retrieve returns null on success, or else a message that becomes the Tcl error.
            String error = action.retrieve();
            if (error != null) {
                ActionLog.log("RetrieveResults failed: " + error);
                throw new TclException(interp, error);
            }
            interp.setResult("");
        }
        catch (NoClassDefFoundError ncdfe) {
            if (ncdfe.getMessage().contains("jcraft")) {
                ActionLog.log("RetrieveResults failed: Tcl API launcher (.bat/.sh) must be updated to include ext/jsch-0.1.53.jar");
                throw new TclException(interp, "Tcl API launcher (.bat/.sh) must be updated to include ext/jsch-0.1.53.jar");
            }
            throw ncdfe;
        }

        ActionLog.log("perform: OK");
    }

    @Override
    public boolean getHelp(Interp interp, int index, TclObject[] argv) {
        // index and argv are ignored, and the help text is always returned as the Tcl result.
        interp.setResult(USAGE);
        return true;
    }
}
