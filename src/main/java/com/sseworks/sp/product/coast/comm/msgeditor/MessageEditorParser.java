package com.sseworks.sp.product.coast.comm.msgeditor;

/** Converts a Message Editor item to and from the item XML the repository stores. */
public class MessageEditorParser
{
	private String error;

	public MessageEditorParser()
	{
	}

	public String toXml(MessageEditorData d)
	{
		return d.toXml(false);
	}

	/** Fills into from xml; false on bad input, with the reason in getError(). */
	public boolean parse(String xml, MessageEditorData into)
	{
		error = null;
		if (!into.parse(xml))
		{
			error = into.getParseError();
			return false;
		}
		return true;
	}

	public String getError()
	{
		return error;
	}
}
