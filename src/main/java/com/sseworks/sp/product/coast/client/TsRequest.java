package com.sseworks.sp.product.coast.client;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/**
 * A request about one test server (PRODUCT channel): the message type says what is asked, the
 * fields set carry its arguments (unset ones are left out of the XML).
 */
public class TsRequest extends XmlMessage
{
	public static final int INFO = 2;
	public static final int ADD = 9;
	public static final int MODIFY = 10;
	public static final int DELETE = 11;
	public static final int RECYCLE = 12;
	public static final int SCAN_WLAN = 16;
	public static final int CAPTURE_START = 18;
	public static final int CAPTURE_STOP = 19;
	public static final int CAPTURE_FILES = 20;

	/** The PRODUCT message type; not part of the XML. */
	public transient int type;
	/** How long to wait for the answer, in ms; not part of the XML. */
	public transient long timeoutMs = 30 * 1000L;

	public Integer tsId;
	public String name;
	public String ip;
	public Boolean refresh;
	public Boolean restart;
	public Boolean confirmTasAddr;
	public String wlan;
	public Integer timeoutSecs;
	public String port;
	public Integer runId;
	public Integer tsIndex;
	public String captureFilter;

	public TsRequest()
	{
	}

	public TsRequest(int type, Integer tsId, String name)
	{
		this.type = type;
		this.tsId = tsId;
		this.name = name;
	}
}
