package com.sseworks.sp.product.coast.comm.xml.system;

import java.util.Vector;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/** The items of a library listing (also the reply to a file listing). */
public class QueryRepositoryResponse extends XmlMessage
{
	private Vector<RepositoryItemInfo> items = new Vector<RepositoryItemInfo>();

	public QueryRepositoryResponse()
	{
	}

	public Vector<RepositoryItemInfo> getItems()
	{
		return items;
	}
}
