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
		element = FirstElement((Element) node);
		return true;
	}

	public Element getElement()
	{
		return element;
	}

	/** The first child element named like a message (capitalised), else the first child element. */
	private static Element FirstElement(Element parent)
	{
		Element first = null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (!(n instanceof Element)) { continue; }
			if (Character.isUpperCase(n.getNodeName().charAt(0))) { return (Element) n; }
			if (first == null) { first = (Element) n; }
		}
		return first;
	}
}
