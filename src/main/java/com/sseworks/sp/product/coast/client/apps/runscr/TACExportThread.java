package com.sseworks.sp.product.coast.client.apps.runscr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.client.widgets.ProgressControllerInterface;
import com.sseworks.sp.product.coast.comm.stats.IntervalStats;
import com.sseworks.sp.product.coast.comm.stats.StatEntry;
import com.sseworks.sp.product.coast.comm.xml.session.config.SessionModel;
import com.sseworks.sp.product.coast.comm.xml.session.model.TestSessionParser;

/**
 * Writes the TAC report of a run in the background: a zip holding the session definition, the
 * run's statistics, its report files (results/RPT-&lt;rid&gt;...) downloaded from the server, and
 * the extra result files asked for. Calls done() on the progress controller when it ends.
 */
public class TACExportThread extends Thread
{
	public static final int FILE_TIMEOUT = 60 * 1000;

	private final SessionModel model;
	private final IntervalStats stats;
	private final String comment;
	private final File exportDir;
	private final File saveTo;
	private final String resultFiles;
	private final List<File> extraFiles;
	private final ProgressControllerInterface progress;
	private volatile String error = "TAC export not complete";

	/**
	 * @param comment the zip comment, null for "TAC report of run N"
	 * @param resultFiles the run's result-files text ("...Files:" then one name a line)
	 * @param extraFiles other result files of the server to include
	 */
	public TACExportThread(SessionModel model, IntervalStats stats, String comment, File exportDir, File saveTo,
			String resultFiles, ArrayList<File> extraFiles, ProgressControllerInterface progress)
	{
		super("TACExportThread");
		this.model = model;
		this.stats = stats;
		this.comment = comment;
		this.exportDir = exportDir;
		this.saveTo = saveTo;
		this.resultFiles = resultFiles;
		this.extraFiles = new ArrayList<File>(extraFiles);
		this.progress = progress;
		setDaemon(true);
	}

	/** True for a result file the report leaves out unless asked: all but the run's report files. */
	public static boolean IsOptionalFile(String fileName, int runId)
	{
		if (fileName == null || fileName.trim().length() == 0) { return false; }
		return !new File(fileName.trim()).getName().startsWith("RPT-" + runId);
	}

	/** null when the report was written, else why not. */
	public String getError()
	{
		return error;
	}

	@Override
	public void run()
	{
		try
		{
			export();
			error = null;
		}
		catch (Exception e)
		{
			error = "TAC export failed: " + (e.getMessage() == null ? e.toString() : e.getMessage());
		}
		finally
		{
			progress.done();
		}
	}

	private void export() throws Exception
	{
		int rid = model.getRunId();
		List<String> remote = new ArrayList<String>();
		int idx = resultFiles == null ? -1 : resultFiles.indexOf("iles:");
		if (idx > 0)
		{
			for (String f : resultFiles.substring(Math.min(idx + 6, resultFiles.length())).split("\n"))
			{
				if (f.trim().length() > 0 && !IsOptionalFile(f, rid)) { remote.add(f.trim()); }
			}
		}
		for (File f : extraFiles) { remote.add(f.getPath()); }

		File tmp = new File(exportDir == null ? new File(System.getProperty("java.io.tmpdir")) : exportDir, "tac-" + rid);
		if (!tmp.isDirectory() && !tmp.mkdirs()) { throw new IOException("Unable to create " + tmp); }
		if (saveTo.getParentFile() != null) { saveTo.getParentFile().mkdirs(); }

		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(saveTo)))
		{
			zip.setComment(comment != null ? comment : "TAC report of run " + rid);
			progress.update(10, "Writing the session");
			TestSessionParser parser = new TestSessionParser();
			parser.setSession(model);
			Put(zip, "session.xml", parser.toXml().getBytes(StandardCharsets.UTF_8));
			progress.update(20, "Writing the statistics");
			Put(zip, "statistics.csv", statistics().getBytes(StandardCharsets.UTF_8));

			StringBuilder missing = new StringBuilder();
			ClientConnection cc = ClientConnection.getInstance();
			for (int i = 0; i < remote.size(); i++)
			{
				String name = remote.get(i);
				progress.update(30 + (60 * i) / Math.max(1, remote.size()), "Downloading " + name);
				File local = new File(tmp, new File(name).getName());
				String path = name.startsWith("results/") || name.startsWith("/") ? name : "results/" + name;
				ServerResponse r = cc == null ? null : cc.downloadFile(path, local.getAbsolutePath(), FILE_TIMEOUT);
				if (r == null || r.getStatus() != 200 || !local.isFile())
				{
					missing.append(name).append("\n");
					continue;
				}
				try (InputStream in = new FileInputStream(local))
				{
					Put(zip, "results/" + local.getName(), in.readAllBytes());
				}
				local.delete();
			}
			if (missing.length() > 0)
			{
				Put(zip, "missing-files.txt", missing.toString().getBytes(StandardCharsets.UTF_8));
				error = "Some result files could not be retrieved:\n" + missing.toString().trim();
			}
		}
		tmp.delete();
		progress.update(95, "TAC report written to " + saveTo.getAbsolutePath());
	}

	/** The statistics of the run, one measurement a line: tab, category, name, value. */
	private String statistics()
	{
		StringBuilder s = new StringBuilder("Tab,Category,Measurement,Value\n");
		if (stats == null) { return s.toString(); }
		for (StatEntry e : stats.getAllEntries(0, false))
		{
			String v = e.getFormattedValue(-1);
			s.append(Csv(e.tab)).append(',').append(Csv(e.category)).append(',').append(Csv(e.getName())).append(',')
					.append(Csv(v)).append('\n');
		}
		return s.toString();
	}

	private static String Csv(String v)
	{
		if (v == null) { return ""; }
		return v.contains(",") || v.contains("\"") ? "\"" + v.replace("\"", "\"\"") + "\"" : v;
	}

	private static void Put(ZipOutputStream zip, String name, byte[] data) throws IOException
	{
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}
}
