/*
 * Implements the Tcl "perform ImportTestSuite" command. cmd first requires argv[2] to be an
 * existing regular file. With only that path, it passes no library (libInfo stays null) and
 * default flags. Otherwise it reads a library selection starting at argv[3], then option flags
 * from argv[5] onward. It hands everything to ImportTestSuiteAction and converts a non-null error
 * string from importTestSuite into a Tcl exception.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.comm.xml.system.LibraryInfo;
import com.sseworks.sp.product.coast.comm.xml.system.RepositoryItemInfo;

import java.io.File;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

class PerformCommandImportTestSuite extends BaseCommand
{
    /**
     * The option constants are lowercase because each argument is lowercased before comparison, so
     * "-clearSutParameters" from the usage matches ARG_CLR_SUT.
     */
    public static final String ARG_FORCE = "-force";

    public static final String ARG_PREFIX = "-prefix";
    public static final String ARG_SUFFIX = "-suffix";

    public static final String ARG_CLR_SUT = "-clearsutparameters";
    public static final String ARG_CLR_NODE = "-cleartestnodes";
    public static final String ARG_INCL_SUT = "-includesuts";
    public static final String ARG_KEEP_TS_IDS = "-maintaintestserverids";

    public static final String USAGE =
            "--Imports a test suite\n"
          + "\n"
          + "Usage: perform ImportTestSuite TEST_SUITE_FILE_PATHNAME \n"
          + "       < LIBRARY_TYPE LIBRARY_VALUE [" + ARG_FORCE + "]"
          + " [" + ARG_PREFIX + " RENAME_PREFIX | " + ARG_SUFFIX + " RENAME_SUFFIX]"
          + " [-clearSutParameters | -includeSuts]"
          + " [-clearTestNodes]"
          + " [-maintainTestServerIds] >\n"
          + "\n"
          + "Examples:\n"
          + "\n"
          + "User test suites require the library, a rename prefix/suffix is optional:\n"
          + "ls::perform ImportTestSuite c:/testsuite.ste -userLibraryName user1\n"
          + "ls::perform ImportTestSuite c:/testsuite.ste -libraryId -22 -prefix Test1_\n"
          + "ls::perform ImportTestSuite c:/testsuite.ste -libraryId -22 " + ARG_FORCE + "\n"
          + "ls::perform ImportTestSuite c:/testsuite.ste -libraryId -22 -includeSuts -clearTestNodes\n"
          + "\n"
          + "Official test suites require only the test suite file pathname:\n"
          + "ls::perform ImportTestSuite c:/COAST_7.0.0.10.ste";

    @Override
    protected void cmd(Interp interp, TclObject[] argv) throws TclException
    {
        // At least the command, the subcommand and the file path must be present.
        if (argv.length < 3)
        {
            throw TclUtil.InvalidArguments(USAGE);
        }

        String cmd = argv[1].toString().toLowerCase();

        if (cmd.equals("importtestsuite"))
        {
            int i;
            String error;
            File pathname = new File(argv[2].toString());

            if (! pathname.exists() || ! pathname.isFile())
            {
                ActionLog.log("invalid FILE_PATHNAME, not a valid Test Suite file");
                throw TclUtil.InvalidArguments("FILE_PATHNAME is not a valid Test Suite file" + "\n" + USAGE);
            }

            // clrTsIds starts true, so test server ids are cleared unless -maintainTestServerIds
            // is given; the other flags start false.
            boolean force = false, clrNodes = false, clrSutParams = false,
                    inclSuts = false, clrTsIds = true;
            // An empty renameSpec means no rename; otherwise it is "p" or "s" followed by the
            // prefix or suffix text.
            String renameSpec = "";
            LibraryInfo libInfo = null;

            // Check for <LIBRARY_TYPE> <LIBRARY_VALUE>
            if (argv.length > 3)
            {
                // findLibrary is given index 3, and the option loop starting at 5 assumes the
                // library type and value occupy argv[3] and argv[4].
                if ((libInfo = findLibrary(argv, 3)) == null)
                {
                    throw TclUtil.InvalidArguments("No Library Specified" + "\n" + USAGE);
                }

                if (argv.length > 5)
                {
                    // Tracks whether a rename was already given, so a second -prefix or -suffix is
                    // rejected instead of silently replacing the first.
                    boolean pre_or_suff_set = false;
                    String arg;

                    // Check for optional parameters ("-force", "-prefix/-suffix PREFIX|SUFFIX", ...)
                    for (i = 5; i < argv.length; ++i)
                    {
                        arg = argv[i].toString().toLowerCase();
                        if (ARG_FORCE.equals(arg))
                        {
                            force = true;
                        }
                        else if (ARG_PREFIX.equals(arg)|| ARG_SUFFIX.equals(arg))
                        {
                            if (pre_or_suff_set)
                            {
                                throw TclUtil.InvalidArguments("Invalid argument, only one rename parameter (-prefix/-suffix) can be specified" + "\n" + USAGE);
                            }
                            pre_or_suff_set = true;
                            // The value is the next word, and advancing i here makes the loop skip
                            // it; a rename flag in last position has no value and is an error.
                            if (++i == argv.length)
                            {
                                throw TclUtil.InvalidArguments("Invalid Prefix or Suffix" + "\n" + USAGE);
                            }
                            // The value is checked as a repository name before tagging; for
                            // example, "-prefix Test1_" gives renameSpec "pTest1_".
                            if ((error = RepositoryItemInfo.IsValidName(renameSpec = argv[i].toString())) != null)
                            {
                                throw TclUtil.InvalidArguments("Invalid Prefix or Suffix, " + error + "\n" + USAGE);
                            }
                            if (ARG_PREFIX.equals(arg))
                            {
                                renameSpec = "p" + renameSpec; // "p" for prefix
                            }
                            else
                            {
                                renameSpec = "s" + renameSpec; // "s" for suffix
                            }
                        }
                        else if (ARG_CLR_SUT.equals(arg))
                        {
                            clrSutParams = true;
                        }
                        else if (ARG_CLR_NODE.equals(arg))
                        {
                            clrNodes = true;
                        }
                        else if (ARG_INCL_SUT.equals(arg))
                        {
                            inclSuts = true;
                        }
                        else if (ARG_KEEP_TS_IDS.equals(arg))
                        {
                            clrTsIds = false;
                        }
                        else
                        {
                            // Any other word is rejected, including a stray value, and the message
                            // quotes it in its original case.
                            throw TclUtil.InvalidArguments("Invalid argument (" + argv[i].toString() + ")" + "\n" + USAGE);
                        }
                    }

                    // This check runs after the loop, so the two flags conflict in either order.
                    if (inclSuts && clrSutParams)
                    {
                        throw TclUtil.InvalidArguments("Invalid argument, -clearSutParameters and -includeSuts are mutually exclusive" + "\n" + USAGE);
                    }
                }
            }
            ImportTestSuiteAction action = new ImportTestSuiteAction(pathname, libInfo, renameSpec, force, clrSutParams, clrNodes, clrTsIds, inclSuts);
            // A null result from importTestSuite means success; any text is the failure reason.
            if ((error = action.importTestSuite()) != null)
            {
                ActionLog.log("TestSuiteImport failed: " + error);
                throw new TclException(interp, error);
            }
            else
            {
                // On success the Tcl result is set to an empty string.
                interp.setResult("");
                ActionLog.log("perform: OK");
            }
        }
        else
        {
            ActionLog.log("invalid command");
            // The message shows the lowercased subcommand, not the text as typed.
            throw new TclException(interp, "Invalid command: " + cmd);
        }
    }

    @Override
    public boolean getHelp(Interp interp, int argc, final TclObject[] argv)
    {
        // Help always answers with the usage text and reports it as handled.
        interp.setResult(USAGE);
        return true;
    }
}
