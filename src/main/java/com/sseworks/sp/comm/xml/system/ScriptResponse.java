package com.sseworks.sp.comm.xml.system;

import org.w3c.dom.Node;

/** A run-script reply; its result is the first element inside it (a NotificationMessage), which it must have. */
public class ScriptResponse extends XmlResponse
{
	public ScriptResponse()
	{
	}

	@Override
	public boolean parse(Node node)
	{
		if (!super.parse(node))
		{
			return false;
		}
		if (getElement() == null)
		{
			setParseError("No result in " + getTag());
			return false;
		}
		return true;
	}

	public Node getResultNode()
	{
		return getElement();
	}
}
