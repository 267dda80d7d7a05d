/*
 * Implements the Tcl command "perform AddSut HANDLE", which adds a system under test to the TAS.
 * cmd resolves the handle to a SutInfo and passes it to execute. execute runs Validate, sends a
 * SutRequest as XML and maps a missing or non-200 response to an error string. After a null
 * (successful) return, cmd finds the new SUT's id by matching its name against SystemResources,
 * stores it back in the SutInfo and returns it to Tcl.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.SystemResources;
import com.sseworks.sp.product.coast.comm.xml.system.SutInfo;
import com.sseworks.sp.product.coast.comm.xml.system.SutRequest;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

final class PerformCommandAddSut extends BaseCommand 
{
	/**
	 * Used both as the help text and as the tail of every argument error message.
	 */
	public static final String USAGE = "--Adds a System Under Test to the TAS\n\nUsage: perform AddSut SUT_INFO_HANDLE\n";
 
	@Override
	protected final void cmd(Interp interp, TclObject[] argv) throws TclException 
	{	    
		// Exactly three words are accepted: perform, the subcommand and one SUT info handle.
		if (argv.length != 3)
		{
            ActionLog.log("Invalid Arguments");
		    throw TclUtil.InvalidArguments(USAGE);
		}    		
		
		final String subcommand = argv[1].toString().toLowerCase();

		if (subcommand.equals("addsut"))
		{
			TclAccess obj = TclUtil.GetHandle(argv[2].toString());
			// Rejects both an unknown handle (null fails instanceof) and a handle of any other
			// type, with the same usage error.
			if (!(obj instanceof SutInfo))
			{
                ActionLog.log("Invalid Arguments");
    			throw TclUtil.InvalidArguments(USAGE);
			}
			SutInfo info = (SutInfo)obj;
			
            String error = execute(info);
            if (error != null)
            {
                // execute signals failure only by returning a message, so it is converted here
                // into a Tcl error for the script.
                throw TclUtil.GenericException(error);
            }
            else
            {
                // The id is taken from the first SUT in SystemResources with the same name; -1
                // marks no match, and a match updates the handle's object as well as the Tcl
                // result.
                SystemResources client = SystemResources.getInstance();
                int id = -1;
                String name = info.getName();
                for (int i=0; i < client.getSutCount(); ++i)
                {
                    if (name.equals(client.getSut(i).getName()))
                    {
                        id = client.getSut(i).getId();
                        break;
                    }
                }
                if (id >= 0)
                {
                    info.setId(id);
                    interp.setResult(id);
                }
                else
                {
                    // The add succeeded on the server but no SUT of that name was found in
                    // SystemResources, so the script gets a string instead of a number.
                    interp.setResult("Added, but ID not set");
                }
            }
		}
		else
		{
            ActionLog.log("invalid command");
		    throw new TclException(interp, "Invalid command, " + USAGE);
		}		    
    }

    /**
     * Execute the action of creating a SUT on the server
     * @param info The necessary fields filled out for creating the SUT
     * @return null for success, error message for failure.
     */
    public final String execute(SutInfo info) 
    {
        TclLoggedAction loggedAction = new TclLoggedAction("AddSutAction");

        ActionLog.log("PC.addSut name=" + info.getName() + " ip=" + info.getIp());
        
        loggedAction.progress.init("Adding SUT", "name=" + info.getName() + " ip=" + info.getIp());
        loggedAction.progress.update(10,"Validating");

        // At 10 percent progress the fields are checked; a failure ends the action here and the
        // request is never built.
        String errorMessage = Validate(info);
        if (errorMessage != null)
        {
            ActionLog.log("perform failed: " + errorMessage);
            loggedAction.progress.update(errorMessage);
            loggedAction.progress.done();
            return errorMessage;
        }
            
        loggedAction.progress.update(25,"Sending Request to the TAS");

        SutRequest request = new SutRequest();
        request.setInfo(info);
        // The request body is the SutInfo serialized to XML.
        ServerResponse response = ClientConnection.getInstance().sendRequest(
                0, 
                5, 
                "PRODUCT", 
                request.toXml(true), 
                15000L);
        // No response object: the connection's last error explains why, so it is included in the
        // message.
        if (response == null)
        {
            errorMessage = "Error sending request to the server: " + ClientConnection.getInstance().getLastError();
            ActionLog.log("perform failed: " + errorMessage);
            loggedAction.progress.update(errorMessage);
            loggedAction.progress.done();
            return errorMessage;
        }
        
        // Check the response that the add SUT was successful
        if (response.getStatus() != 200)
        {
        	errorMessage = response.getMessage();
            loggedAction.progress.update(95,"Response: " + response.getMessage());            
            loggedAction.progress.done();
            ActionLog.log("perform failed: " + errorMessage);
            return errorMessage;
        }

        loggedAction.progress.update(95,"SUT Added");            
        loggedAction.progress.done();
        ActionLog.log("perform: OK");
        return null;    // null is success
    }

    /**
     * Validate the fields of the specified SutInfo.
     * @param info The information to verify
     * @return Null for success. Else the error message of the first field that failed verification
     */
    public static String Validate(SutInfo info)
    {
        // Checked in this order, returning the first failure: name, IP, management IP, username,
        // password.
        if (!SutInfo.ValidateName(info.getName()))
            return "Invalid SUT Name\nNo leading or trailing spaces\nMaximum length 64 characters";
        if (!SutInfo.ValidateIpAddress(info.getIp()))
            return "Invalid IP";
        // The management address goes through the same IP validator as the main IP.
        if (!SutInfo.ValidateIpAddress(info.getMgmtIp()))
            return "Invalid Management IP";
        if (!SutInfo.ValidateUserName(info.getUsername()))
            return "Invalid Username - Maximum length is 30 characters";
        if (!SutInfo.ValidatePassword(info.getPassword()))
            return "Invalid Password - Maximum length is 16 characters";
        return null;
    }
    
    /**
     * The help text is the same usage string shown on argument errors.
     */
    @Override
    public final boolean getHelp(Interp interp, int argc, TclObject[] argv)
    {
        interp.setResult(USAGE);    		    
        return true;
    }
}
