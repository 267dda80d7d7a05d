package com.sseworks.sp.product.coast.client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.comm.xml.system.NameValue;

/**
 * Copies files of the server (name = file name, value = remote directory) into a local directory,
 * each saved as prefix + name, through the server connection's file transfer (which needs no SSH
 * port: the port argument is not used).
 */
public class FileRetriever
{
	/** Progress of a transfer: index <= 0 a status, 1..total the file being copied. */
	public interface ProgressListener
	{
		void update(String fileName, int index, int total);
	}

	public static final int FILE_TIMEOUT = 5 * 60 * 1000;

	private final List<NameValue> files;
	private final String localDir;
	private final String prefix;
	private final ProgressListener listener;

	public FileRetriever(List<NameValue> files, String localDir, String prefix, int sshPort, ProgressListener listener)
	{
		this.files = new ArrayList<NameValue>(files);
		this.localDir = localDir;
		this.prefix = prefix == null ? "" : prefix;
		this.listener = listener;
	}

	/** Copies every file; null when all arrived, otherwise the failures, one a line. */
	public String transfer()
	{
		ClientConnection cc = ClientConnection.getInstance();
		if (cc == null) { return "Not connected"; }
		File dir = new File(localDir);
		if (!dir.isDirectory() && !dir.mkdirs()) { return "Unable to create directory " + localDir; }
		int total = files.size();
		update("Copying " + total + " file(s) to " + localDir, 0, total);
		StringBuilder errors = new StringBuilder();
		for (int i = 0; i < total; i++)
		{
			NameValue f = files.get(i);
			String dirName = f.getValue() == null ? "" : f.getValue();
			String remote = dirName.length() == 0 || dirName.endsWith("/") ? dirName + f.getName() : dirName + "/" + f.getName();
			File local = new File(dir, prefix + new File(f.getName()).getName());
			update(f.getName(), i + 1, total);
			ServerResponse r = cc.downloadFile(remote, local.getAbsolutePath(), FILE_TIMEOUT);
			if (r == null)
			{
				errors.append(f.getName()).append(": ").append(cc.getLastError()).append("\n");
			}
			else if (r.getStatus() != 200)
			{
				errors.append(f.getName()).append(": ").append(r.getStatus()).append(":").append(r.getMessage()).append("\n");
			}
		}
		if (errors.length() > 0)
		{
			String e = "Unable to retrieve:\n" + errors.toString().trim();
			update(e, total + 1, total);
			return e;
		}
		return null;
	}

	private void update(String what, int index, int total)
	{
		if (listener != null) { listener.update(what, index, total); }
	}
}
