package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.product.coast.client.RepositoryClient;
import com.sseworks.sp.product.coast.comm.msgeditor.MessageEditorData;
import com.sseworks.sp.product.coast.comm.msgeditor.MessageEditorParser;
import com.sseworks.sp.product.coast.comm.xml.system.LibraryInfo;

/**
 * Opens the Message Editor of a library by name. open returns it, or null with error set.
 */
public class OpenMsgEditorAction extends TclLoggedAction
{
    private final LibraryInfo library;
    private final String name;

    public OpenMsgEditorAction(LibraryInfo lib, String name)
    {
        super("OpenMsgEditorAction");
        this.library = lib;
        this.name = name;
    }

    public final MessageEditorData open()
    {
        ActionLog.log("OMA.opening library=" + library.getId() + " name=" + name);
        progress.init("Opening Message Editor", "lib=" + library.getId() + " name=" + name);
        progress.update(25, "Sending Open Request to the TAS");
        RepositoryClient client = new RepositoryClient();
        String xml = client.open(RepositoryClient.TYPE_MSG_EDITOR, library.getId(), name);
        if (xml == null)
        {
            return failed(client.getError());
        }
        progress.update(75, "Reading the Message Editor");
        MessageEditorParser parser = new MessageEditorParser();
        MessageEditorData result = new MessageEditorData();
        if (!parser.parse(xml, result))
        {
            return failed("Error parsing Message Editor: " + parser.getError());
        }
        progress.update("Message Editor Opened");
        progress.done();
        ActionLog.log("OMA.OK");
        return result;
    }

    private MessageEditorData failed(String message)
    {
        error = message;
        ActionLog.log("OMA.failed: " + error);
        progress.update(error);
        progress.done();
        return null;
    }
}
