package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.product.coast.client.RepositoryClient;
import com.sseworks.sp.product.coast.comm.tcprofile.DmfData;
import com.sseworks.sp.product.coast.comm.tcprofile.DmfParser;
import com.sseworks.sp.product.coast.comm.xml.system.LibraryInfo;

/**
 * Opens the DMF of a library by name. open returns it, or null with error set.
 */
public class OpenDmfAction extends TclLoggedAction
{
    private final LibraryInfo library;
    private final String name;

    public OpenDmfAction(LibraryInfo lib, String name)
    {
        super("OpenDmfAction");
        this.library = lib;
        this.name = name;
    }

    public final DmfData open()
    {
        ActionLog.log("ODA.opening library=" + library.getId() + " name=" + name);
        progress.init("Opening DMF", "lib=" + library.getId() + " name=" + name);
        progress.update(25, "Sending Open Request to the TAS");
        RepositoryClient client = new RepositoryClient();
        String xml = client.open(RepositoryClient.TYPE_DMF, library.getId(), name);
        if (xml == null)
        {
            return failed(client.getError());
        }
        progress.update(75, "Reading the DMF");
        DmfParser parser = new DmfParser();
        DmfData result = parser.parse(xml);
        if (result == null)
        {
            return failed("Error parsing DMF: " + parser.getError());
        }
        progress.update("DMF Opened");
        progress.done();
        ActionLog.log("ODA.OK");
        return result;
    }

    private DmfData failed(String message)
    {
        error = message;
        ActionLog.log("ODA.failed: " + error);
        progress.update(error);
        progress.done();
        return null;
    }
}
