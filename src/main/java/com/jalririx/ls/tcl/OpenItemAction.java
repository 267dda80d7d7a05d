package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.product.coast.client.RepositoryClient;
import com.sseworks.sp.product.coast.comm.xml.system.LibraryInfo;

/**
 * Opens an item of a library by name: open returns it, or null with error set.
 */
public abstract class OpenItemAction<T> extends TclLoggedAction
{
	private final String tag;
	private final String label;
	private final int type;
	private final LibraryInfo library;
	protected final String name;

	/** tag prefixes the action log lines, label names the item in the progress lines, type is the RepositoryClient TYPE_. */
	protected OpenItemAction(String action, String tag, String label, int type, LibraryInfo lib, String name)
	{
		super(action);
		this.tag = tag;
		this.label = label;
		this.type = type;
		this.library = lib;
		this.name = name;
	}

	/** The item read from the server's xml, or null with error set. */
	protected abstract T read(String xml);

	public final T open()
	{
		ActionLog.log(tag + ".opening library=" + library.getId() + " name=" + name);
		progress.init("Opening " + label, "lib=" + library.getId() + " name=" + name);
		progress.update(25, "Sending Open Request to the TAS");
		RepositoryClient client = new RepositoryClient();
		String xml = client.open(type, library.getId(), name);
		if (xml == null)
		{
			return failed(client.getError());
		}
		progress.update(75, "Reading the " + label);
		T result = read(xml);
		if (result == null)
		{
			return failed(error);
		}
		progress.update(label + " Opened");
		progress.done();
		ActionLog.log(tag + ".OK");
		return result;
	}

	private T failed(String message)
	{
		error = message;
		ActionLog.log(tag + ".failed: " + error);
		progress.update(error);
		progress.done();
		return null;
	}
}
