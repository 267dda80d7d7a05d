package com.sseworks.sp.product.coast.comm.xml.system;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/** The reply to a RepositoryRequest: an error message ("" on success) and the item's XML. */
public class RepositoryResponse extends XmlMessage
{
	private String message = "";
	private String content;

	public RepositoryResponse()
	{
	}

	public String getMessage()
	{
		return message == null ? "" : message;
	}

	public String getContent()
	{
		return content;
	}
}
