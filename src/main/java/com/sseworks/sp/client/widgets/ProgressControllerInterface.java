package com.sseworks.sp.client.widgets;

/** Receives the progress of a long operation and tells it whether it was canceled. */
public interface ProgressControllerInterface
{
	void init(String title, String message);

	void update(int pct);

	void update(int pct, String msg);

	void update(String msg);

	void done();

	boolean isCanceled();
}
