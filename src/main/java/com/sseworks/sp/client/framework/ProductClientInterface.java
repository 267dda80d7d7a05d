package com.sseworks.sp.client.framework;

/** The product half of login: the product-info request and the versions its reply gives. */
public interface ProductClientInterface
{
	String getProductInfoReqMessage(String[] args);

	boolean handleProductInfoRspMessage(ServerResponse response);

	String getProductVersion();

	String getServerVersion();
}
