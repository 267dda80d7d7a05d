/*
 * Implements the Tcl command "perform AddSimnovator HANDLE". cmd checks the arguments and resolves
 * the handle to a SimnovatorInfo. execute validates it and sends it to the TAS as an XML request.
 * On success, cmd looks the new entry up by name in SystemResources to learn its id. Validate runs
 * inside execute before anything is sent, so a bad field stops the action with no server traffic.
 * Errors come back from execute as a non-null string, which cmd turns into a Tcl exception, and
 * progress and the action log are updated at each step.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.SystemResources;
import com.sseworks.sp.product.coast.comm.xml.external.devices.SimnovatorRequest;
import com.sseworks.sp.product.coast.comm.xml.external.devices.SimnovatorInfo;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

final class PerformCommandAddSimnovator extends BaseCommand 
{
	/**
	 * Returned by getHelp and appended to every argument error, so this text is the syntax the
	 * user sees.
	 */
	public static final String USAGE = "--Adds a Simnovator to the TAS\n\nUsage: perform AddSimnovator SIMNOVATOR_INFO_HANDLE\n";
 
	@Override
	protected final void cmd(Interp interp, TclObject[] argv) throws TclException 
	{	    
		// argv must hold exactly the command word, the subcommand and the handle, e.g. {perform,
		// AddSimnovator, h1}; any other count is rejected before the handle is looked up.
		if (argv.length != 3)
		{
            ActionLog.log("Invalid Arguments");
		    throw TclUtil.InvalidArguments(USAGE);
		}    		
		
		// Lower-casing makes the subcommand match regardless of case, so both AddSimnovator and
		// addsimnovator pass.
		final String subcommand = argv[1].toString().toLowerCase();

		if (subcommand.equals("addsimnovator"))
		{
			TclAccess obj = TclUtil.GetHandle(argv[2].toString());
			// instanceof is false for null, so this rejects a handle that resolves to another type
			// and also one that resolves to nothing.
			if (!(obj instanceof SimnovatorInfo))
			{
                ActionLog.log("Invalid Arguments");
    			throw TclUtil.InvalidArguments(USAGE);
			}
			SimnovatorInfo info = (SimnovatorInfo)obj;
			
            String error = execute(info);
            if (error != null)
            {
                throw TclUtil.GenericException(error);
            }
            else
            {
                // The id is found by scanning the known Simnovators for the first whose name
                // equals the submitted name. It stays -1 when none matches, and a found id is also
                // written back into the handle's object.
                SystemResources client = SystemResources.getInstance();
                int id = -1;
                String name = info.getName();
                for (int i=0; i < client.getSimnovatorCount(); ++i)
                {
                    if (name.equals(client.getSimnovator(i).getName()))
                    {
                        id = client.getSimnovator(i).getId();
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
                    // The server accepted the add, so this is a normal result rather than an
                    // exception even though no id was found.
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
     * Execute the action of creating a Simnovator on the server
     * @param info The necessary fields filled out for creating the Simnovator
     * @return null for success, error message for failure.
     */
    public final String execute(SimnovatorInfo info) 
    {
        TclLoggedAction loggedAction = new TclLoggedAction("AddSimnovatorAction");

        ActionLog.log("PC.addSimnovator name=" + info.getName() + " address=" + info.getAddress());
        
        loggedAction.progress.init("Adding Simnovator", "name=" + info.getName() + " address=" + info.getAddress());
        loggedAction.progress.update(10,"Validating");

        // Validation runs before the request is built, so a bad field returns at 10 percent
        // progress without contacting the server.
        String errorMessage = Validate(info);
        if (errorMessage != null)
        {
            ActionLog.log("perform failed: " + errorMessage);
            loggedAction.progress.update(errorMessage);
            loggedAction.progress.done();
            return errorMessage;
        }
            
        loggedAction.progress.update(25,"Sending Request to the TAS");

        SimnovatorRequest request = new SimnovatorRequest();
        request.setInfo(info);
        // A null response is reported using the connection's last error text, since there is no
        // status or message to read.
        ServerResponse response = ClientConnection.getInstance().sendRequest(
                0, 
                79, 
                "PRODUCT", 
                request.toXml(true), 
                15000L);
        if (response == null)
        {
            errorMessage = "Error sending request to the server: " + ClientConnection.getInstance().getLastError();
            ActionLog.log("perform failed: " + errorMessage);
            loggedAction.progress.update(errorMessage);
            loggedAction.progress.done();
            return errorMessage;
        }
        
        // Check the response that the add Simnovator was successful
        if (response.getStatus() != 200)
        {
        	errorMessage = response.getMessage();
            loggedAction.progress.update(95,"Response: " + response.getMessage());            
            loggedAction.progress.done();
            ActionLog.log("perform failed: " + errorMessage);
            return errorMessage;
        }

        loggedAction.progress.update(95,"Simnovator Added");            
        loggedAction.progress.done();
        ActionLog.log("perform: OK");
        return null;    // null is success
    }

    /**
     * Validate all the fields of the specified SimnovatorInfo
     * @param info  the SimnovatorInfo to verify
     * @return Null for success. Else an error message indicating where the problem is
     */
    public static String Validate(SimnovatorInfo info)
    {
        // Checks run in order and return at the first failure, so only one problem is reported
        // even if several fields are bad.
        if (!SimnovatorInfo.validateName(info.getName())) return "Invalid Simnovator Name\nNo leading or trailing spaces\nMaximum length 64 characters";
        if (!SimnovatorInfo.validateAddress(info.getAddress())) return "Invalid Address";
        if (!SimnovatorInfo.validateType(info.getType())) return "Invalid Type, only Support: UESim and RUSim";
        // The port must lie in 1..65535, so both 0 and 65536 are rejected.
        if (!(info.getPort() > 0 && info.getPort() <= 65535)) return "Invalid Simnovator Port";
        return null;
    }
    
    @Override
    public final boolean getHelp(Interp interp, int argc, TclObject[] argv)
    {
        interp.setResult(USAGE);    		    
        return true;
    }
}
