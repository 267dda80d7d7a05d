/*
 * Saves a message editor item to the server in two stages. save checks the item's library uid
 * against the local registry and runs the item's own validate, then saveME sends its XML with the
 * overwrite flag. A 200 reply counts as success only if both the reply and the item XML inside it
 * parse. Each path ends with progress.done() and returns null on success or the error text.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.product.coast.client.LibraryRegistry;
import com.sseworks.sp.product.coast.comm.msgeditor.MessageEditorData;
import com.sseworks.sp.product.coast.comm.msgeditor.MessageEditorParser;
import com.sseworks.sp.product.coast.comm.xml.system.SaveItemRequest;
import com.sseworks.sp.product.coast.comm.xml.system.SaveItemResponse;
import com.sseworks.sp.product.coast.comm.xml.system.LibraryInfo;
import com.sseworks.sp.product.coast.comm.xml.system.RepositoryItemInfo;

public class SaveMsgEditorAction extends TclLoggedAction
{        
    /**
     * 2 * 60 * 1000 gives 120000, passed as the save request's timeout.
     */
    public static final int TIMEOUT_SAVE_ME = 2 * 60 * 1000;

    private MessageEditorData msgEditor;
    private boolean overwrite;
    
    public SaveMsgEditorAction(MessageEditorData data, boolean ow)
    {
        super("SaveMsgEditorAction");
        msgEditor = data;
        overwrite = ow;
    }

    
    public final String save()
    {
        // Reads the item info field directly; its uid is the library id looked up below.
        RepositoryItemInfo item = msgEditor.itemInfo;
        int lid = item.getUid();
        ActionLog.log("SMA.saving library=" + lid + " name=" + item.getName());
        progress.init("Saving ME", "lib=" + lid + " name=" + item.getName());
        progress.update("Determining library id");
        
        // A missing library ends the save before validation, with progress closed.
        LibraryInfo li = LibraryRegistry.getInstance().findById(lid);

        if (li == null)
        {
            error = "Library not found at id " + lid;
            ActionLog.log("SMA.failed: " + error);
            progress.update("Library not found?");
            progress.done();
            return error;
        }
        
        progress.update("Validating ME");        
        // A null result from validateMsgEditor means the item is valid.
        error = validateMsgEditor();
        if (error != null)
        {
            ActionLog.log("SMA.failed: " + error);
            progress.update("ME is not valid: " + error);
            progress.done();
            return error;
        }

        return saveME();
    }
    
    /**
     * Public, so a direct call skips the library and validation checks in save.
     */
    public final String saveME()
    {
        SaveItemRequest request = new SaveItemRequest();
        SaveItemResponse response = new SaveItemResponse();
        
        request.setItemXml(new MessageEditorParser().toXml(msgEditor));
        request.setOverwrite(overwrite);
        
        progress.update("Sending Save Request to the TAS");
        // sendRequest returns the reply directly; a null reply is reported with the connection's
        // last error.
        ServerResponse sr = ClientConnection.getInstance().sendRequest(1, 47, "PRODUCT", request.toXml(true), TIMEOUT_SAVE_ME);
        if (sr == null)
        {
            error = "Error sending Save ME request to the server: " + ClientConnection.getInstance().getLastError();
            ActionLog.log("SMA.failed: " + error);
            progress.update(error);
            progress.done();
            return error;
        }

        // Any status but 200 goes to applyResponse, and the resulting error is returned.
        if (sr.getStatus() == 200)
        {
            if (response.parse(sr.getBody()) == false)
            {
                error = "Error parsing responser: " + response.getParseError();
                ActionLog.log("SMA.failed: " + error);
                progress.update(error);
                progress.done();
                return error;
            }

            // Parse the ME from the Save ME response
            MessageEditorParser parser = new MessageEditorParser();
            // The reply's XML is parsed into a fresh object, and the parser's boolean result
            // decides success.
            MessageEditorData d = new MessageEditorData();
            if (!parser.parse(response.getItemXml(), d))
            {
                error = "Error parsing ME response: " + parser.getError();
                ActionLog.log("SMA.failed: " + error);
                progress.update(error);
                progress.done();
                return error;
            }

            progress.update("ME Saved");
            progress.done();
            ActionLog.log("SMA.OK");
            return null;
        }
        else
        {
            applyResponse(sr);
            progress.done();
            ActionLog.log("SMA.failed: " + error);
            return error;
        }
    }

    private String validateMsgEditor()
    {
    	try
    	{
	    	// An exception thrown by validate is returned as its message.
	    	return msgEditor.validate();
    	}
    	catch (Exception e)
    	{
    		return e.getMessage();
    	}
    }
}
