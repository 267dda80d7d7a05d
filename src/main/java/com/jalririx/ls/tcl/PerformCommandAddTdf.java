/*
 * Implements "perform AddTdf SOURCE LIBRARY_TYPE LIBRARY_VALUE [-force|-f]", which uploads a local
 * test data file into a repository library on the TAS. cmd parses the arguments and resolves the
 * library with findLibrary. execute then checks the local file, optionally asks the TAS whether a
 * file of that name is already in the library, and finally sends the file into a path built from
 * the library id. checkRemoteFileExists gives three kinds of result that execute must tell apart:
 * null for absent, empty for present, and any other text for an error. A successful upload leaves
 * an empty Tcl result.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.comm.xml.system.ListFilesRequest;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.comm.xml.system.LibraryInfo;
import com.sseworks.sp.product.coast.comm.xml.system.RepositoryItemInfo;
import com.sseworks.sp.product.coast.comm.xml.system.QueryRepositoryResponse;

import java.io.File;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

class PerformCommandAddTdf extends BaseCommand 
{
    /**
     * Shown by getHelp and appended to argument errors; the force option is optional.
     */
    public static final String USAGE = "--Adds a Test Data File to the TAS\n\nUsage: perform AddTdf SOURCE_FILE_PATHNAME LIBRARY_TYPE LIBRARY_VALUE < -force | -f > \n";
 
	@Override
	protected void cmd(Interp interp, TclObject[] argv) throws TclException 
	{	    
		// At least five words are needed: perform, the subcommand, the source path and the two
		// library arguments.
		if (argv.length < 5)
		{
            ActionLog.log("Invalid Arguments");
			throw TclUtil.InvalidArguments(USAGE);
		}    		
		
		final String subcommand = argv[1].toString().toLowerCase();

		if (subcommand.equals("addtdf"))
		{    			
			String srcFile = argv[2].toString();
			
			// findLibrary reads the library arguments starting at index 3; a null result means no
			// library was identified and the command stops before touching any file.
			LibraryInfo info = findLibrary(argv, 3);
            if (info == null) throw TclUtil.InvalidArguments("No Library Specified,\n" + USAGE);
			
			boolean force = false;
			// Only argv[5] is examined; any other value there is an argument error, and words
			// after it are not checked.
			if (argv.length > 5)
			{
			    String option = argv[5].toString().toLowerCase();
                if ("-force".equals(option) ||
                           "-f".equals(option))
			    {
                    force = true;
			    }
			    else
			    {
			        throw TclUtil.InvalidArguments(USAGE);
			    }
			}
			
			String error = execute(srcFile, info, force);
            if (error != null)
            {
                throw TclUtil.GenericException(error);
            }
            else
            {
                // An upload has no id to report, so success returns an empty string.
                interp.setResult("");
            }
		}
		else
		{
            ActionLog.log("invalid command");
		    throw new TclException(interp, "Invalid command, " + USAGE);
		}		    
    }

    /**
     * Copy the specified test data file to the TAS 
     * @param srcFile   The full file path of the file to copy
     * @param info      The library in which to install the test data file
     * @param force     If true, then the file will be copied if it already exists
     * @return null for success, error message for failure.
     */
    public final String execute(String srcFile, LibraryInfo info, boolean force) 
    {               
        TclLoggedAction loggedAction = new TclLoggedAction("AddTdfAction");
        ActionLog.log("PC.addTdf source=" + srcFile + " lib=" + info + " force=" + force);
        loggedAction.progress.init("Adding TDF", "source=" + srcFile + " lib=" + info + " force=" + force);
        loggedAction.progress.update(10,"Validating");

        File src = new File(srcFile);
        // A missing path and a directory both fail here with the same message.
        if (!src.exists() || !src.isFile())
        {
            String errorMessage = "Source file at " + srcFile + " does not exist";
            ActionLog.log("perform failed: " + errorMessage);
            loggedAction.progress.update(errorMessage);
            loggedAction.progress.done();
            return errorMessage;
        }
        
        final String fileName = src.getName();
        // matches() requires the whole name to fit the pattern, so this only rejects a
        // three-character name of the form '#', a non-slash character, '#', e.g. "#a#".
        if (fileName.matches("#[^/]#"))
        {
            String errorMessage = "Destination filename is invalid for Linux " + fileName;
            ActionLog.log("perform failed: " + errorMessage);
            loggedAction.progress.update(errorMessage);
            loggedAction.progress.done();
            return errorMessage;
        }
        // Check File size
        final long MAX_SIZE = 100*1024*1024;
        if (src.length() > MAX_SIZE)
        {
            String errorMessage = "File is too large, the system only supports files up to 100M";
            ActionLog.log("perform failed: " + errorMessage);
            loggedAction.progress.update(errorMessage);
            loggedAction.progress.done();
            return errorMessage;
        }
        
        // With force set, the existence check is skipped and the upload simply proceeds.
        if (!force)
        {
            loggedAction.progress.update(15, "Checking for overwrite");
            
            // When not forcing, any failure of the existence check, not only an existing file,
            // aborts the add.
            String error = checkRemoteFileExists(info.getId(), fileName);
            if (error != null)
            {
                // Exists
                if (error.length() == 0) error = "File " + fileName + " exists on the TAS";
                ActionLog.log("perform failed: " + error);
                loggedAction.progress.update(error);
                loggedAction.progress.done();
                return error;
            }
        }
        
        loggedAction.progress.update(25, "Uploading file to the TAS");
        // The destination is derived from the library id, e.g. id 7 and file a.tdf give
        // repo/files/uid7/a.tdf.
        String destFile = "repo/files/uid" + info.getId() + "/" + fileName;
        String errorMessage = null;
        String lead = "Error transferring " + src.getName() + " to the server: ";        
        ServerResponse resp = ClientConnection.getInstance().sendFile(src.getAbsolutePath(), destFile, 8000);
        // A null response and a non-200 status both become an error prefixed with the file name.
        if (resp == null)
        {
            errorMessage = lead + ClientConnection.getInstance().getLastError();            
        }
        else if (resp.getStatus() != 200)
        {
            errorMessage = lead + resp.getMessage();            
        }
        
        if (errorMessage != null)
        {
            ActionLog.log("perform failed: " + errorMessage);
            loggedAction.progress.update(errorMessage);            
            loggedAction.progress.done();
            return errorMessage;
        }        
            
        loggedAction.progress.update(95, "TDF Added");
        loggedAction.progress.done();
        ActionLog.log("perform: OK");
        return null;
    }

    /**
     * Lists the files in the library's root and compares names exactly. It returns null if none
     * matches, "" if one does, or a non-empty error text if the request, the status or the parse
     * fails.
     */
    private static String checkRemoteFileExists(int libraryId, String fileName)
    {
        ListFilesRequest req = new ListFilesRequest();
        QueryRepositoryResponse qr = new QueryRepositoryResponse();
        // Send the request to the TAS
        // Request the list of files on the TAS that are in this repository library
        req.setLibraryId(libraryId);
        // An empty path asks for the library's top level only, so names in subdirectories are not
        // compared.
        req.setPath("");        
        ServerResponse response = ClientConnection.getInstance().sendRequest(0, 
                                                                             34, 
                                                                             "PRODUCT", 
                                                                             req.toXml(true), 10000L);
        if (response == null) return "Error sending list files request message to the server: " + ClientConnection.getInstance().getLastError();            
        
        // Success needs both status 200 and the message "OK"; anything else is returned as an
        // error.
        if (response.getStatus() == 200 && response.getMessage().equals("OK"))
        {
            // Parse response
            if (!qr.parse(response.getBody())) return "Error parsing response: " + qr.getParseError();            
            for (RepositoryItemInfo ii : qr.getItems())
            {
                if (ii.getName().equals(fileName))
                {
                    return ""; // exists
                }
            }
            // No listed item had this name, so the upload may proceed.
            return null;
        }
        else
        {
            // Error response
            return "Error: " + response.getMessage();
        }
    }
    
    
    @Override
    public boolean getHelp(Interp interp, int argc, TclObject[] argv)
    {
        interp.setResult(USAGE);
        return true;
    }
}
