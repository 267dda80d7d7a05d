/*
 * Implements "perform AddTs -Name NAME -Ip IP", which registers a test server on the TAS. cmd
 * checks the fixed argument layout and puts any non-IPv4 address through InetAddress so it reaches
 * execute in Java's standard textual form. execute sends the add through TestServerClient and
 * turns a missing or non-200 response into an error string. On success, cmd returns the id that
 * SystemResources reports for the name.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.common.IpAddressUtil;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.SystemResources;
import com.sseworks.sp.product.coast.client.TestServerClient;

import java.net.InetAddress;
import java.net.UnknownHostException;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

class PerformCommandAddTs extends BaseCommand 
{
    /**
     * Printed by getHelp and appended to every argument error.
     */
    public static final String USAGE = "--Adds a test server to the TAS\n\nUsage: perform AddTs -Name NAME -Ip IP\n";
 
	@Override
	protected void cmd(Interp interp, TclObject[] argv) throws TclException 
	{	    
		if (argv.length != 6)
		{
            ActionLog.log("Invalid Arguments");
			throw TclUtil.InvalidArguments(USAGE);
		}
		
		final String subcommand = argv[1].toString().toLowerCase();

		if (subcommand.equals("addts"))
		{
			// The flag names are compared without regard to case, but their order is fixed: -Name
			// first, then -Ip.
			if ("-Name".equalsIgnoreCase(argv[2].toString()) && "-Ip".equalsIgnoreCase(argv[4].toString()))
            {
                String name = argv[3].toString();
                String ip = argv[5].toString();
                // IPv4 text is used as given; anything else is parsed by InetAddress.
                if(!IpAddressUtil.IsIPv4Address(ip))
                {
                    // Convert ipv6 to common unpadded full format
                    try
                    {
                        // For an IPv6 literal, getHostAddress gives the full form without zero
                        // padding, e.g. "::1" becomes "0:0:0:0:0:0:0:1". A host name is looked up
                        // and replaced by the address it resolves to.
                        InetAddress ia = InetAddress.getByName(ip);
                        String nip = ia.getHostAddress();
                        if (!ip.equals(nip))
                        {
                            ip = nip;
                            TclUtil.Log(TclUtil.LOG_IMPORTANT, "IPv6 address converted to unpadded full format");
                        }
                    }
                    catch(UnknownHostException e)
                    {
                        // Text that InetAddress cannot resolve stops the command before anything
                        // is sent.
                        throw TclUtil.GenericException("Invalid Management Port IP Address.");
                    }
                }
                
                String error = execute(name, ip);
                if (error != null)
                {
                    throw TclUtil.GenericException(error);
                }
                else
                {   
                    // The id comes from SystemResources, looked up by the name just added.
                    interp.setResult(SystemResources.getInstance().getTestServerId(name));
                }
            }
            else
            {
                ActionLog.log("Invalid Arguments");
                throw TclUtil.InvalidArguments(USAGE);                    
            }
		}
		else
		{
            ActionLog.log("Invalid command");
		    throw new TclException(interp, "Invalid command, " + USAGE);
		}		    
    }

    /**
     * Execute the action of creating a Test Server on the server and return result.
     * @param name      Name of the test server. 
     * @param ip        The IP address of the test server.
     * @return null for success, error message for failure.
     */
    public final String execute(String name, String ip) 
    {
        TclLoggedAction loggedAction = new TclLoggedAction("AddTsAction");
        // TestServerClient builds and sends the add request, so unlike the other add commands no
        // request object is built here.
        TestServerClient tsreq = new TestServerClient();
        
        // now do the work and send the request to the TAS
        ActionLog.log("PC.addTs name=" + name + " ip=" + ip);
        loggedAction.progress.init("Adding Test Server", "name=" + name + " ip=" + ip);
        loggedAction.progress.update(25,"Sending Request to the TAS");
        ServerResponse response = tsreq.addServer(name, ip, null);
        // The result of checkResponse is what is tested below; a null from it is reported with the
        // connection's last error.
        response = TestServerClient.checkResponse(response);
        if (response == null)
        {
            String errorMessage = "Error sending request to the server: " + ClientConnection.getInstance().getLastError();
            ActionLog.log("perform failed: " + errorMessage);
            loggedAction.progress.update(errorMessage);
            loggedAction.progress.done();
            return errorMessage;
        }
        
        // Check the response that the add TS was successful
        if (response.getStatus() != 200)
        {
            String errorMessage = response.getMessage();
            loggedAction.progress.update(95,"Response: " + response.getMessage());            
            loggedAction.progress.done();
            ActionLog.log("perform failed: " + errorMessage);
            return errorMessage;
        }

        loggedAction.progress.update(95,"Test Server Added");            
        loggedAction.progress.done();
        ActionLog.log("perform: OK");
        return null;    // null is success
    }
    
    @Override
    public boolean getHelp(Interp interp, int argc, TclObject[] argv)
    {
        interp.setResult(USAGE);
        return true;
    }
}
