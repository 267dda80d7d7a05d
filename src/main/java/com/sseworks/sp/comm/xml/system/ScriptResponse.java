package com.sseworks.sp.comm.xml.system;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** A run-script reply; its result is the first element inside it (a NotificationMessage). */
public class ScriptResponse extends XmlMessage
{
	private transient Node resultNode;

	public ScriptResponse()
	{
	}

	@Override
	public boolean parse(Node node)
	{
		resultNode = null;
		if (!super.parse(node))
		{
			return false;
		}
		resultNode = FirstElement((Element) node);
		if (resultNode == null)
		{
			setParseError("No result in " + getTag());
			return false;
		}
		return true;
	}

	public Node getResultNode()
	{
		return resultNode;
	}

	/** The first child element named like a message (capitalised), else the first child element. */
	static Element FirstElement(Element parent)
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
