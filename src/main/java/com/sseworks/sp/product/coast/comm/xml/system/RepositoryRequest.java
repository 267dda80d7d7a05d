package com.sseworks.sp.product.coast.comm.xml.system;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/** A request about one library item (open, delete). */
public class RepositoryRequest extends XmlMessage
{
	private RepositoryItemInfo item;

	public RepositoryRequest()
	{
	}

	public void setItem(RepositoryItemInfo item)
	{
		this.item = item;
	}

	public RepositoryItemInfo getItem()
	{
		return item;
	}
}
