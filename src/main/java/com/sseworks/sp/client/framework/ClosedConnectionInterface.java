package com.sseworks.sp.client.framework;

/** Told when the server side ends a live connection (never on a client-side close). */
public interface ClosedConnectionInterface
{
	void connectionClosed(String message);
}
