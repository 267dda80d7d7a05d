package com.sseworks.sp.comm.xml.system;

/** Body of the login request: what the server is to include in its reply. */
public class LoginRequest extends XmlMessage
{
	private boolean includeSystemInfo;
	private boolean includeUserList;

	public LoginRequest()
	{
		super();
	}

	public void setIncludeSystemInfo(boolean includeSystemInfo)
	{
		this.includeSystemInfo = includeSystemInfo;
	}

	public void setIncludeUserList(boolean includeUserList)
	{
		this.includeUserList = includeUserList;
	}
}
