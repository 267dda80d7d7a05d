/*
 * Each test drives Tcl commands through its own new TclScript, checking the result of eval and the
 * message that error captures when a command fails. Assertions compare whole strings or their
 * starts, so any change to the wording of help text or command errors breaks them. Tests that
 * switch on an option shared beyond the interpreter, such as command logging or error suppression,
 * switch it off again in a finally block.
 */
package com.jalririx.ls.tcl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The commands that need no server: help, client and API options, log, sleep, the client log, the login guard. */
class ClientCommandsTest
{
	/**
	 * JUnit supplies a new temporary directory for each test; here it holds the file that logging
	 * writes to.
	 */
	@TempDir
	Path dir;

	@Test
	void helpAnswersForEveryCommandAndFunction() throws Exception
	{
		TclScript tcl = new TclScript();
		assertTrue(tcl.eval("ls::help").contains("ls::help commands"));
		String commands = tcl.eval("ls::help commands");
		// Each USAGE_COMMANDS line must read "word: description"; the word before the first colon
		// has to appear in the commands listing and have its own help entry.
		for (String line : HelpCommand.USAGE_COMMANDS.split("\n"))
		{
			String word = line.substring(0, line.indexOf(':')).trim();
			assertTrue(commands.contains(word + ":"), word);
			assertFalse(tcl.eval("ls::help " + word).startsWith("Unknown command"), word);
		}
		// Help also answers for a perform subcommand given as a second word.
		assertTrue(tcl.eval("ls::help perform DumpClientLog").contains("Usage: perform DumpClientLog"));
		// The unknown-command text ends in a newline, so only its first line is checked.
		assertTrue(tcl.eval("ls::help nosuch").startsWith("Unknown command, help not found\n"));
	}

	@Test
	void clientAndApiOptionsAreReadAndSet() throws Exception
	{
		TclScript tcl = new TclScript();
		assertEquals("false", tcl.eval("ls::get client1 -IsConnected"));
		assertTrue(tcl.eval("ls::get client1").contains("{IsSecure false}"));
		// Setting IsSecure on client1 also shows in apioptions as SecureClient, and "client" with
		// no number reaches the same setting, as the following read of client1 shows.
		tcl.eval("ls::config client1 -IsSecure 1");
		assertEquals("true true", tcl.eval("list [ls::get client1 -IsSecure] [ls::get apioptions -SecureClient]"));
		tcl.eval("ls::config client -IsSecure 0");
		assertEquals("false", tcl.eval("ls::get client1 -IsSecure"));

		// A single config call can set several options; a get that names several options answers
		// with one {name value} pair each, while a get of one option returns the bare value.
		tcl.eval("ls::config apioptions -LogLevel 2 -SshPort 2222");
		assertEquals("{LogLevel 2} {SshPort 2222}", tcl.eval("ls::get apioptions -LogLevel -SshPort"));
		// 70000 is above the largest TCP port, so the whole config fails and SshPort keeps 2222.
		assertTrue(tcl.error("ls::config apioptions -SshPort 70000").contains("SshPort"));
		assertEquals("2222", tcl.eval("ls::get apioptions -SshPort"));
		// LOG_MAJOR is a level variable in the ls namespace; this puts LogLevel and SshPort back
		// before the remaining checks.
		tcl.eval("ls::config apioptions -LogLevel $ls::LOG_MAJOR -SshPort 22");
		assertEquals("Unable to set file logging", tcl.error("ls::config apioptions -FileLogging /nonexistent/dir/ls.log"));

		// The error gives the attribute name in lower case.
		assertEquals("Unknown attribute for Client: bogus", tcl.error("ls::get client1 -Bogus"));
		assertTrue(tcl.error("ls::config client1 -Version 3").contains("Client"));
		// An option without a leading dash is refused as an invalid attribute.
		assertTrue(tcl.error("ls::config apioptions LogLevel 3").startsWith("Invalid attribute: LogLevel"));
	}

