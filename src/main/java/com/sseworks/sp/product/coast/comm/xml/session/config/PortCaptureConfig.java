package com.sseworks.sp.product.coast.comm.xml.session.config;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/**
 * The packet-capture settings of one port a session uses on one test server. It is keyed by
 * makeKey(tsId, port) across refreshes; captureActive follows the run's capture notifications.
 */
public class PortCaptureConfig extends XmlMessage
{
	public int tsGroupIndex = -1;
	public int tsId = -1;
	public String tsName = "";
	public String port = "";
	public boolean associated = false;
	/** Capture this port while the session runs. */
	public boolean enabled = false;
	/** Bytes kept of each packet, 0 for whole packets. */
	public int snapLength = 0;
	public boolean captureActive = false;
	public PortValidationInfo validationInfo;

	private PortCaptureConfig()
	{
	}

	public PortCaptureConfig(String port)
	{
		this.port = port;
	}

	public static String makeKey(int tsId, String port)
	{
		return tsId + ":" + port;
	}

	public String getKey()
	{
		return makeKey(tsId, port);
	}

	/**
	 * Returns null when the settings are usable, otherwise the reason. strict also requires
	 * capture on a port whose IE validation has required protocols.
	 */
	public String validate(boolean strict)
	{
		if (port == null || port.trim().length() == 0)
		{
			return "No port name";
		}
		if (snapLength < 0 || snapLength > 65535)
		{
			return "Invalid SnapLength on " + port + ", must be 0 to 65535";
		}
		if (validationInfo != null)
		{
			for (String p : validationInfo.protocols)
			{
				if (validationInfo.portInfo != null && !validationInfo.portInfo.ieProtocols.get().contains(p))
				{
					return "Protocol " + p + " cannot be validated on " + port;
				}
			}
			if (strict && validationInfo.hasRequired && !enabled)
			{
				return "Port " + port + " on " + tsName + " has protocols that require validation, capture must be Enabled";
			}
		}
		return null;
	}
}
