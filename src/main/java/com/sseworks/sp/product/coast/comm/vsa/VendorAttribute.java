package com.sseworks.sp.product.coast.comm.vsa;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/** One vendor-specific attribute of a P_VSA parameter: a RADIUS VSA or a Diameter AVP. */
public class VendorAttribute extends XmlMessage
{
	public static final String[] TYPE_NAMES = { "Radius", "Diameter" };

	public int type;
	public int vendorId;
	public String name = "";
	public int code;
	public String format = "OctetString";
	public boolean autoIncrement;
	public boolean mFlag;
	public boolean pFlag;
	public String hashType = "";
	public String value = "";

	public String getTypeName()
	{
		return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : String.valueOf(type);
	}

	/** The AVP flag byte the attribute is sent with: V (a vendor id is set), M and P. */
	public String getMsgBitField()
	{
		int bits = (vendorId != 0 ? 0x80 : 0) | (mFlag ? 0x40 : 0) | (pFlag ? 0x20 : 0);
		return String.format("0x%02X", bits);
	}
}
