package com.sseworks.sp.product;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.NotificationDispatcher;
import com.sseworks.sp.client.framework.NotificationListener;
import com.sseworks.sp.client.framework.ProductClientInterface;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.product.coast.client.JarLoader;
import com.sseworks.sp.product.coast.client.LibraryRegistry;
import com.sseworks.sp.product.coast.client.SystemResources;

/**
 * The product half of login: builds the product-info request, reads the ProductInfo reply into
 * the library registry, the lab resources and the test-case jar loader, and keeps them current
 * from the PRODUCT notifications that carry a ProductInfo.
 */
public class ProductLoginAction implements ProductClientInterface, NotificationListener
{
	/** The application key of the product's requests and notifications. */
	public static final String APP = "PRODUCT";

	private final boolean waitForTestCases;
	private String productVersion = "";
	private String serverVersion = "";

	/**
	 * @param waitForTestCases true: the reply is handled only once the test-case jars are loaded;
	 *            false: they load in the background (JarLoader.isLoading()).
	 */
	public ProductLoginAction(boolean waitForTestCases)
	{
		this.waitForTestCases = waitForTestCases;
	}

	@Override
	public String getProductInfoReqMessage(String[] parts)
	{
		ProductInfoRequest r = new ProductInfoRequest();
		if (parts != null) { r.parts.addAll(Arrays.asList(parts)); }
		return r.toXml(true);
	}

	@Override
	public boolean handleProductInfoRspMessage(ServerResponse rsp)
	{
		ProductInfo info = ProductInfo.Full();
		if (rsp == null || !info.parse(rsp.getBody()))
		{
			ActionLog.log("Product info not understood: " + (rsp == null ? "no response" : info.getParseError()));
			return false;
		}
		if (info.productVersion == null || info.serverVersion == null)
		{
			ActionLog.log("Product info without versions");
			return false;
		}
		productVersion = info.productVersion;
		serverVersion = info.serverVersion;
		apply(info);
		NotificationDispatcher.getInstance().registerHandler(APP, this);
		if (waitForTestCases)
		{
			while (JarLoader.getInstance().isLoading())
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		return true;
	}

	/** Hands the parts of a product-info message to the registries that keep them. */
	private static void apply(ProductInfo info)
	{
		if (info.libraries != null) { LibraryRegistry.getInstance().update(info.libraries); }
		SystemResources.getInstance().update(info);
		if (info.testCaseTypes != null)
		{
			JarLoader.getInstance().start(new ArrayList<ProductInfo.TestCaseType>(info.testCaseTypes));
		}
	}

	/** A PRODUCT notification whose node is (or holds) a ProductInfo updates the client's copy. */
	@Override
	public void handleNotificationMessage(int nid, String from, Node node)
	{
		Element e = FindProductInfo(node);
		if (e == null) { return; }
		ProductInfo info = new ProductInfo();
		if (info.parse(e))
		{
			apply(info);
		}
		else
		{
			ActionLog.log("Product notification not understood: " + info.getParseError());
		}
	}

	private static Element FindProductInfo(Node node)
	{
		if (node instanceof Document) { node = ((Document) node).getDocumentElement(); }
		if (!(node instanceof Element)) { return null; }
		Element e = (Element) node;
		if (e.getTagName().equals("ProductInfo")) { return e; }
		NodeList l = e.getElementsByTagName("ProductInfo");
		return l.getLength() == 0 ? null : (Element) l.item(0);
	}

	@Override
	public String getProductVersion()
	{
		return productVersion;
	}

	@Override
	public String getServerVersion()
	{
		return serverVersion;
	}
}
