/*
 * Saves a DMF to the server. save checks that the item's library uid is known locally and that the
 * DMF validates, then saveTest sends the DMF XML with the overwrite flag and checks the reply.
 * Every path returns null on success or the error text, also stored in error, and calls
 * progress.done() before returning.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.product.coast.client.LibraryRegistry;
import com.sseworks.sp.product.coast.comm.tcprofile.DmfParser;
import com.sseworks.sp.product.coast.comm.tcprofile.DmfData;
import com.sseworks.sp.product.coast.comm.xml.system.SaveItemRequest;
import com.sseworks.sp.product.coast.comm.xml.system.SaveItemResponse;
import com.sseworks.sp.product.coast.comm.xml.system.LibraryInfo;
import com.sseworks.sp.product.coast.comm.xml.system.RepositoryItemInfo;

public class SaveDmfAction extends TclLoggedAction
{        
    /**
     * 2 * 60 * 1000 gives 120000, passed as the save request's timeout.
     */
    public static final int TIMEOUT_SAVE_DMF = 2 * 60 * 1000;

    private DmfData dmf;
    private boolean overwrite;
    
    public SaveDmfAction(DmfData data, boolean ow)
    {
        super("SaveDmfAction");
        dmf = data;
        overwrite = ow;
    }

    
    /**
     * The library lookup uses the uid from the DMF's item info; a null registry result stops the
     * save before validation.
     */
    public final String save()
    {
        RepositoryItemInfo lib = dmf.getItemInfo();
        int lid = lib.getUid();
        ActionLog.log("SDA.saving library=" + lid + " name=" + lib.getName());
        progress.init("Saving DMF", "lib=" + lid + " name=" + lib.getName());
        progress.update("Determining library id");
        
        LibraryInfo li = LibraryRegistry.getInstance().findById(lid);

        if (li == null)
        {
            error = "Library not found at id " + lid;
            ActionLog.log("SDA.failed: " + error);
            progress.update("Library not found?");
            progress.done();
            return error;
        }
        
        progress.update("Validating DMF");        
        // validateDmf returns null when valid, so any non-null text fails the save.
        error = validateDmf();
        if (error != null)
        {
            ActionLog.log("SDA.failed: " + error);
            progress.update("DMF is not valid: " + error);
            progress.done();
            return error;
        }

        return saveTest();
    }
    
    /**
     * Public and callable on its own, which skips the library and validation checks in save.
     */
    public final String saveTest()
    {
        SaveItemRequest request = new SaveItemRequest();
        SaveItemResponse response = new SaveItemResponse();
        
        request.setItemXml(new DmfParser().toXml(dmf));
        request.setOverwrite(overwrite);
        
        progress.update("Sending Save Request to the TAS");
        // sendRequest returns the reply directly; a null reply is reported with the connection's
        // last error.
        ServerResponse sr = ClientConnection.getInstance().sendRequest(1, 26, "PRODUCT", request.toXml(true), TIMEOUT_SAVE_DMF);
        if (sr == null)
        {
            error = "Error sending Save DMF request to the server: " + ClientConnection.getInstance().getLastError();
            ActionLog.log("SDA.failed: " + error);
            progress.update(error);
            progress.done();
            return error;
        }

        // Only a 200 reply is parsed; any other status goes to applyResponse, and then error is
        // returned.
        if (sr.getStatus() == 200)
        {
            if (response.parse(sr.getBody()) == false)
            {
                error = "Error parsing responser: " + response.getParseError();
                ActionLog.log("SDA.failed: " + error);
                progress.update(error);
                progress.done();
                return error;
            }

            // Parse the DMF from the Save DMF response
            DmfParser parser = new DmfParser();
            // The item XML returned by the server must parse back into a DMF; a null result fails
            // with the parser's error.
            DmfData d = parser.parse(response.getItemXml());

            if (d == null)
            {
                error = "Error parsing DMF response: " + parser.getError();
                ActionLog.log("SDA.failed: " + error);
                progress.update(error);
                progress.done();
                return error;
            }

            progress.update("DMF Saved");
            progress.done();
            ActionLog.log("SDA.OK");
            return null;
        }
        else
        {
            applyResponse(sr);
            progress.done();
            ActionLog.log("SDA.failed: " + error);
            return error;
        }
    }

    /**
     * A validator exception becomes its message, or the exception's toString when the message is
     * null, so a failure always yields non-null text.
     */
    private String validateDmf()
    {
    	try
    	{
			DmfValidator validator = new DmfValidator(dmf);
	    	return validator.validate();
    	}
    	catch (Exception e)
    	{
    		return e.getMessage()==null?e.toString():e.getMessage();
    	}
    }
}
