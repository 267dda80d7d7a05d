package com.sseworks.sp.client.framework;

import java.io.File;

/** Local directories of the client. */
public final class ClientPaths
{
	private static final ClientPaths instance = new ClientPaths();

	private ClientPaths()
	{
	}

	public static ClientPaths getInstance()
	{
		return instance;
	}

	/** A directory for export and temporary export files, created when missing. */
	public File getExportDirectory()
	{
		File dir = new File(System.getProperty("java.io.tmpdir"), "ls-tcl-export-" + System.getProperty("user.name", "user"));
		dir.mkdirs();
		return dir;
	}
}
