package com.sseworks.sp.comm.xml.system;

import org.w3c.dom.Element;

/** A typed request carrying whole XML elements (e.g. a test server configuration) as its payload. */
public class XmlRequest extends XmlMessage
{
	private int messageType;

	public XmlRequest()
	{
	}

	public void setMessageType(int messageType)
	{
		this.messageType = messageType;
	}

	public void addElement(Element element)
	{
		try
		{
			addPayload(Serialize(element, false));
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Unable to add element " + element.getTagName() + ": " + e, e);
		}
	}
}
