/*
 * Implements the Tcl "perform GenerateTacReport" subcommand. It resolves a test session handle and
 * turns the path argument into a zip file location, adding a .zip suffix if absent and creating
 * the parent directory. It then reads up to two optional flags, -overwrite and -allfiles, in
 * either order, and refuses an existing file unless overwrite is set. After checking that the
 * session has been run it calls TacReportAction.save, and a non-null error string becomes a
 * TclException while success sets an empty Tcl result.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.common.TclUtil;

import java.io.File;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

class PerformCommandTacReport extends BaseCommand
{
    public static final String USAGE =
            "--Generates a TAC Report for a test\n" +
            "\n" +
            "Usage: perform GenerateTacReport  TEST_SESSION_HANDLE  FILE_PATHNAME < -overwrite >\n";

    @Override
    protected void cmd(Interp interp, TclObject[] objv) throws TclException
    {
        final String cmd = objv[1].toString().toLowerCase();

        if (cmd.equals("generatetacreport"))
        {
            // Four words are required: perform, GenerateTacReport, session handle and path.
            if (objv.length < 4) {
                throw TclUtil.InvalidArguments(USAGE);
            }
            
            int index = 2;

            // test session handle is the first parameter
            Object tshobj = TclUtil.GetObject(objv[index++].toString());
            if (!(tshobj instanceof TestSession)) {
                ActionLog.log("invalid TEST_SESION_HANDLE");
                throw new TclException(interp, "Invalid TEST_SESSION_HANDLE\n " + USAGE);
            }

            final String filePathName = objv[index++].toString();

            final File filePath = new File(filePathName);
            File pathName = filePath.getParentFile();
            String zipFileName = filePath.getName();

            // The suffix test is case-sensitive, so "reports/tac" becomes "tac.zip" but "x.ZIP"
            // becomes "x.ZIP.zip".
            if (!zipFileName.endsWith(".zip")) {
                zipFileName += ".zip"; // ensure there is a '.zip' suffix
            }
            // A bare file name has no parent, so the zip goes in the current directory.
            if (pathName == null) {
                pathName = new File(".");
            }
            // mkdirs' return value is ignored, and the existence test after it decides whether the
            // path is valid.
            if (!pathName.exists()) {
                // attempt to create the path
                pathName.mkdirs();
            }
            if (!pathName.exists()) {
                // couldn't create the path
                ActionLog.log("invalid FILE_PATHNAME");
                throw new TclException(interp, "Invalid FILE_PATHNAME, " + USAGE);
            }

            
            // The optional -allfiles says that all files for the test should go into report
            // The optional -overwrite says that the zip filename can overwrite an existing file
            boolean overwrite = false;
            boolean allFiles = false;
            // Exact matching after trim and lowercase means the first optional word sets at most
            // one flag, and unrecognised words are ignored.
            if (objv.length > index) {
                // -allfiles and/or -overwrite
                String option = objv[index++].toString().trim().toLowerCase();
                overwrite = option.equals("-overwrite");
                allFiles = option.equals("-allfiles");
            }
            // The second word can only switch a flag on, so "-overwrite -allfiles" and "-allfiles
            // -overwrite" both set both flags, and any words after these two are never read.
            if (objv.length > index) {
                // -allfiles and/or -overwrite
                String option = objv[index++].toString().trim().toLowerCase();
                if (!overwrite) {
                    overwrite = option.equals("-overwrite");
                }
                if (!allFiles) {
                    allFiles = option.equals("-allfiles");
                }
            }

            final File zipFile = new File(pathName, zipFileName);
            // isFile means a directory with the same name does not count as an existing file, and
            // the overwrite flag is also passed on to save.
            if (!overwrite && zipFile.isFile()) {
                // refuse to replace an existing file
                ActionLog.log("invalid FILE_PATHNAME, file exists");
                throw new TclException(interp, "Invalid FILE_PATHNAME, file exists");
            }

            final TestSession testSession = (TestSession)tshobj;
            // The run check comes after the filesystem work, and no connected check is made for
            // this subcommand.
            if (testSession.runId < 0) {
                ActionLog.log("invalid TestSession, has not been run");
                throw new TclException(interp, "Invalid TestSession, has not been run");
            }

            TacReportAction action = new TacReportAction((TestSession)tshobj);
            // save returns null on success, or else the message used for the Tcl error.
            String error = action.save(zipFile, allFiles, overwrite);
            if (error != null) {
                ActionLog.log("TRA failed: " + error);
                throw new TclException(interp, error);
            }
            interp.setResult("");
            ActionLog.log("TRA OK");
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
