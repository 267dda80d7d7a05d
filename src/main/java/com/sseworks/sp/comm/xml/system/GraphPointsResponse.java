package com.sseworks.sp.comm.xml.system;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** The points of a graph: one NameValue (x, y) per point; found anywhere in the reply document. */
public class GraphPointsResponse extends XmlMessage
{
	private List<NameValue> points = new ArrayList<NameValue>();

	public GraphPointsResponse()
	{
	}

	public List<NameValue> getPoints()
	{
		return points;
	}

	@Override
	public boolean parse(Node node)
	{
		if (node instanceof Document)
		{
			node = ((Document) node).getDocumentElement();
		}
		if (node instanceof Element && !getTag().equals(((Element) node).getTagName()))
		{
			NodeList nl = ((Element) node).getElementsByTagName(getTag());
			if (nl.getLength() > 0)
			{
				node = nl.item(0);
			}
		}
		return super.parse(node);
	}
}
