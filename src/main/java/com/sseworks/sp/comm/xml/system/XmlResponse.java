package com.sseworks.sp.comm.xml.system;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The reply to an XmlRequest; getElement() is the first element it carries. */
public class XmlResponse extends XmlMessage
{
	private transient Element element;

	public XmlResponse()
	{
	}

	@Override
	public boolean parse(Node node)
	{
		element = null;
		if (!super.parse(node))
		{
			return false;
		}
		element = ScriptResponse.FirstElement((Element) node);
		return true;
	}

	public Element getElement()
	{
		return element;
	}
}
