package com.sseworks.sp.product.coast.comm.xml.session.config;

import java.util.ArrayList;

import com.sseworks.sp.comm.xml.system.XmlMessage;
import com.sseworks.sp.product.coast.testcase.ValidationPortInfo;

/**
 * The IE-validation settings of one captured port: the protocols to validate, the port's
 * validation details from the test case (portInfo, not stored), and whether any protocol offered
 * is required.
 */
public class PortValidationInfo extends XmlMessage
{
	/** Suffix by which a test case marks a protocol whose validation is required. */
	static final String REQUIRED_MARK = "*";

	public ArrayList<String> protocols = new ArrayList<String>();
	public transient ValidationPortInfo portInfo;
	public boolean hasRequired = false;

	public PortValidationInfo()
	{
	}

	public static boolean isRequired(String protocol)
	{
		return protocol != null && protocol.endsWith(REQUIRED_MARK);
	}
}
