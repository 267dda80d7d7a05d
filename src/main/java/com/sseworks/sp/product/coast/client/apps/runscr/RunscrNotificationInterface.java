/*
 * Callbacks through which a running test session is told about its run: progress and state per
 * test case (ts, tc) and for the whole run, log, error and warning text, criterion results,
 * events, port capture, report updates and new actions.
 */
package com.sseworks.sp.product.coast.client.apps.runscr;

import java.util.ArrayList;

import com.sseworks.sp.comm.xml.system.NameValue;
import com.sseworks.sp.product.coast.comm.xml.runscript.notification.ReportUpdate;
import com.sseworks.sp.product.coast.comm.xml.session.config.SessionAction;

/** What a running test session is told by the "runscr" notifications of its run. */
public interface RunscrNotificationInterface
{
	void statusTestCaseProgress(String message, int percent, int ts, int tc);

	void statusTestCaseState(String state, int ts, int tc);

	void statusOverallProgress(String message, int percent);

	void updateResultFilesList(String files);

	/**
	 * The overall state arrives together with a list of files, which updateResultFilesList can
	 * also send on its own.
	 */
	void statusOverallState(String state, String filesList);

	void statusLog(String message);

	void statusError(String error);

	void statusWarning(String warning);

	void statusCriterion(int index, int count, String status);

	void statusEvents(int ts, int tc, ArrayList<NameValue> events);

	void statusPortCapture(int tsIndex, String port, boolean notActive, boolean imActive);

	void reportUpdate(ReportUpdate update);

	void addNewAction(SessionAction action);

	void clearLogQueue();

	void handleThrowable(Throwable t);
}
