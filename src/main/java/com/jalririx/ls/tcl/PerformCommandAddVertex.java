/*
 * Implements "perform AddVertex HANDLE", which adds a Vertex device to the TAS. cmd resolves the
 * handle to a VertexInfo and calls execute. execute validates the name, address and port, then
 * sends a VertexRequest as XML and reports any failure as a returned string. After success, cmd
 * finds the new Vertex's id by matching its name in SystemResources, records it on the VertexInfo
 * and sets it as the Tcl result.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.SystemResources;
import com.sseworks.sp.product.coast.comm.xml.external.devices.VertexRequest;
import com.sseworks.sp.product.coast.comm.xml.external.devices.VertexInfo;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

final class PerformCommandAddVertex extends BaseCommand 
{
	/**
	 * Text for getHelp and for every argument error message.
	 */
	public static final String USAGE = "--Adds a Vertex to the TAS\n\nUsage: perform AddVertex VERTEX_INFO_HANDLE\n";
 
	@Override
	protected final void cmd(Interp interp, TclObject[] argv) throws TclException 
	{	    
		// Only the form perform AddVertex HANDLE, three words in all, is accepted.
		if (argv.length != 3)
		{
            ActionLog.log("Invalid Arguments");
		    throw TclUtil.InvalidArguments(USAGE);
		}    		
		
		final String subcommand = argv[1].toString().toLowerCase();

		if (subcommand.equals("addvertex"))
		{
			TclAccess obj = TclUtil.GetHandle(argv[2].toString());
			// An unknown handle gives null, which fails instanceof, so it is rejected just like a
			// handle to another type.
			if (!(obj instanceof VertexInfo))
			{
                ActionLog.log("Invalid Arguments");
    			throw TclUtil.InvalidArguments(USAGE);
			}
			VertexInfo info = (VertexInfo)obj;
			
            String error = execute(info);
            if (error != null)
            {
                throw TclUtil.GenericException(error);
            }
            else
            {
                // The first Vertex whose name equals the added one supplies the id; -1 means none
                // was found, and a found id is also written back into the handle's VertexInfo.
                SystemResources client = SystemResources.getInstance();
                int id = -1;
                String name = info.getName();
                for (int i=0; i < client.getVertexCount(); ++i)
                {
                    if (name.equals(client.getVertex(i).getName()))
                    {
                        id = client.getVertex(i).getId();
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
                    // The server reported success, so a missing id is only noted in the result and
                    // not raised as an error.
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
     * Execute the action of creating a Vertex on the server
     * @param info The necessary fields filled out for creating the Vertex
     * @return null for success, error message for failure.
     */
    public final String execute(VertexInfo info) 
    {
        TclLoggedAction loggedAction = new TclLoggedAction("AddVertexAction");

        ActionLog.log("PC.addVertex name=" + info.getName() + " address=" + info.getAddress());
        
        loggedAction.progress.init("Adding Vertex", "name=" + info.getName() + " address=" + info.getAddress());
        loggedAction.progress.update(10,"Validating");

        // Validation failure ends the action at 10 percent progress with no request sent.
        String errorMessage = Validate(info);
        if (errorMessage != null)
        {
            ActionLog.log("perform failed: " + errorMessage);
            loggedAction.progress.update(errorMessage);
            loggedAction.progress.done();
            return errorMessage;
        }
            
        loggedAction.progress.update(25,"Sending Request to the TAS");

        VertexRequest request = new VertexRequest();
        request.setInfo(info);
        ServerResponse response = ClientConnection.getInstance().sendRequest(
                0, 
                84, 
                "PRODUCT", 
                request.toXml(true), 
                15000L);
        // Without a response there is no status to read, so the connection's last error is
        // reported.
        if (response == null)
        {
            errorMessage = "Error sending request to the server: " + ClientConnection.getInstance().getLastError();
            ActionLog.log("perform failed: " + errorMessage);
            loggedAction.progress.update(errorMessage);
            loggedAction.progress.done();
            return errorMessage;
        }
        
        // Check the response that the add Vertex was successful
        if (response.getStatus() != 200)
        {
        	errorMessage = response.getMessage();
            loggedAction.progress.update(95,"Response: " + response.getMessage());            
            loggedAction.progress.done();
            ActionLog.log("perform failed: " + errorMessage);
            return errorMessage;
        }

        loggedAction.progress.update(95,"Vertex Added");            
        loggedAction.progress.done();
        ActionLog.log("perform: OK");
        return null;    // null is success
    }

    /**
     * Validate all the fields of the specified VertexInfo
     * @param info  the VertexInfo to verify
     * @return Null for success. Else an error message indicating where the problem is
     */
    public static String Validate(VertexInfo info)
    {
        // Checks stop at the first failure, so a bad name hides any problem with the address or
        // port.
        if (!VertexInfo.validateName(info.getName())) return "Invalid Vertex Name\nNo leading or trailing spaces\nMaximum length 64 characters";
        if (!VertexInfo.validateAddress(info.getAddress())) return "Invalid Address";
        // The port must be in 1..65535; for example 0 or 70000 fails.
        if (!(info.getPort() > 0 && info.getPort() <= 65535)) return "Invalid Vertex Port";
        return null;
    }
    
    @Override
    public final boolean getHelp(Interp interp, int argc, TclObject[] argv)
    {
        interp.setResult(USAGE);    		    
        return true;
    }
}
