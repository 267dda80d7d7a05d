/*
 * Sends one RepositoryRequest over the shared ClientConnection and returns the content of the
 * reply. Every failure returns null and leaves a readable reason for getError().
 */
package com.sseworks.sp.product.coast.client;

import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.product.coast.comm.xml.system.RepositoryItemInfo;
import com.sseworks.sp.product.coast.comm.xml.system.RepositoryRequest;
import com.sseworks.sp.product.coast.comm.xml.system.RepositoryResponse;

/**
 * Opens a named item of a library (PRODUCT 0,13) and gives its XML. Item types: 0 test session,
 * 2 message editor, 3 test case, 4 DMF.
 */
public class RepositoryClient
{
	public static final int TYPE_SESSION = 0;
	public static final int TYPE_MSG_EDITOR = 2;
	public static final int TYPE_TEST_CASE = 3;
	public static final int TYPE_DMF = 4;
	/**
	 * 60 * 1000 = 60,000 ms, the time sendRequest is given for the reply.
	 */
	public static final long OPEN_TIMEOUT = 60 * 1000L;

	/**
	 * Cleared at the start of each open, so it only describes the most recent call.
	 */
	private String error;

	/** The XML of the item, or null with getError() set. */
	public String open(int type, int libraryId, String name)
	{
		error = null;
		ClientConnection cc = ClientConnection.getInstance();
		if (cc == null)
		{
			error = "Not connected";
			return null;
		}
		RepositoryRequest request = new RepositoryRequest();
		request.setItem(new RepositoryItemInfo(type));
		request.getItem().setName(name);
		// The library id travels as the item's uid.
		request.getItem().setUid(libraryId);
		ServerResponse r = cc.sendRequest(0, 13, "PRODUCT", request.toXml(true), OPEN_TIMEOUT);
		if (r == null)
		{
			error = "Error sending open request to the server: " + cc.getLastError();
			return null;
		}
		if (r.getStatus() != 200)
		{
			error = r.getStatus() + ":" + r.getMessage();
			return null;
		}
		RepositoryResponse response = new RepositoryResponse();
		if (!response.parse(r.getBody()))
		{
			error = "Error parsing response: " + response.getParseError();
			return null;
		}
		// A 200 reply can still carry a message; a non-empty one is taken as the failure, even
		// when content came with it.
		if (response.getMessage() != null && response.getMessage().length() > 0)
		{
			error = response.getMessage();
			return null;
		}
		// Absent or empty content is reported as the item missing from that library.
		if (response.getContent() == null || response.getContent().length() == 0)
		{
			error = "Item " + name + " not found in library " + libraryId;
			return null;
		}
		return response.getContent();
	}

	public String getError()
	{
		return error;
	}
}
