/*
 * Implements the Tcl command "perform RetrieveTdf", which downloads a Test Data File from a TAS
 * library into a local directory. The cmd method finds the library from argv[2] and argv[3],
 * builds the destination file from DEST_DIRECTORY and TDF_NAME, and reads an optional force flag.
 * The execute method refuses to overwrite an existing file unless forced, and requires the
 * directory to already exist. It then downloads the file through ClientConnection and returns null
 * or an error text, which cmd raises as a Tcl exception.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.comm.xml.system.LibraryInfo;

import java.io.File;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * RetrieveTdf sub-command.
 */
class PerformCommandRetrieveTdf extends BaseCommand
{
    public static final String USAGE="--Retrieves a Test Data File from the TAS\n\nUsage: perform RetrieveTdf LIBRARY_TYPE LIBRARY_VALUE TDF_NAME DEST_DIRECTORY < -force | -f > \n";

    @Override
    protected void cmd(Interp interp, TclObject[] argv) throws TclException
    {
        // Indexes 2 to 5 hold the library type, library value, file name and directory; index 6
        // may hold the flag.
        if (argv.length < 6)
        {
        	ActionLog.log("Invalid Arguments");
            throw TclUtil.InvalidArguments(USAGE);
        }
        String command = argv[1].toString().toLowerCase();
        if (command.equals("retrievetdf"))
        {
        	// BaseCommand.findLibrary reads the library arguments starting at index 2; null means
        	// no library could be resolved.
        	LibraryInfo library = BaseCommand.findLibrary(argv, 2);
       		if (library == null)
       		{
                throw TclUtil.InvalidArguments("No Library Specified," + "\n" + USAGE);
       		}
            String sourceFileName = argv[4].toString();
            String destinationDirectory = argv[5].toString();
       		// execute builds the server path from destinationFile.getName(), so only the last path
       		// component of TDF_NAME reaches the download URL.
       		File destinationFile= new File(destinationDirectory, sourceFileName);
       		boolean force = false;
       		// A seventh word other than -force or -f is rejected; words beyond it are ignored.
       		if (argv.length > 6)
       		{
       			String option = argv[6].toString().toLowerCase();
       			if ("-force".equals(option) || "-f".equals(option))
       			{
       				force = true;
       			}
       			else
       			{
                    throw TclUtil.InvalidArguments(USAGE);
       			}
       		}

            String res = execute(destinationFile, library, force);
            if (res != null)
            {
            	throw TclUtil.GenericException(res);
            }
            interp.setResult("");
        }
        else
        {
        	ActionLog.log("invalid command");
            throw new TclException(interp, "Invalid command, " + USAGE);
        }
    }

    public final String execute(File destinationFile, LibraryInfo library, boolean force)
    {
        TclLoggedAction tlog = new TclLoggedAction("RetrieveTdfAction");

        ActionLog.log("PC.RetrieveTdf source=" + destinationFile.getAbsolutePath() + " lib=" + library + " force=" + force);
        tlog.progress.init("Retrieving TDF", "source=" + destinationFile.getAbsolutePath() + " lib="
                                          + library + " force=" + force);

        tlog.progress.update(10, "Validating");
        // Without force, an existing local file stops the download before any server request is
        // made.
        if (!force && destinationFile.exists())
        {
        	String error = "File exists at " + destinationFile.getAbsolutePath();
            ActionLog.log("perform failed: " + error);
            tlog.progress.update(error);
            tlog.progress.done();
            return error;
        }
        // Unlike PortCapture's Retrieve, this command creates no directories, so the parent must
        // already be a directory.
        if (!destinationFile.getParentFile().isDirectory())
        {
        	String error = "Destination directory does not exist: " + destinationFile.getParentFile().getAbsolutePath();
            ActionLog.log("perform failed: " + error);
            tlog.progress.update(error);
            tlog.progress.done();
            return error;
        }
        tlog.progress.update(25, "Downloading file from the TAS");
        // Example: library id 12 and file a.csv give "repo/files/uid12/a.csv".
        String fileUrl = "repo/files/uid" + library.getId() + "/" + destinationFile.getName();
        String er = "Error transferring " + destinationFile.getName() + " from the server: ";
        ServerResponse sr = ClientConnection.getInstance().downloadFile(fileUrl, destinationFile.getAbsolutePath(), 8 * 1000);
        // A null response means the connection itself failed, so ClientConnection's last error is
        // appended. A non-200 status appends the server's message. A 200 status clears er, so the
        // single check below handles both kinds of failure.
        if (sr == null)
        {
            er = er + ClientConnection.getInstance().getLastError();
        }
        else if (sr.getStatus() != 200)
        {
        	er += sr.getMessage();
        }
        else
        {
        	er = null;
        }
        if (er != null)
        {
            ActionLog.log("perform failed: " + er);
            tlog.progress.update(er);
            tlog.progress.done();
            return er;
        }
        // Success returns null, which cmd turns into an empty Tcl result.
        tlog.progress.update(95, "TDF Added");
        tlog.progress.done();
        ActionLog.log("perform: OK");
        return null;
    }

	@Override
	public boolean getHelp(Interp interp, int level, TclObject[] objv)
	{
		interp.setResult(USAGE);
		return true;
	}
}
