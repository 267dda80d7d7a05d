/*
 * Checks login and logout against a TasServer, covering the warnings returned at login, the
 * client1 attributes that mirror the connection, input checks, secure login, messages the server
 * pushes, and the server ending the session. Most tests use the shared server from
 * TclScript.tas(), while the last one starts its own server from copied stub files so it can set
 * the licence hours.
 */
package com.jalririx.ls.tcl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tas.TasServer;

/** Logging in and out of the stand-in TAS, and what the server pushes to a logged-in client. */
class LoginTest
{
	@TempDir
	Path dir;

	@Test
	void loginGivesWarningsAndLiveStateUntilLogout() throws Exception
	{
		TclScript tcl = new TclScript();
		// login() with no arguments returns the warning text, which is also kept in client1's
		// Warnings.
		assertTrue(tcl.login().contains("User should accept License Agreement from GUI Client"));
		assertEquals("{IsConnected true} {Status {Logged In}} {Version 1.0.0}", tcl.eval("ls::get client1 -IsConnected -Status -Version"));
		assertTrue(tcl.eval("ls::get client1 -Warnings").contains("License Agreement"));

		// A second login as tester replaces the first, and its warnings add a password-expiry line
		// after the licence one.
		assertTrue(tcl.login("tester", "tester").contains("from GUI Client\nYour password expires in 3 days.\n"));
		assertEquals("true", tcl.eval("ls::get client1 -IsConnected"));
		tcl.eval("ls::logout");
		assertEquals("false", tcl.eval("ls::get client1 -IsConnected"));
		// After logout, library queries are refused with "Not Logged In".
		assertEquals("Not Logged In", tcl.error("ls::query LibraryInfo"));
	}

	@Test
	void loginChecksItsInputAndTheServer() throws Exception
	{
		TclScript tcl = new TclScript();
		int port = TclScript.tas().getPort();
		assertEquals("Invalid username or password", tcl.error("ls::login 127.0.0.1 admin wrong " + port));
		assertEquals("Invalid username", tcl.error("ls::login 127.0.0.1 {} admin " + port));
		assertEquals("Invalid password", tcl.error("ls::login 127.0.0.1 admin {} " + port));
		assertEquals("Invalid host ip", tcl.error("ls::login 999.1.1.1 admin admin " + port));
		int closed;
		// Binding port 0 lets the system pick a free port. Closing the socket leaves that port
		// with no listener, so the login meets a refused connection.
		try (ServerSocket s = new ServerSocket(0))
		{
			closed = s.getLocalPort();
		}
		assertTrue(tcl.error("ls::login 127.0.0.1 admin admin " + closed).startsWith("Unable to connect to the server: "));
		// A failed connection leaves client1 disconnected.
		assertEquals("false", tcl.eval("ls::get client1 -IsConnected"));
	}

	@Test
	void secureLoginGoesOverHttps() throws Exception
	{
		TclScript tcl = new TclScript();
		// IsSecure is set before login, so the client connects to the HTTPS port.
		tcl.eval("ls::config client1 -IsSecure 1");
		try
		{
			tcl.eval("ls::login 127.0.0.1 admin admin " + TclScript.tas().getHttpsPort());
			assertEquals("{IsConnected true} {IsSecure true}", tcl.eval("ls::get client1 -IsConnected -IsSecure"));
			tcl.eval("ls::logout");
		}
		finally
		{
			// The flag is reset whether or not the assertions passed.
			tcl.eval("ls::config client1 -IsSecure 0");
		}
	}

	@Test
	void serverPushesReachTheClient() throws Exception
	{
		TclScript tcl = new TclScript();
		tcl.login();
		TasServer tas = TclScript.tas();
		tas.pushAdminMessage("Maintenance at noon");
		assertEquals("1", tcl.eval("until {[ls::get client1 -AdminMessage] eq {Maintenance at noon}}"));
		tas.pushAdminMessage("");
		assertEquals("1", tcl.eval("until {[ls::get client1 -AdminMessage] eq {}}"));
		// The log is pushed to admin's user id, the user that login() signed in as.
		tas.pushLog(tas.getUserId("admin"), "INFO", "disk almost full");
		assertEquals("1", tcl.eval("until {[string match {*disk almost full*} [ls::get client1 -RealTimeLogs]]}"));
		tcl.eval("ls::logout");
	}

	@Test
	void nearLicenceEndWarnsAndServerStopLogsOut() throws Exception
	{
		for (String f : new String[] { "users.txt", "system.txt", "product.txt", "libraries.txt", "testservers.txt", "testcases.txt" })
		{
			// REPLACE_EXISTING lets the system.txt copy be overwritten by the next line.
			Files.copy(Path.of("stubs/tas", f), dir.resolve(f), StandardCopyOption.REPLACE_EXISTING);
		}
		// With 30 hours left, the warning reads 1 day(s) 6 hour(s), since 30 = 24 + 6.
		Files.writeString(dir.resolve("system.txt"), "licenseHoursLeft=30\ntimeZone=UTC\n");
		// The port of this server is read back through getPort for the login.
		TasServer tas = new TasServer(0, -1, dir.toFile());
		tas.start();
		TclScript tcl = new TclScript();
		try
		{
			String warnings = tcl.eval("ls::login 127.0.0.1 admin admin " + tas.getPort());
			assertTrue(warnings.contains("Your license will expire in 1 day(s) 6 hour(s)"), warnings);
		}
		finally
		{
			// The server is stopped in finally, so the client is cut off even if the warning
			// assertion fails.
			tas.stop();
		}
		// The client notices that the server has gone and turns IsConnected false on its own.
		assertEquals("1", tcl.eval("until {![ls::get client1 -IsConnected]}"));
	}
}
