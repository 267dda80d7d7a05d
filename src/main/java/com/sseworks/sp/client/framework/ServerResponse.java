package com.sseworks.sp.client.framework;

/** One reply of the server: status code, status text and payload. */
public class ServerResponse
{
	private final int status;
	private final String message;
	private final String body;

	public ServerResponse(int status, String message)
	{
		this(status, message, null);
	}

	public ServerResponse(int status, String message, String body)
	{
		this.status = status;
		this.message = message;
		this.body = body;
	}

	public int getStatus()
	{
		return status;
	}

	public String getMessage()
	{
		return message;
	}

	public String getBody()
	{
		return body;
	}

	/** Report updates of a running test need no client-wide handling: the test session shows them itself. */
	public static void handleReportUpdate(Object update)
	{
	}

	@Override
	public String toString()
	{
		return status + " " + message + (body == null ? "" : " (" + body.length() + " bytes)");
	}
}
