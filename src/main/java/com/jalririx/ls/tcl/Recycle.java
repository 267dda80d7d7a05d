/*
 * Implements a Tcl command that asks a test server, picked by name or by numeric id, to be
 * recycled or restarted, and then reports the outcome to the interpreter. The arguments are read
 * by position from index 2: first a selector flag and its value, then the optional words restart
 * and confirm_tas_addr in that fixed order. A TestServerClient sends the request, and the status
 * of the response returned by waitForResponse decides between an empty result and a Tcl error.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.comm.xml.system.TsIdentity;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.TestServerClient;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

class Recycle extends BaseCommand
{
	public static final String USAGE_RECYCLE =
		"--Recycles or restarts a test server or restarts the TS daemon\n" +
		"\n" +
		"Usage: perform RecycleTs [-name TS_NAME | -id TS_ID] <restart> <confirm_tas_addr> \n" +
		"\n" +
        "Recycle Example: perform RecycleTs -name MyTS1\n" +
		"Restart Example: perform RecycleTs -name MyTS1 restart\n" +				
		"Restart w/confirm Example: perform RecycleTs -name MyTS1 restart confirm_tas_addr\n";
		
    @Override
    protected void cmd(Interp ip, TclObject[] av) throws TclException
    {
        // The selector flag and its value must be at indexes 2 and 3, so a shorter list fails with
        // the usage text.
        if (av.length < 4)
        {
            throw TclUtil.InvalidArguments(USAGE_RECYCLE);
        }
        
        boolean restart = false;
        boolean confirm = false;

        // The flag is lowercased, so -Name or -ID are accepted too.
        final String tsIdParam = av[2].toString().toLowerCase();
    	TsIdentity tsid;
		if ("-name".equals(tsIdParam))
    	{
    		final String tsName = av[3].toString();
    		// A name lookup passes -1 as the id, while the -id branch passes an empty name
    		// instead.
    		tsid = new TsIdentity(-1, tsName);
    	}
    	else if ("-id".equals(tsIdParam))
    	{
        	final int tsId = TclUtil.ParseInt(av[3]);
        	tsid = new TsIdentity(tsId, "");
    	}
        else
        {
            throw TclUtil.InvalidArguments(USAGE_RECYCLE);
        }

        if (av.length > 4)
        {
            String optional = av[4].toString().toLowerCase();
            if (optional.equals("restart"))
            {
                restart = true;
            }
            else
            {
                throw TclUtil.InvalidArguments(USAGE_RECYCLE);
            }
        }
        // The optional words are checked only by position, so confirm_tas_addr is accepted only as
        // the sixth word and can't be given without restart, and any words after it are ignored.
        if (av.length > 5)
        {
            String optional = av[5].toString().toLowerCase();
            if (optional.equals("confirm_tas_addr"))
            {
                confirm = true;
            }
            else
            {
                throw TclUtil.InvalidArguments(USAGE_RECYCLE);
            }
        }

        TestServerClient coast = new TestServerClient();
        ServerResponse sr = coast.recycleTs(tsid, restart, confirm, null);
        sr = TestServerClient.waitForResponse(sr);
        // Status 200 counts as success and leaves an empty result, and any other status becomes a
        // Tcl error that carries the server's message.
        if (sr.getStatus() == 200)
        {
            ip.setResult("");
        }
        else
        {
        	throw TclUtil.GenericException("Recycle failed: " + sr.getMessage());
        }
    }

    @Override
    public boolean getHelp(Interp ip, int index, TclObject[] av)
    {
    	ip.setResult(USAGE_RECYCLE);
        return true;
    }
}
