package com.sseworks.sp.product;

import java.util.ArrayList;
import java.util.List;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/** The product-info request (PRODUCT 1,1): the parts of ProductInfo wanted, none = all of them. */
public class ProductInfoRequest extends XmlMessage
{
	public List<String> parts = new ArrayList<String>();
}
