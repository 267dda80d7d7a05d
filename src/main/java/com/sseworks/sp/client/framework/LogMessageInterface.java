package com.sseworks.sp.client.framework;

import com.sseworks.sp.comm.xml.system.LogMessage;

/** Receiver of the real-time log entries the server pushes. */
public interface LogMessageInterface
{
	void processLogMessage(LogMessage message);
}
