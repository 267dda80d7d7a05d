package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.widgets.ProgressControllerInterface;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.apps.runscr.TACExportThread;
import com.sseworks.sp.product.coast.comm.xml.session.config.SessionModel;

import java.io.File;
import java.util.ArrayList;

/**
 * Builds a TAC report for a TestSession by running TACExportThread and waiting for it to finish.
 */
class TacReportAction extends TclLoggedAction
{
	public static final int TIMEOUT_SAVE_SESSION = 120*1000;

	private SessionModel session;
	private TestSession testSession;

	public TacReportAction(TestSession tts)
	{
		super("TacReportAction");
		this.session = tts.model;
		this.testSession = tts;
	}

	public final String save(File saveTo, boolean IncludeScript, boolean ExportGdfFile)
	{
		ActionLog.log("TRA.generating TAC report to " + saveTo.getAbsolutePath());
		progress.init("Generating TAC Report", "Saved to " + saveTo.getAbsolutePath());
		File exportDir = com.sseworks.sp.client.framework.ClientPaths.getInstance().getExportDirectory();

		// Adapts the export thread's progress calls to this action's monitor. isCanceled is always
		// false, so the export cannot be cancelled from here.
		ProgressControllerInterface pci = new ProgressControllerInterface()
		{
			@Override
			public void update(int percent)
			{
				progress.update(percent);
			}

			@Override
			public void update(int percent, String update)
			{
				progress.update(percent, update);
			}

			@Override
			public void update(String update)
			{
				progress.update(update);
			}

			@Override
			public void done()
			{
				progress.update(100);
				// Wakes save(), which waits on this same object.
				synchronized(this)
				{
					notify();
				}
			}

			@Override
			public void init(String balloonTitle, String title)
			{
				progress.update(0, title);
			}

			@Override
			public boolean isCanceled()
			{
				return false;
			}
		};
		ArrayList<File> resultsFiles = new ArrayList<>();
		if (IncludeScript)
		{
			addOptionalFiles(resultsFiles);
		}
		final TACExportThread tacExport = new TACExportThread(session, testSession.intervalStats,
				null, exportDir, saveTo, testSession.resultFiles, resultsFiles, pci);
		pci.init("Generate TAC Report", "");
		// The thread is started while this lock is held, so its done() cannot notify until wait()
		// has released the lock. A fast export therefore cannot lose the wakeup.
		synchronized(pci)
		{
			tacExport.start();
			try
			{
				// Waits at most 4 * 60 * 1000 = 240000 ms (4 minutes). A thread still running after
				// that has not written the report, so its error is still set.
				pci.wait(4 * 60 * 1000);
			}
			catch (InterruptedException ex)
			{
			}
		}
		error = tacExport.getError();
		if (error != null)
		{
			progress.update("TAC Report Generation failed");
		}
		else
		{
			progress.update("TAC Report Generation Complete");
		}
		// This is only logged; the thread is not stopped.
		if(tacExport.isAlive())
		{
			TclUtil.Log(TclUtil.LOG_DEBUG, "TAC report thread still alive");
		}
		progress.done();
		return error;
	}

	/**
	 * Parse the result files message and add any files not added to zip file by default from the TaC Export thread
	 * @param resultFiles list which will be populated by files to export
	 */
	private void addOptionalFiles(ArrayList<File> resultFiles)
	{
		String fileList = testSession.resultFiles;
		ArrayList<File> otherFilesList = new ArrayList<File>();
		// file names follow the "iles:" marker, one per line
		int filesIdx = -1;
		// The marker must appear after index 0. The +6 skips the 5 characters of "iles:" plus one
		// more; for example "Files:\na.csv" gives index 1 and the substring "a.csv".
		if (fileList != null && ((filesIdx = fileList.indexOf("iles:")) > 0))
		{
			String[] files = fileList.substring(Math.min(filesIdx + 6, fileList.length())).split("\n");
			for (String file : files)
			{
				if (TACExportThread.IsOptionalFile(file, testSession.runId))
				{
					resultFiles.add(new File(file));
				}
			}
		}
	}
}
