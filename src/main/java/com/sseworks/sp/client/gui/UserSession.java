package com.sseworks.sp.client.gui;

/** The logged-in user, set by the login path. */
public class UserSession
{
	private static final UserSession instance = new UserSession();

	private volatile String loginName;

	private UserSession()
	{
	}

	public static UserSession getInstance()
	{
		return instance;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public void setLoginName(String name)
	{
		loginName = name;
	}
}
