package com.sseworks.sp.product.coast.comm.xml.system;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/** Saves a library item given as XML, replacing an existing one only with overwrite. */
public class SaveItemRequest extends XmlMessage
{
	private String itemXml;
	private boolean overwrite;

	public SaveItemRequest()
	{
	}

	public void setItemXml(String itemXml)
	{
		this.itemXml = itemXml;
	}

	public void setOverwrite(boolean overwrite)
	{
		this.overwrite = overwrite;
	}
}
