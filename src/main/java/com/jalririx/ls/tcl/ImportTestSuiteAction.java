/*
 * Runs a test suite import against the server as a fixed sequence of ClientConnection requests:
 * take the import lock, upload the file, read the suite's name, version and type, verify settings,
 * optionally change the target library or rename, then process the import. Each step records a
 * failure in the inherited error field, and importTestSuite checks that field after every step. On
 * a failure after the lock step it sends an unlock, reports progress and returns the message; it
 * returns null on success. The upload goes to the fixed remote path import/import.ste, and none of
 * the later requests names a file, so the steps must run in this order.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.comm.xml.system.RequestPdu;
import com.sseworks.sp.comm.xml.system.ResponsePdu;
import com.sseworks.sp.comm.xml.system.NameValue;
import com.sseworks.sp.comm.xml.system.ParameterList;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.comm.xml.system.LibraryInfo;
import com.sseworks.sp.product.coast.comm.xml.system.ImportResultPdu;

import java.io.File;
import java.util.List;

class ImportTestSuiteAction extends TclLoggedAction
{
	/**
	 * Ten minutes (1000 * 60 * 10 = 600000 ms), used for every request except the lock.
	 */
	public static final int TIMEOUT_IMPORT = (1000 * 60 * 10);
	/**
	 * Twenty seconds, used only for the lock request.
	 */
	public static final int TIMEOUT_LOCK = 20000;
	
	private File suiteFile;
	private LibraryInfo targetLibrary;
	private String renameTo;
	private boolean force;
	private boolean doNotClearSuts;
	private boolean doNotClearTestNodes;
	private boolean doNotClearTestServerIds;
	private boolean includeSuts;
	
	/**
	 * Starts as "" so that, until readTestSuite fills it, every "DEEP" check treats the suite as
	 * user created.
	 */
	private String suiteType = "";
	private String suiteName;
	private String suiteVersion;
	
	/**
	 * Controls whether logSettings writes anything; it is recomputed in importTestSuite before the
	 * settings step.
	 */
	private boolean verbose = true;
	
	public ImportTestSuiteAction(File suiteFile, LibraryInfo targetLibrary, String renameTo, 
			boolean force, boolean clearSuts, boolean clearTestNodes, boolean clearTestServerIds, boolean includeSuts)
	{
		super("ImportTestSuiteAction");
		this.suiteFile = suiteFile;
		this.targetLibrary = targetLibrary;
		this.renameTo = renameTo;
		this.force = force;
		// SUTs are kept when clearing is off or when SUTs are included. For example clearSuts=true
		// with includeSuts=true still gives true.
		this.doNotClearSuts = !clearSuts || includeSuts;
		this.doNotClearTestNodes = !clearTestNodes;
		this.doNotClearTestServerIds = !clearTestServerIds;
		this.includeSuts = includeSuts;
	}
	
	/**
	 * Returns null on success or the error text. The progress percentages rise from 5 to 100 and
	 * every exit calls progress.done().
	 */
	public final String importTestSuite()
	{
		ActionLog.log("ITSA.importing");

		progress.init("Importing Test Suite", suiteFile.toString());
		progress.update(5, "Obtaining Lock to Import Test Suite to TAS" + " forced=" + force);

		// A lock failure returns without sending an unlock, unlike every later failure path.
		lockImport(force);
		if (error != null)
		{
			ActionLog.log("Lock failed: " + error);
			progress.update(error);
			progress.done();
			return error;
		}		

		progress.update(10, "Sending Test Suite to TAS");
		transferTestSuite();
		if (error != null)
		{
			releaseLock();
			ActionLog.log("Upload failed: " + error);
			progress.update(error);
			progress.done();
			return error;
		}		
		
		progress.update(24, "Test Suite Uploaded");
		progress.update(25, "Initiating Reading of the Test Suite");
		// On success this fills suiteName, suiteVersion and suiteType, which the checks and
		// messages below read.
		String readError = readTestSuite(1);
		if (error != null)
		{
			releaseLock();
			ActionLog.log("Reading Test Suite failed: " + error);
			progress.update(error);
			progress.done();
			return error;
		}		
		
		progress.update(30, "Test Suite Name: " + suiteName + " version: " + suiteVersion);
				
		// Any type other than "DEEP", including the initial "", needs a target library.
		if (!"DEEP".equals(suiteType) && targetLibrary == null)
		{
			releaseLock();
			error = "User created Test Suites require a target library";
			ActionLog.log("User Created Test Suite Import failed: " + error);
			progress.update(error);
			progress.done();
			return error;
		}
		
		progress.update(35, "Verifying licensing and imported items");
		// True when there is no target library, or the library id is 0 and there is no rename. For
		// example id 0 with renameTo "" gives true, and id 7 gives false until the retarget branch
		// sets it. renameTo must be non-null whenever targetLibrary is set, because length() is
		// called on it.
		verbose = (targetLibrary == null || (targetLibrary.getId() == 0 && renameTo.length() == 0));
		// An empty string, not null, is passed, so the request still carries a "license"
		// parameter.
		String licenseError = testSuiteSettings(1, "");
		if (error != null)
		{
			releaseLock();
			ActionLog.log("Verifying Test Suite failed: " + error);
			progress.update(error);
			progress.done();
			return error;
		}				
		    
		if (!"DEEP".equals(suiteType))
		{
			if (targetLibrary == null)
			{
				releaseLock();
				error = "Target Library must be provided for user created test suites";
				ActionLog.log("Import failed: " + error);
				progress.update(error);
				progress.done();
				return error;
			}
	
			// Retargeting is skipped for library id 0 with no new name, leaving the suite's own
			// library and name in place.
			if (targetLibrary.getId() != 0 || renameTo.length() > 0)
			{
				verbose = true;
				progress.update(35, "Setting target library " + targetLibrary +
									" and/or renaming: " + renameTo +
									" DoNotClearTestNodes=" + doNotClearTestNodes +
									" DoNotClearSuts=" + doNotClearSuts +
									" DoNotClearTestServerIds=" + doNotClearTestServerIds +
									" IncludeSuts=" + includeSuts);
				
				// rename and/or change target library
				setTargetLibrary(targetLibrary.getId(), renameTo);
				if (error != null)
				{
					releaseLock();
					ActionLog.log("Setting target library or renaming failed: " + error);
					progress.update(error);
					progress.done();
					return error;
				}				
			}
		}
		
		progress.update(55, "Processing the import");
		processImport();
		if (error != null)
		{
			releaseLock();
			// The server's detailed message is replaced with this fixed text before it is logged
			// and returned.
			error = "Failed to import test suite";
			ActionLog.log("ITSA.failed: " + error);
			progress.update("Test Session is not valid: " + error);
			progress.done();
			return error;
		}
		
		ActionLog.log("ImportTestSuite: ok");
		
		progress.update(100, "Test Suite imported");
		progress.done();
		return null;
	}
	

	/**
	 * Attempt to lock the import tool
	 */
	private void lockImport(boolean forceFlag)
	{
		// Sends the lock request with a force_flag parameter carrying forceFlag as "true" or
		// "false". A null response records the connection's last error. A 200 status with "BUSY"
		// records a locked-by-another-user message, and a 200 status with any reply other than
		// "OK" records that reply. Any other status records the server message. error is only
		// written on failure.
		RequestPdu lPdu = new RequestPdu();
		ResponsePdu mPdu = new ResponsePdu();
		
		// import lock request
		lPdu.setCommand(99);
		String fv = "force_flag";
		String rv = String.valueOf(forceFlag);
		
		ParameterList parmsWrapper = new ParameterList();
		NameValue nameValuePair = new NameValue(fv, rv); 
		parmsWrapper.add(nameValuePair); 
		
		lPdu.setParameters(parmsWrapper.toXml(false));
		
		ServerResponse serverResponse = ClientConnection.getInstance().sendRequest(0, 22, "PRODUCT", lPdu.toXml(true), TIMEOUT_LOCK);
        if (serverResponse == null)
        {
        	error = "Error sending Lock Import Test Suite request to the server: " + ClientConnection.getInstance().getLastError();
        }
        else if (serverResponse.getStatus() == 200)
        {
            if ("BUSY".equals(serverResponse.getMessage()))
        	{
        		error = "Imports are currently locked by another user";
        	}
        	else if (!"OK".equals(serverResponse.getMessage()))
        	{
        		error = serverResponse.getMessage();
        	}
        }
        else
        {
        	error = serverResponse.getMessage();
        }
	}
	
	/**
	 * Transfer the Test Suite file to the server
	 */
	private void transferTestSuite()
	{
		// error is pre-filled with the prefix, then either extended with the cause or cleared to
		// null on a 200 response.
		error = "Error transferring " + suiteFile.getName() + " to the server: ";
		ServerResponse fileSendResponse = ClientConnection.getInstance().sendFile(suiteFile.getAbsolutePath(), "import/import.ste", 8000);
        if (fileSendResponse == null)
        {
        	error = error + ClientConnection.getInstance().getLastError();
        }
        else if (fileSendResponse.getStatus() != 200)
        {
        	error = error + fileSendResponse.getMessage();
        }
        else
        {
        	error = null;
        }
	}
	
	/**
	 * Initiates reading the test suite.
	 * 
	 * @return null if successful or an error message
	 */
	private String readTestSuite(int timeout)
	{
		RequestPdu lPdu = new RequestPdu();
		ResponsePdu mPdu = new ResponsePdu();
		
		// This flag is sent under the name force_flag, the same parameter name the lock request
		// uses.
		boolean dl_only_flag = true;
		
		// import, read request
		lPdu.setCommand(0);
		
		String fv = "force_flag";
		String rv = Boolean.toString(dl_only_flag);
		
		ParameterList parmsWrapper = new ParameterList();
		NameValue nameValuePair = new NameValue(fv, rv); 
		parmsWrapper.add(nameValuePair);
		
		lPdu.setParameters(parmsWrapper.toXml(false));
		
        // Only a 200 status with "OK" and a body that parses leads to reading the suite details;
        // every other outcome sets error.
        ServerResponse serverResponse = ClientConnection.getInstance().sendRequest(0, 22, "PRODUCT", lPdu.toXml(true), TIMEOUT_IMPORT);
        if (serverResponse == null)
        {
        	error = "Error sending Start Import Test Suite request to the server: " + ClientConnection.getInstance().getLastError();
        }
        else if (serverResponse.getStatus() == 200)
        {
            if ("BUSY".equals(serverResponse.getMessage()))
        	{
        		error = "Imports are currently locked by another user";
        	}
            else if ("OK".equals(serverResponse.getMessage()))
            {
            	if (mPdu.parse(serverResponse.getBody()) == false)
            	{
            		error = mPdu.getParseError();
            	}
            	else
            	{
            		parmsWrapper.parse(mPdu.getParameters());

            		// The details are read by position, index 0 as name, 1 as version and 2 as
            		// type, so a reply with fewer than three items throws
            		// IndexOutOfBoundsException.
            		List<NameValue> details = parmsWrapper.getItems();
                    suiteName = (String) details.get(0).getValue();
                    suiteVersion = (String) details.get(1).getValue();
                    suiteType = (String) details.get(2).getValue();
            	}
            }
        	else
        	{
        		error = serverResponse.getMessage();
        	}
        }
        else
        {
        	error = serverResponse.getMessage();
        }
        return error;
	}
	
	/**
	 * A null license sends the request with no parameters; any non-null value, "" included, is
	 * sent as a "license" parameter. On a 200 "OK" reply whose body parses, the returned settings
	 * go to logSettings. Otherwise error is set and returned.
	 */
	private String testSuiteSettings(int command, String license)
	{
		RequestPdu lPdu = new RequestPdu();
		ResponsePdu mPdu = new ResponsePdu();
		lPdu.setCommand(command);
		
		ParameterList parmsWrapper = null;
		if (license != null)
		{
            NameValue nameValuePair = new NameValue("license", license);
			parmsWrapper = new ParameterList();
			parmsWrapper.add(nameValuePair); 
			lPdu.setParameters(parmsWrapper.toXml(false));
		}
		
        ServerResponse serverResponse = ClientConnection.getInstance().sendRequest(0, 22, "PRODUCT", lPdu.toXml(true), TIMEOUT_IMPORT);
        if (serverResponse == null)
        {
        	error = "Error sending Test Suite License Key message to the server: " + ClientConnection.getInstance().getLastError();
        }
        else if (serverResponse.getStatus() != 200 || !"OK".equals(serverResponse.getMessage()))
        {
        	error = serverResponse.getMessage();
        }
        else
        {
        	if (mPdu.parse(serverResponse.getBody()))
        	{
        		parmsWrapper = new ParameterList();
        		parmsWrapper.parse(mPdu.getParameters());
        		
        		logSettings(parmsWrapper.getItems());
        	}
        	else
        	{
        		error = mPdu.getParseError();
        	}
        }
        return error;
	}
	
	/**
	 * Sets the target library and/or the new name of the test suite
	 */
	private String setTargetLibrary(int libraryId, String newName)
	{
		RequestPdu lPdu = new RequestPdu();
		ResponsePdu mPdu = new ResponsePdu();
		lPdu.setCommand(5);
		
		// The first pair uses the new name as its name and the library id as its value. For
		// example renameTo "X" with id 7 sends ("X", "7"), and no rename sends an empty name.
		NameValue nameValuePair = new NameValue(newName, Integer.toString(libraryId));
		ParameterList parmsWrapper = new ParameterList();
		parmsWrapper.add(nameValuePair); 
		// Each option flag is added as a "true" pair only when it is set; cleared options are
		// simply omitted.
		if (doNotClearTestNodes)
		{
			nameValuePair = new NameValue("DoNotClearTestNodes",  "true");
			parmsWrapper.getItems().add(nameValuePair);
		}
		// includeSuts was already folded into doNotClearSuts by the constructor, so this test
		// matches doNotClearSuts alone.
		if (doNotClearSuts || includeSuts)
		{
			nameValuePair = new NameValue("DoNotClearSuts",  "true");
			parmsWrapper.getItems().add(nameValuePair);
		}
		if (doNotClearTestServerIds)
		{
			nameValuePair = new NameValue("DoNotClearTestServerIds",  "true");
			parmsWrapper.getItems().add(nameValuePair);
		}
		if (includeSuts)
		{
			nameValuePair = new NameValue("IncludeSuts",  "true");
			parmsWrapper.getItems().add(nameValuePair);
		}
		lPdu.setParameters(parmsWrapper.toXml(false));
		
        ServerResponse serverResponse = ClientConnection.getInstance().sendRequest(0, 22, "PRODUCT", lPdu.toXml(true), TIMEOUT_IMPORT);
        if (serverResponse == null)
        {
        	error = "Error sending Test Suite ReDisplay message to the server: " + ClientConnection.getInstance().getLastError();
        }
        else if (serverResponse.getStatus() == 200)
        {
        	if (!"OK".equals(serverResponse.getMessage()))
        	{
        		error = "Error switching target libraries: " + serverResponse.getMessage();
        	}
        	else if (!mPdu.parse(serverResponse.getBody()))
        	{
        		error = mPdu.getParseError();
        	}
        	else
        	{
        		parmsWrapper.parse(mPdu.getParameters());
        		logSettings(parmsWrapper.getItems());
        	}
        }
        else
        {
        	error = serverResponse.getMessage();
        }
        return error;
	}
	
	/**
	 * Issues the command to process the import
	 */
	private void processImport()
	{
		// On a 200 "OK" reply whose body parses as an ImportResultPdu, it logs the suite's name,
		// version and type and the server's summary at LOG_IMPORTANT. Otherwise error holds the
		// server message or the parse error.
		RequestPdu lPdu = new RequestPdu();
		ImportResultPdu gPdu = new ImportResultPdu();
		lPdu.setCommand(2);		
       
        ServerResponse serverResponse = ClientConnection.getInstance().sendRequest(0, 22, "PRODUCT", lPdu.toXml(true), TIMEOUT_IMPORT);
        if (serverResponse == null)
        {
        	error = "Error sending Process Import request message to the server: " + ClientConnection.getInstance().getLastError();
        }
        else if (serverResponse.getStatus() != 200 || !"OK".equals(serverResponse.getMessage()))
        {
        	error = serverResponse.getMessage();
        }
        else
        {
        	if (gPdu.parse(serverResponse.getBody()))
        	{
        		TclUtil.Log(TclUtil.LOG_IMPORTANT, "Imported TestSuite: " + suiteName + " (" + suiteVersion + ")" + "-" + suiteType);
        		TclUtil.Log(TclUtil.LOG_IMPORTANT, gPdu.getSummary());
        	}
        	else
        	{
        		error = gPdu.getParseError();
        	}
        }
	}

	
	/**
	 * Sends the unlock request and ignores the response, so a failed unlock does not change the
	 * error returned by importTestSuite.
	 */
	private static void releaseLock()
	{
		RequestPdu lPdu = new RequestPdu();
		
		// import unlock request
		lPdu.setCommand(4);
		
		ClientConnection.getInstance().sendRequest(0, 22, "PRODUCT", lPdu.toXml(true), TIMEOUT_IMPORT);
	}
	
	/**
	 * When verbose is set, writes one "name : value" line per item as a single LOG_MAJOR entry;
	 * otherwise nothing is logged.
	 */
	private void logSettings(List<NameValue> details)
	{
	    if (verbose)
	    {
	        StringBuilder msg = new StringBuilder();
	        for (int i = 0; i < details.size(); ++i)
	        {
	            msg.append(details.get(i).getName() + " : " + details.get(i).getValue() + "\n");
	        }
	        TclUtil.Log(TclUtil.LOG_MAJOR, msg.toString());
	    }
	}
}
