package com.sseworks.sp.product.coast.comm.xml.system;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/** Lists the items of one type (RepositoryItemInfo types) in a library. */
public class QueryRepositoryRequest extends XmlMessage
{
	private int type;
	private int libraryId;

	public QueryRepositoryRequest()
	{
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setLibraryId(int libraryId)
	{
		this.libraryId = libraryId;
	}
}
