package com.sseworks.sp.product.coast.comm.tcprofile;

import java.util.ArrayList;
import java.util.List;

import com.sseworks.sp.common.AttributeKey;
import com.sseworks.sp.common.TclObjectAccess;
import com.sseworks.sp.common.TclUtil;

import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;

/**
 * One command row of a DMF's message sequence: whether it applies to the client and/or server
 * side, the message each side sends, and the events it waits for and sends. Events are flat
 * triples (applies-to 0 both/1 client/2 server, target subflow or EXTERNAL_TARGET, event).
 */
public class DmfCommand extends TclObjectAccess
{
	public static final Target EXTERNAL_TARGET = Target.EXTERNAL;

	public boolean client = true;
	public boolean server = true;
	public int[] waitEvents = new int[0];
	public int[] sendEvents = new int[0];
	public Message clientMessage = new Message();
	public Message serverMessage = new Message();

	public DmfCommand()
	{
		super("Command");
	}

	/** The event lists are written as flat Tcl lists of integers. */
	@Override
	public void setAttribute(AttributeKey key, TclObject value) throws TclException
	{
		if (key.name.equalsIgnoreCase("waitEvents") || key.name.equalsIgnoreCase("sendEvents"))
		{
			TclObject[] items = TclList.getElements(null, value);
			if (items.length % 3 != 0)
			{
				throw TclUtil.GenericException(key.name + " must be triples of AppliesTo, Target and Event");
			}
			int[] events = new int[items.length];
			for (int i = 0; i < items.length; i++)
			{
				events[i] = TclUtil.ParseInt(items[i]);
			}
			if (key.name.equalsIgnoreCase("waitEvents")) { waitEvents = events; }
			else { sendEvents = events; }
			return;
		}
		super.setAttribute(key, value);
	}

	/** Event targets other than a subflow index. */
	public enum Target
	{
		EXTERNAL(-2);

		private final int value;

		Target(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	/** The message one side sends: type (0 none, 1 or 2), its data in hex and distributed test data files. */
	public static class Message extends TclObjectAccess
	{
		public int type;
		public String data = "";
		public List<DmfData.TdfRef> distTdfs = new ArrayList<DmfData.TdfRef>();

		public Message()
		{
			super("Message");
		}

		/** null when the message is valid, otherwise the reason. */
		public String validate()
		{
			if (data == null || !data.matches("[0-9a-fA-F]*"))
			{
				return "Message Data must be a hex string";
			}
			if (data.length() % 2 != 0)
			{
				return "Message Data must have an even number of hex characters";
			}
			for (int i = 0; i < distTdfs.size(); i++)
			{
				if (!distTdfs.get(i).isSelected())
				{
					return "Message DistTdf(" + i + ") not selected";
				}
			}
			return null;
		}
	}
}
