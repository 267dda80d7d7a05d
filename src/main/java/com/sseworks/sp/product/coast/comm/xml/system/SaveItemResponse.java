package com.sseworks.sp.product.coast.comm.xml.system;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/** The reply to a SaveItemRequest: the item as saved by the server. */
public class SaveItemResponse extends XmlMessage
{
	private String itemXml;

	public SaveItemResponse()
	{
	}

	public String getItemXml()
	{
		return itemXml;
	}
}
