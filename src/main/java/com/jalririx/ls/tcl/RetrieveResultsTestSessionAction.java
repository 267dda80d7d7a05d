/*
 * Downloads test result files into a local directory, either every file listed for a session or
 * one named file when there is no session. With a session, the file names are taken line by line
 * from the session's result text after its "Files:" label, each paired with the results directory
 * named after the login. An optional file-name prefix comes from the session's active test case.
 * FileRetriever does the transfer and calls back into Updater, which maps file progress onto 30–95
 * percent. `retrieve` returns null on success, or the error text.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.gui.UserSession;
import com.sseworks.sp.comm.xml.system.NameValue;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.FileRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class RetrieveResultsTestSessionAction extends TclLoggedAction
{
	public static final int TIMEOUT_SAVE_SESSION = 120000; // 2 minutes

	private TestSession session;
	private String filename;
	private File file;
	private boolean addSessionPrefix;

	public RetrieveResultsTestSessionAction(TestSession session, String filename, boolean addSessionPrefix, File file)
	{
		super("RetrieveResultsTestSessionAction");
		this.session = session;
		this.file = file;
		this.filename = filename;
		this.addSessionPrefix = addSessionPrefix;
	}

	public final String retrieve()
	{
		ActionLog.log("RRTSA.retrieving to " + file.getAbsolutePath() + " filename=" + filename);
		progress.init("Retrieving Result Files", "to " + file.getAbsolutePath() + " filename=" + filename);

		final List<NameValue> files = new ArrayList<NameValue>();
		if (session != null)
		{
			// A null result text means the server has not yet reported which files exist.
			if (session.resultFiles == null)
			{
				error = "Result Files not determined yet";
				ActionLog.log("RRTSA.failed: " + error);
				progress.update(error);
				progress.done();
				return error;
			}

			// Searching for "iles:" matches both "Files:" and "files:". An index of 0 is also
			// rejected, because the label must be preceded by text, and so is a label with
			// nothing after it.
			final int startIndex = session.resultFiles.indexOf("iles:"); // list
																			// of
																			// files
																			// starts
																			// after
																			// Files:
			if (startIndex <= 0 || startIndex + 6 > session.resultFiles.length())
			{
				error = "Result Files not determined yet";
				ActionLog.log("RRTSA.failed: " + error);
				progress.update(error);
				progress.done();
				return error;
			}

			progress.update(10, "Parsing result files list");
			String userLoginName = UserSession.getInstance().getLoginName();
			// Skipping six characters passes the five of "iles:" plus one separator; for "Result
			// Files:\na.csv\nb.csv" startIndex is 8 and the list starts at index 14 with "a.csv".
			final String allFilesList = session.resultFiles.substring(startIndex + 6);
			// String.split drops trailing empty strings, so a final newline does not add an empty
			// file entry.
			final String[] filesList = allFilesList.split("\n");
			for (int i = 0; i < filesList.length; i++)
			{
				TclUtil.Log(TclUtil.LOG_INFO, "File: " + filesList[i]);
				files.add(new NameValue(filesList[i], "/usr/sms/data/results/" + userLoginName));
			}
		}
		else
		{
			TclUtil.Log(TclUtil.LOG_INFO, "File: " + filename);
			String userLoginName = UserSession.getInstance().getLoginName();
			files.add(new NameValue(filename, "/usr/sms/data/results/" + userLoginName));
		}

		progress.update(25, "Retrieving file(s)");
		String prefix = "";
		// The prefix is the pass/fail verdict of the last run followed by "_". It is used only
		// when there is a session and it has test cases.
		if (addSessionPrefix && session != null && (session.model.getTestCases().size() > 0) && (session.model.getActiveTestCase() != null))
		{
			prefix = session.model.getActiveTestCase().name() + "_";
		}
		// The ssh port comes from the shared API options, and the Updater inner instance reports
		// back into this action's progress.
		final FileRetriever retriever = new FileRetriever(files, file.getAbsolutePath(), prefix, ApiOptions.GetInstance().sshPort, new Updater());
		// A non-null return from transfer is taken as the failure message and returned to the
		// caller as is.
		error = retriever.transfer();
		if (error != null)
		{
			ActionLog.log("RRTSA.failed: " + error);
			progress.update(error);
			progress.done();
			return error;
		}

		ActionLog.log("RetrieveResults: ok");
		progress.update(100, "Results Retrieved");
		progress.done();

		return null;
	}

	class Updater implements FileRetriever.ProgressListener
	{
		private RetrieveResultsTestSessionAction owner;

		Updater()
		{
			owner = RetrieveResultsTestSessionAction.this;
		}

		/**
		 * Values at or below zero map to 30 plus current, file k of total maps to 30 + k × (60 /
		 * total) with integer division, and anything past total maps to 95; with total 4 file 4
		 * gives 90, with total 7 file 7 gives 86, and above 60 files the step is 0.
		 */
		public void update(String message, int current, int total)
		{
			if (current <= 0)
				owner.progress.update(25 + 5 + current, message);
			else if ((current > 0) && (current <= total))
			{
				final int range = 60;
				final int step = range / total;
				TclUtil.Log("Retrieving " + message);
				owner.progress.update(30 + (current * step), "Retrieving " + message);
			}
			else
			{
				TclUtil.Log(message);
				owner.progress.update(95, message);
			}
		}
	}
}
