/*
 * Holds a Message Editor library item as an XmlMessage: its repository item info, the protocol and
 * the list of message texts. validate checks the item info first and then each message. toTcl
 * writes a single ls::create MessageEditor command as a Tcl list. The Tcl attribute methods send
 * Name, Library and Description to the repository item through ItemAttributes and pass every other
 * key on to XmlMessage.
 */
package com.sseworks.sp.product.coast.comm.msgeditor;

import com.sseworks.sp.comm.xml.system.XmlMessage;
import com.sseworks.sp.product.coast.comm.ItemAttributes;
import com.sseworks.sp.common.AttributeKey;
import com.sseworks.sp.product.coast.comm.xml.system.RepositoryItemInfo;

import java.util.ArrayList;
import java.util.List;

import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * A Message Editor library item: the protocol its messages are written for and the messages. In
 * Tcl, Name, Library and Description are those of its repository item.
 */
public class MessageEditorData extends XmlMessage
{
	public static final int ITEM_TYPE = 2;
	private static final String[] ITEM_ATTRIBUTES = { "Name", "Library", "Description" };

	/**
	 * Built with ITEM_TYPE, so the repository item carries this item's type.
	 */
	public RepositoryItemInfo itemInfo = new RepositoryItemInfo(ITEM_TYPE);
	public String protocol = "";
	public List<String> messages = new ArrayList<String>();

	public MessageEditorData()
	{
		super();
		objectName = "MessageEditor";
	}

	/** Null when the item can be saved, else the reason. */
	public String validate()
	{
		String err = itemInfo.validate();
		if (err != null)
		{
			return err;
		}
		// Stops at the first null or blank message; for example, messages ["a", "  "] give
		// "Message(1) is empty".
		for (int i = 0; i < messages.size(); i++)
		{
			if (messages.get(i) == null || messages.get(i).trim().length() == 0)
			{
				return "Message(" + i + ") is empty";
			}
		}
		return null;
	}

	/** The Tcl script that creates this item again. */
	public String toTcl() throws TclException
	{
		TclObject cmd = TclList.newInstance();
		// Each word goes in as one Tcl list element, so a name or description with spaces or
		// braces stays a single word, and null becomes an empty word through Str.
		for (String word : new String[] { "ls::create", "MessageEditor", "-Library", String.valueOf(itemInfo.getUid()),
				"-Name", Str(itemInfo.getName()), "-Description", Str(itemInfo.getDescription()), "-Protocol", Str(protocol) })
		{
			TclList.append(null, cmd, TclString.newInstance(word));
		}
		// The messages form a nested list, so -Messages takes exactly one word however many
		// messages there are.
		TclObject msgs = TclList.newInstance();
		for (String m : messages)
		{
			TclList.append(null, msgs, TclString.newInstance(Str(m)));
		}
		TclList.append(null, cmd, TclString.newInstance("-Messages"));
		TclList.append(null, cmd, msgs);
		return "set me_ [" + cmd.toString() + "]\n";
	}

	private static String Str(String s)
	{
		return s == null ? "" : s;
	}

	@Override
	public TclObject getAllAttributes() throws TclException
	{
		TclObject all = super.getAllAttributes();
		// The item attributes are appended after the inherited ones, each read through
		// getAttribute with index -1.
		for (String a : ITEM_ATTRIBUTES)
		{
			TclList.append(null, all, getAttribute(new AttributeKey(a, -1)));
		}
		return all;
	}

	@Override
	public TclObject getAttribute(AttributeKey key) throws TclException
	{
		TclObject item = ItemAttributes.Get(itemInfo, ITEM_ATTRIBUTES, key.name);
		return item != null ? item : super.getAttribute(key);
	}

	@Override
	public void setAttribute(AttributeKey key, TclObject value) throws TclException
	{
		// Set returns false for names outside ITEM_ATTRIBUTES, and only then does XmlMessage
		// handle the key.
		if (!ItemAttributes.Set(itemInfo, ITEM_ATTRIBUTES, key.name, value))
		{
			super.setAttribute(key, value);
		}
	}
}
