/*
 * Implements the Tcl command perform ModifyTs, which updates a test server's settings. Unlike the
 * other modify commands, cmd does all the checks itself before it calls execute. It finds the
 * stored name for the handle's id, refuses a renamed server, and normalizes a non-IPv4 address
 * through InetAddress. execute only builds the modify request with TestServerClient, sends it, and
 * turns the response into null or an error message while updating progress.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.common.IpAddressUtil;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.TestServerClient;
import com.sseworks.sp.product.coast.comm.xml.system.TsInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

class PerformCommandModifyTs extends BaseCommand
{
    public static final String USAGE = "--Modifies a Test Server's management port\n\nUsage: perform ModifyTs TS_INFO_HANDLE\n";
    
    /**
     * Accepts exactly three words: the command, the action modifyts in any case, and a TsInfo
     * handle name.
     */
    @Override
    protected void cmd(Interp interp, TclObject[] argv) throws TclException
    {
        if (argv.length != 3) {
            ActionLog.log("Invalid Arguments");
            throw TclUtil.InvalidArguments(USAGE);
        }
        
        String action = argv[1].toString().toLowerCase();
        if (action.equals("modifyts")) {
            final TclAccess handle = TclUtil.GetHandle(argv[2].toString());
            if (handle instanceof TsInfo) {
                final TsInfo head = (TsInfo)handle;

                // A null name means no test server is known under this id. The index lookup by
                // name then only decides which of the two errors to throw.
                final String existingName = com.sseworks.sp.product.coast.client.SystemResources.getInstance().getTestServerName(head.getId());
                if (existingName == null) {
                	int index = com.sseworks.sp.product.coast.client.SystemResources.getInstance().getTsIndex(head.getName());
                	// A negative index means the name is unknown too, so the server must be added
                	// rather than modified.
                	if (index < 0)
                		throw TclUtil.GenericException("Test Server does not exist, use AddTs");
                	else
                		throw TclUtil.GenericException("Invalid id, cannot modify Test Server by name with ModifyTs.  Use ls::retrieve to retrieve a proper TsInfo object\nset ts [ls::retrieve TsInfo -name ts1]\nls::config $ts -ManagementIp $ip\nls::perform ModifyTs $ts");
                }
                // An id found under another name is refused; renaming needs delete then add.
                if (!existingName.equals(head.getName())) {
                    throw TclUtil.GenericException("Cannot change Test Server name with ModifyTs.  To change name first DeleteTs then AddTs");
                }
                // Addresses that are not IPv4 go through InetAddress.getByName. For an IPv6
                // literal, getHostAddress gives the full unpadded form, for example 2001:db8::1
                // becomes 2001:db8:0:0:0:0:0:1. A host name would be resolved to its address
                // instead.
                if (!IpAddressUtil.IsIPv4Address(head.getIp())) {
                	try {
                		InetAddress ia = InetAddress.getByName(head.getIp());
                		String hostAddress = ia.getHostAddress();	// Get the IPv6 address in unpadded full format
                		// head is updated only when the text changes, and a log line notes the
                		// conversion.
                		if (!head.getIp().equals(hostAddress)) {
                			TclUtil.Log(TclUtil.LOG_IMPORTANT, "IPv6 address converted to unpadded full format");
                			head.setIp(hostAddress);
                		}
					} catch (UnknownHostException e1) {
						// Input that neither parses nor resolves stops the command before any
						// request is built.
						throw TclUtil.GenericException("Invalid Management Port IP Address.");
					}                        			
                }
                final String e = this.execute(head);
                if (e != null) {
                    throw TclUtil.GenericException(e);
                }
            }
            else {
                ActionLog.log("Invalid Arguments");
                throw TclUtil.InvalidArguments(USAGE);
            }
            interp.setResult("");
        }
        else {
            ActionLog.log("Invalid command");
            throw new TclException(interp, "Invalid command, " + USAGE);
        }
    }
    
    /**
     * Does no validation of its own, so callers must check the id, name and address first, as cmd
     * does.
     */
    public final String execute(final TsInfo head)
    {
        final TclLoggedAction action = new TclLoggedAction("ModifyTsAction");
        final TestServerClient tsClient = new TestServerClient();
        String e;
        ActionLog.log("PC.modifyTs name=" + head.getName() + " ip=" + head.getIp());
        action.progress.init("Modifying Test Server", "name=" + head.getName() + " ip=" + head.getIp());
        action.progress.update(25, "Sending Request to the TAS");
        // The request is built from head, including any address rewritten in cmd, with null as the
        // second argument to buildModifyRequest.
        ServerResponse response = TestServerClient.send(tsClient.buildModifyRequest(head, null));
        
        String result = null;
        // A null response is treated as a send failure, and the message is taken from
        // ClientConnection's last error.
        if (response == null) {
            e = "Error sending request to the server: " + ClientConnection.getInstance().getLastError();
            ActionLog.log("perform failed: " + e);
            action.progress.update(e);
            action.progress.done();
            result = e;
        }
        else {
            // Status 200 returns null right away; other statuses fall through with the server's
            // message as the result.
            if (response.getStatus() == 200) {
                action.progress.update(95, "Test Server Modified");
                action.progress.done();
                ActionLog.log("perform: OK");
                return null;
            }
            e = response.getMessage();
            action.progress.update(95, "Response: " + response.getMessage());
            action.progress.done();
            ActionLog.log("perform failed: " + e);
            result = e;
        }
        return result;
    }
    
    /**
     * The help text is the same as USAGE.
     */
    @Override
    public boolean getHelp(final Interp interp, final int argsc, final TclObject[] argsv) {
    	interp.setResult("--Modifies a Test Server's management port\n\nUsage: perform ModifyTs TS_INFO_HANDLE\n");
        return true;
    }
}