	@Test
	void commandsAreLoggedToFileWhenAsked() throws Exception
	{
		TclScript tcl = new TclScript();
		// Command logging is switched off in finally, so a failed assertion does not leave later
		// commands writing log files.
		tcl.eval("ls::config client1 -LoggingCommandsToFile 1");
		try
		{
			assertEquals("true", tcl.eval("ls::get client1 -LoggingCommandsToFile"));
			tcl.eval("ls::help commands");
		}
		finally
		{
			tcl.eval("ls::config client1 -LoggingCommandsToFile 0");
		}
		// new File("") resolves to the working directory, where the api_ log files are searched
		// for; each is deleted once read.
		File[] logs = new File("").getAbsoluteFile().listFiles((d, n) -> n.startsWith("api_"));
		assertTrue(logs.length > 0);
		boolean found = false;
		for (File f : logs)
		{
			// The |= keeps found true once any log file holds the line, so older api_ files do not
			// make the check fail.
			found |= Files.readString(f.toPath()).contains("Executing: ls::help commands");
			f.delete();
		}
		assertTrue(found);
	}

	@Test
	void logWritesAtItsLevelAndSleepWaits() throws Exception
	{
		TclScript tcl = new TclScript();
		Path file = dir.resolve("log.txt");
		// Braces keep the temporary path one Tcl word even if it contains spaces or backslashes.
		tcl.eval("ls::config apioptions -FileLogging {" + file + "} -LogLevel $ls::LOG_MAJOR");
		// At LOG_MAJOR, a message with no level and one at LOG_ERROR are written, while the
		// LOG_DEBUG message is dropped.
		tcl.eval("ls::log plain-line; ls::log $ls::LOG_DEBUG hidden-line; ls::log $ls::LOG_ERROR error-line");
		// Clearing FileLogging ends file logging before the file is read.
		tcl.eval("ls::config apioptions -FileLogging {}");
		String text = Files.readString(file);
		assertTrue(text.contains("plain-line") && text.contains("error-line"));
		assertFalse(text.contains("hidden-line"));
		assertTrue(tcl.error("ls::log").contains("Usage: log [ LOG_LEVEL ] MSG"));

		// Sleep takes fractional seconds: 0.3 s is 300_000_000 ns, checked only as a lower bound.
		long start = System.nanoTime();
		tcl.eval("ls::sleep 0.3");
		assertTrue(System.nanoTime() - start >= 300_000_000L);
		assertTrue(tcl.error("ls::sleep soon").startsWith("Invalid SECONDS: soon"));
	}

	@Test
	void actionLogsAreShownAndDumped() throws Exception
	{
		TclScript tcl = new TclScript();
		tcl.eval("ls::help commands");
		// With no file argument, DumpClientLog returns the client log as its result, and the
		// earlier help command shows in it.
		assertTrue(tcl.eval("ls::perform DumpClientLog").contains("Executing: ls::help commands"));
		Path file = dir.resolve("client.log");
		// With a path, the dump goes to that file and also carries a Real-Time Logs section.
		tcl.eval("ls::perform DumpClientLog {" + file + "}");
		String dumped = Files.readString(file);
		assertTrue(dumped.contains("Executing: ls::help commands") && dumped.contains("Real-Time Logs:"));
		assertTrue(tcl.error("ls::perform DumpClientLog a b").contains("DumpClientLog"));
	}

	@Test
	void commandsNeedingLoginRefuseOrSetErrorCode() throws Exception
	{
		TclScript tcl = new TclScript();
		assertEquals("Not Logged In", tcl.error("ls::query LibraryInfo"));
		assertEquals("1", tcl.eval("set errorCode"));
		assertEquals("Not Logged In", tcl.error("ls::perform ListLibraryItems Dmf -libraryId -3"));
		// With SuppressTclErrors on, the failing query returns an empty result, errorCode becomes
		// -1 and errorInfo holds the message with "in" in lower case; the option is reset in
		// finally.
		tcl.eval("ls::config apioptions -SuppressTclErrors 1");
		try
		{
			assertEquals("", tcl.eval("ls::query LibraryInfo"));
			assertEquals("-1", tcl.eval("set errorCode"));
			assertTrue(tcl.eval("set errorInfo").contains("Not Logged in"));
		}
		finally
		{
			tcl.eval("ls::config apioptions -SuppressTclErrors 0");
		}
	}
}
