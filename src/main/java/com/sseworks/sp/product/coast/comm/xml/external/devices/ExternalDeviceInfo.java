package com.sseworks.sp.product.coast.comm.xml.external.devices;

import com.sseworks.sp.common.IpAddressUtil;
import com.sseworks.sp.product.coast.comm.xml.system.DeviceInfo;

/** Base of the external devices registered on the TAS (Simnovators, Vertexes): id, name, address and port. */
public abstract class ExternalDeviceInfo extends DeviceInfo
{
	private String address = "";
	private int port = 0;

	protected ExternalDeviceInfo()
	{
	}

	protected void copyFrom(ExternalDeviceInfo o)
	{
		super.copyFrom(o);
		address = o.address;
		port = o.port;
	}

	public String getAddress()
	{
		return address;
	}

	public int getPort()
	{
		return port;
	}

	/** 1 to 64 characters with no leading or trailing spaces. */
	public static boolean validateName(String s)
	{
		return ValidateName(s);
	}

	/** An IP address or a host name. */
	public static boolean validateAddress(String s)
	{
		return IpAddressUtil.Validate(s, false) == null;
	}
}
