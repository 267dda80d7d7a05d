/*
 * Saves a test session's report from the server into a local folder. save builds paired lists of
 * server paths and local files: the main report, plus one per test case of each TsGroup when
 * tsIndex is -2. It refuses to replace existing files unless overwrite is set. It then asks
 * ReportGenerator for the report by the model's run id and downloads every file, failing if any
 * download fails.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.apps.runscr.ReportGenerator;
import com.sseworks.sp.product.coast.comm.xml.session.config.SessionModel;
import com.sseworks.sp.product.coast.comm.xml.session.config.ReportOptions;
import com.sseworks.sp.product.coast.comm.xml.session.config.TsGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class SaveReportTestSessionAction extends TclLoggedAction
{
	public static final int TIMEOUT_SAVE_SESSION = 2 * 60 * 1000;
    /**
     * The session's model, read for its run id and test groups.
     */
    private SessionModel testRun;

    public SaveReportTestSessionAction(TestSession session)
    {
        super("SaveReportTestSessionAction");
        testRun = session.model;
    }

	public final String save(File folder, boolean overwrite, String filename, ReportOptions options)
	
	{
		ActionLog.log("SRTSA.saving format=" + options.format + " ts=" + options.tsIndex + " tc=" + options.tcIndex + " to " + folder.getAbsolutePath()+"/"+filename);
		progress.init("Saving Report", "format=" + options.format + " ts=" + options.tsIndex + " tc=" + options.tcIndex + " to " + folder.getAbsolutePath()+"/"+filename);
		
		List todo = new ArrayList();
		List tofname = new ArrayList();

		String ext;
		// Format 0 maps to .xls and 1 to .csv. A name already ending in that extension has its
		// last four characters cut, e.g. "run1.csv" with format 1 becomes "run1", and then
		// "run1.csv" again below.
		if (options.format == 0)
		{
			ext = ".xls";
			if (filename.endsWith(ext))
			{
				filename = filename.substring(0, filename.length() - 4);
			}
		}
		else if (options.format == 1)
		{
			ext = ".csv";
			if (filename.endsWith(ext))
			{
				filename = filename.substring(0, filename.length() - 4);
			}
		}
		else
		{
			error = "Invalid Format attribute";
			ActionLog.log("STSA.failed: " + error);
			progress.update(error);
			progress.done();
			return error;
		}
		
		// All existence checks happen before any server request, so a blocked file means nothing
		// is generated or downloaded.
		File f = new File(folder, filename+ext);
		if (!overwrite && f.exists())
		{
			error = "File " + f.getName() + " exists and overwrite flag is false";
			ActionLog.log("STSA.failed: " + error);
			progress.update(error);
			progress.done();
			return error;
		}
		
		todo.add("results/RPT-" + testRun.getRunId() + ext);
		tofname.add(f);
		if (options.tsIndex == -2)
		{
			// user wants reports for all test scripts
			List tcgroups = testRun.getTsGroups();
			for (int tsi = 0; tsi < tcgroups.size(); tsi++)
			{
				TsGroup ts = (TsGroup) tcgroups.get(tsi);
				List tc = ts.getTestCases();
				for (int tci = 0; tci < tc.size(); tci++)
				{
					// E.g. run id 42 with format 1 and groups holding 2 and 1 test cases gives
					// results/RPT-42_ts0tc0.csv, _ts0tc1 and _ts1tc0, each saved locally as the
					// filename plus the same suffix.
					todo.add("results/RPT-" + testRun.getRunId() + "_ts"+tsi+"tc"+tci+ext);
					f = new File(folder, filename+"_ts"+tsi+"tc"+tci+ext);
					tofname.add(f);
					
					if (!overwrite && f.isFile())
					{
						error = "File " + f.getName() + " exists and overwrite flag is false";
						ActionLog.log("STSA.failed: " + error);
						progress.update(error);
						progress.done();
						return error;
					}
				}
			}
		}
		
        // Ask the server to create the report
		progress.update(25, "Sending request to TAS");
		ServerResponse response;
		// A null reply or any status but 200 fails before downloads start.
		if (null == (response = ReportGenerator.generate(options, testRun.getRunId(), null)) || response.getStatus() != 200)
		{
			error = "Unable to generate XLS report";
			ActionLog.log("STSA.failed: " + error);
			progress.update("Test Session is not valid: " + error);
			progress.done();
			return error;
		}
		
		progress.update("Downloading report file(s)");
		ServerResponse[] downloadSet = new ServerResponse[todo.size()];
		// Each file is downloaded in turn with a 60000 timeout, even after an earlier one failed.
		for (int i = 0; i < todo.size(); i++)
		{
			TclUtil.Log(TclUtil.LOG_INFO, "Downloading: " + tofname.get(i));
			progress.update(85, "Downloading " + tofname.get(i));
			downloadSet[i] = ClientConnection.getInstance().downloadFile((String) todo.get(i), ((File)(tofname.get(i))).getAbsolutePath(),60000);
		}

		// Collect the files that failed to download
		StringBuilder errors = new StringBuilder();
		for (int i = 0; i < downloadSet.length; i++)
		{
			if (downloadSet[i] == null || downloadSet[i].getStatus() != 200)
			{
				TclUtil.Log(TclUtil.LOG_INFO, "Download failed: " + todo.get(i) + ":" + downloadSet[i]);
				errors.append(tofname.get(i)+"\n");
			}			
		}

		// Each failed local file is listed on its own line in a single error.
		if (errors.length() > 0)
		{
			error = "Errors occured trying to retrieve report file(s): " + errors.toString();
			ActionLog.log("STSA.failed: " + error);
			progress.update("Test Session is not valid: " + error);
			progress.done();
			return error;
		}
		
		ActionLog.log("SaveReport: ok");
		progress.update(100, "Report saved");
		progress.done();
		return null;
	}
}
