/*
 * Implements the Tcl "perform SaveReport" subcommand. It resolves a test session handle and a
 * report options handle from fixed positions, then splits the path argument into a parent
 * directory and a file name, creating the directory when missing. Next it reads an optional
 * overwrite word and checks that the session has been run and is still connected before calling
 * SaveReportTestSessionAction.save. An error string from save becomes a TclException, success sets
 * an empty Tcl result, and any other subcommand name falls through to an "Invalid command" error.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.comm.xml.session.config.ReportOptions;

import java.io.File;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

class PerformCommandSaveReport extends BaseCommand {

    public static final String USAGE =
            "--Save a test report\n" +
            "\n" +
            "Usage: perform SaveReport  TEST_SESSION_HANDLE  REPORT_OPTIONS_HANDLE  FILE_PATHNAME < -overwrite >\n";

    @Override
    protected void cmd(Interp interp, TclObject[] objv) throws TclException {
        final String cmd = objv[1].toString().toLowerCase();

        if (cmd.equals("savereport")) {
            
            // Five words are required: perform, SaveReport, session handle, report options handle
            // and path, and -overwrite is optional.
            if (objv.length < 5) {
                throw TclUtil.InvalidArguments(USAGE);
            }
            
            // Each read post-increments index, so the handles, path and optional flag are consumed
            // strictly in order.
            int index = 2;

            // test session handle is the first parameter
            Object tshobj = TclUtil.GetObject(objv[index++].toString());
            if (!(tshobj instanceof TestSession)) {
                ActionLog.log("invalid TEST_SESION_HANDLE");
                throw new TclException(interp, "Invalid TEST_SESSION_HANDLE\n " + USAGE);
            }

            final TestSession testSession = (TestSession)tshobj;
            
            // Get and then try to de-reference the report options handle
            Object robj = null;
            // The lookup is assigned inside the condition, and an unknown handle yields a
            // non-ReportOptions value and fails the instanceof test.
            if (!((robj=TclUtil.GetObject(objv[index++].toString())) instanceof ReportOptions)) {
                ActionLog.log("invalid REPORT_OPTIONS_HANDLE");
                throw TclUtil.InvalidArguments("Invalid REPORT_OPTIONS_HANDLE\n" + USAGE);
            }

            final ReportOptions reportOptions = (ReportOptions)robj;

            final String filePathName = objv[index++].toString();

            final File filePath = new File(filePathName);
            File pathName = filePath.getParentFile();
            final String fileName = filePath.getName();

            // A bare name such as "r.pdf" has no parent, so the current directory is used, while
            // "out/r.pdf" gives directory "out" and name "r.pdf".
            if (pathName == null) {
                pathName = new File(".");
            }
            // mkdirs' return value is ignored, and the following existence test decides success.
            if (!pathName.exists()) {
                // attempt to create the path
                pathName.mkdirs();
            }
            if (!pathName.exists()) {
                // couldn't create the path
                ActionLog.log("invalid FILE_PATHNAME");
                throw TclUtil.InvalidArguments("Invalid FILE_PATHNAME, " + USAGE);
            }
            
            boolean overwrite = false;
            // Any fifth word ending in "verwrite" after lowercasing, e.g. "-OverWrite", sets the
            // flag, other words silently leave it false, and further words are never read.
            if (objv.length > index) {
                // optional -over[write]
                overwrite = objv[index++].toString().toLowerCase().endsWith("verwrite");
            }

            // The session checks run after the path handling, so a directory may already have been
            // created when the session is rejected.
            if (testSession.runId < 0) {
                ActionLog.log("invalid TestSession, has not been run");
                throw TclUtil.InvalidArguments("Invalid TEST_SESSION_HANDLE, test has not been run");
            }

            // Here a disconnected session is an error, whereas RetrieveResults only warns.
            if (!testSession.connected) {
                throw TclUtil.InvalidArguments("Invalid TEST_SESSION_HANDLE, the client is disconnected from the test session\n" + USAGE);
            }
            
            SaveReportTestSessionAction action = new SaveReportTestSessionAction(testSession);
            // save takes the directory and file name separately and returns null on success.
            String error = action.save(pathName, overwrite, fileName, reportOptions);
            if (error != null) {
                ActionLog.log("SaveReport failed: " + error);
                throw new TclException(interp, error);
            }
            interp.setResult("");
            ActionLog.log("perform: OK");
            return;
        }

        ActionLog.log("invalid command");
        throw new TclException(interp, "Invalid command: " + cmd);
    }

    @Override
    public boolean getHelp(Interp interp, int index, TclObject[] argv) {
        interp.setResult(USAGE);
        return true;
    }
}
