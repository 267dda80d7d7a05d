/*
 * Supplies the Message Editor type and labels to the shared open sequence, and its read fills a
 * fresh MessageEditorData from the server's xml. When parsing fails, read sets error and returns
 * null, which makes open fail.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.product.coast.client.RepositoryClient;
import com.sseworks.sp.product.coast.comm.msgeditor.MessageEditorData;
import com.sseworks.sp.product.coast.comm.msgeditor.MessageEditorParser;
import com.sseworks.sp.product.coast.comm.xml.system.LibraryInfo;

/**
 * Opens the Message Editor of a library by name. open returns it, or null with error set.
 */
public class OpenMsgEditorAction extends OpenItemAction<MessageEditorData>
{
	public OpenMsgEditorAction(LibraryInfo lib, String name)
	{
		super("OpenMsgEditorAction", "OMA", "Message Editor", RepositoryClient.TYPE_MSG_EDITOR, lib, name);
	}

	@Override
	protected MessageEditorData read(String xml)
	{
		MessageEditorParser parser = new MessageEditorParser();
		MessageEditorData result = new MessageEditorData();
		// The parser fills result in place and signals failure only through its return value.
		if (!parser.parse(xml, result))
		{
			error = "Error parsing Message Editor: " + parser.getError();
			return null;
		}
		return result;
	}
}
