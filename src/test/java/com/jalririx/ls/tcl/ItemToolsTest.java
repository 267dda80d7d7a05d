/*
 * Tests cover validation, export with SaveAsTcl and rebuilding in a new interpreter, test case
 * comparison, test suite import and test data file transfer, starting on the logged-in interpreter
 * from TclScript.LoggedIn. The export tests write scripts to the temporary directory, log out, log
 * in with a second TclScript, source the scripts and compare attribute lists made by the attrs
 * proc. The import test reads and writes the import.lock entry in the TAS store reached through
 * the static TclScript.tas(), so the lock state carries from one call to the next.
 */
package com.jalririx.ls.tcl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Library items: validate, export as Tcl, compare test cases, import a test suite, test data files. */
class ItemToolsTest extends TclScript.LoggedIn
{
	/** The attributes of a handle without its children (whose handles differ between interps). */
	private static final String ATTRS = "proc attrs {h} {lsearch -all -inline -not -glob [ls::get $h] {children *}}";

	/**
	 * JUnit supplies a new temporary directory for each test; exported scripts, suite files and
	 * test data files live there.
	 */
	@TempDir
	Path dir;

	@Test
	void validateDmfMessageEditorAndTestSession() throws Exception
	{
		tcl.eval("set d [ls::create Dmf -DataProtocol ftp]");
		// Validate returns its verdict or message as the result rather than raising an error; a
		// DMF with no name fails before its protocol licence is checked.
		assertEquals("No name entered", tcl.eval("ls::perform Validate -Dmf $d"));
		assertEquals("Not Licensed for Data Protocol ftp", tcl.eval("ls::config $d -Name d1; ls::perform Validate -Dmf $d"));
		assertEquals("Not Licensed for Data Protocol dns",
				tcl.eval("ls::perform Validate -Dmf [ls::retrieve Dmf -libraryId -3 {Basic DNS}]"));

		tcl.eval("set m [ls::create MessageEditor -Name m1 -Messages {INVITE {}}]");
		// An empty entry in Messages is reported by position: in {INVITE {}}, the second entry is
		// Message(1).
		assertEquals("Message(1) is empty", tcl.eval("ls::perform Validate -MessageEditor $m"));
		// -ME is accepted in place of -MessageEditor.
		assertEquals("Valid", tcl.eval("ls::config $m -Messages {INVITE BYE}; ls::perform Validate -ME $m"));

		tcl.eval("set ts [ls::create TestSession -Name ts1]; set g [ls::create TsGroup -under $ts -TsId 1]");
		assertEquals("Invalid", tcl.eval("ls::perform Validate -TestSession $ts"));
		// java::field reaches the group's scripts field directly, and add puts the test case
		// there; a Step is then created under the session.
		tcl.eval("set tc [ls::retrieve TestCase -libraryId -3 {Basic Sessions}]; [java::field $g scripts] add $tc; ls::create Step -under $ts");
		assertEquals("Valid", tcl.eval("ls::perform Validate -TestSession $ts"));
		// Clearing Sessions_Num lowers the verdict to Warnings, and a TsId of 9 makes it Invalid.
		assertEquals("Warnings", tcl.eval("ls::config $tc -Sessions_Num {}; ls::perform Validate -TestSession $ts"));
		assertEquals("Invalid", tcl.eval("ls::config $g -TsId 9; ls::perform Validate -TestSession $ts"));
		// a criterion on a step that does not exist stays invalid when validated again
		tcl.eval("ls::config $g -TsId 1; ls::create Criterion -under $ts -Tab {Test Summary} -Measurement Attempts -Condition > -Value 1 -Step 1");
		// Both validations run in one list command, so the second sees any state the first left
		// behind.
		assertEquals("Invalid Invalid", tcl.eval("list [ls::perform Validate -TestSession $ts] [ls::perform Validate -TestSession $ts]"));
		assertTrue(tcl.error("ls::perform Validate -TestSession $d").startsWith("Invalid TEST_SESSION_HANDLE, "));
		// Validate with a type flag but no handle returns the full usage text.
		assertEquals(PerformCommandValidate.USAGE_VALIDATE, tcl.error("ls::perform Validate -Dmf"));
	}

	@Test
	void saveAsTclRebuildsInANewInterp() throws Exception
	{
		// Backslashes become forward slashes, since a backslash inside a Tcl word would be read as
		// an escape.
		String f = dir.toString().replace('\\', '/');
		tcl.eval(ATTRS);
		// A dotted handle such as $d.DnsSettings configures a child object.
		tcl.eval("set d [ls::create Dmf -Name d1 -DataProtocol ftp -ServerPort 21 -Description {two words}]; ls::config $d.DnsSettings -QueryName a.b.c");
		tcl.eval("set m [ls::create MessageEditor -Name m1 -Protocol sip -Messages {INVITE BYE}]");
		tcl.eval("set ts [ls::create TestSession -Name ts1 -Duration 60]; ls::create Reservation -under $ts -TsId 2 -Phys eth1");
		tcl.eval("set tc [ls::retrieve TestCase -libraryId -3 {Basic Sessions}]; ls::config $tc -Sessions_Num 25");
		// Each pair gives the variable that holds the item in this interpreter and the variable
		// that the saved script sets when sourced.
		String[][] items = { { "d", "dmf_" }, { "m", "me_" }, { "ts", "ts_" }, { "tc", "tc_" } };
		String[] before = new String[items.length];
		for (int i = 0; i < items.length; i++)
		{
			// SaveAsTcl returns an empty result on success.
			assertEquals("", tcl.eval("ls::perform SaveAsTcl $" + items[i][0] + " " + f + "/" + items[i][0] + ".tcl"));
			before[i] = tcl.eval("attrs $" + items[i][0]);
		}
		// Children are left out of attrs, so the Reservation under the session is captured on its
		// own for comparison.
		String reservation = tcl.eval("ls::get $ts.Reservation(0)");
		tcl.eval("ls::logout");

		// A new interpreter, logged in from scratch, shows that the scripts do not depend on
		// variables in the first one.
		tcl = new TclScript();
		tcl.login();
		tcl.eval(ATTRS);
		for (int i = 0; i < items.length; i++)
		{
			tcl.eval("source " + f + "/" + items[i][0] + ".tcl");
			assertEquals(before[i], tcl.eval("attrs $" + items[i][1]));
		}
		assertEquals("a.b.c", tcl.eval("ls::get $dmf_.DnsSettings -QueryName"));
		assertEquals(reservation, tcl.eval("ls::get $ts_.Reservation(0)"));
		// The export carries the configured Sessions_Num, not only the library value.
		assertTrue(before[3].contains("{Sessions_Num 25}"));
		// A LibraryInfo handle cannot be saved, and the error quotes the handle.
		assertEquals("Invalid handle: " + tcl.eval("set l [ls::create LibraryInfo]"), tcl.error("ls::perform SaveAsTcl $l " + f + "/x.tcl"));
		assertEquals(PerformCommandDumpTcl.USAGE, tcl.error("ls::perform SaveAsTcl $dmf_"));
	}

	@Test
	void testCasesAreAddedToGroupsAndSavedAsTclWithTheirSession() throws Exception
	{
		String f = dir.toString().replace('\\', '/');
		tcl.eval(ATTRS);
		// addTestCase takes the group index, the library id and the test case name.
		tcl.eval("set s [ls::create TestSession -Name Added -Library 1]; ls::create TsGroup -under $s -TsId 1; ls::create TsGroup -under $s -TsId 2\n"
				+ "$s addTestCase 0 -3 {Basic Sessions}; $s addTestCase 1 -3 {Basic Sessions}; ls::create Step -under $s");
		assertEquals("Valid", tcl.eval("ls::perform Validate -TestSession $s"));
		// ls::save stores the session in library 1; it is read back to check that each group got a
		// test case of type sessions and is then deleted.
		assertEquals("", tcl.eval("ls::save $s"));
		assertEquals("sessions sessions", tcl.eval("set t [ls::retrieve TestSession -libraryId 1 Added]\n"
				+ "list [ls::get $t.TsGroup(0).Scripts(0) -Type] [ls::get $t.TsGroup(1).Scripts(0) -Type]"));
		tcl.eval("ls::delete TestSession -libraryId 1 Added");
		assertEquals("Test Case No Such is not available", tcl.error("$s addTestCase 0 -3 {No Such}"));
		// with ports reserved, a test case on an unknown test server is added and marks the session in error
		tcl.eval("set u [ls::create TestSession -Name Unknown -ReservePorts 1]; ls::create TsGroup -under $u -TsId 99; ls::create Reservation -under $u -TsId 1");
		// addTestCase returns the handle of the test case it added.
		assertEquals("sessions", tcl.eval("ls::get [$u addTestCase 0 -3 {Basic Sessions}] -Type"));
		assertEquals("Invalid", tcl.eval("ls::perform Validate -TestSession $u"));

		// tc.tcl is saved before Rate_Per_Sec is changed and ts.tcl after, so the session export
		// has 20 while the test case export keeps 100.
		tcl.eval("set r [ls::retrieve TestSession -libraryId -3 {Basic Two Groups}]; ls::perform SaveAsTcl $r.TsGroup(1).Scripts(0) " + f + "/tc.tcl\n"
				+ "ls::config $r.TsGroup(1).Scripts(0) -Rate_Per_Sec 20; ls::perform SaveAsTcl $r " + f + "/ts.tcl");
		String before = tcl.eval("list [ls::get $r -Name] [attrs $r.TsGroup(0).Scripts(0)] [attrs $r.TsGroup(1).Scripts(0)]");
		tcl.eval("ls::logout");
		tcl = new TclScript();
		tcl.login();
		tcl.eval(ATTRS);
		tcl.eval("source " + f + "/ts.tcl");
		assertEquals(before, tcl.eval("list [ls::get $ts_ -Name] [attrs $ts_.TsGroup(0).Scripts(0)] [attrs $ts_.TsGroup(1).Scripts(0)]"));
		assertTrue(before.contains("{Rate_Per_Sec 20}"));
		assertEquals("Valid", tcl.eval("ls::perform Validate -TestSession $ts_"));
		assertEquals("100", tcl.eval("source " + f + "/tc.tcl; ls::get $tc_ -Rate_Per_Sec"));
	}

	@Test
	void testCaseDiffListsOnlyInAndDifferentParameters() throws Exception
	{
		tcl.eval("set a [ls::retrieve TestCase -libraryId -3 {Basic Sessions}]; set b [ls::retrieve TestCase -libraryId -3 {Basic Sessions}]");
		tcl.eval("set c [ls::retrieve TestCase -libraryId -3 {Basic Data Transfer}]");
		// a and b are separate retrievals of the same test case, so every section is empty.
		assertEquals("ONLY IN TC1:\nONLY IN TC2:\nDIFF:\n", tcl.eval("ls::perform TestCaseDiff $a $b"));
		assertEquals("ONLY IN TC1:\nONLY IN TC2:\nDIFF:\nSessions_Num: 20 : 10\n",
				tcl.eval("ls::config $b -Sessions_Num 20; ls::perform TestCaseDiff $a $b"));
		// An ONLY IN entry is "name : value"; a DIFF entry is "name: value : value".
		assertEquals("ONLY IN TC1:\nSessions_Num : 10\nONLY IN TC2:\nRate_Per_Sec : 100\nIp_Address : 10.0.0.1\nDIFF:\nDuration_Secs: 30 : 60\n",
				tcl.eval("ls::perform TestCaseDiff $a $c"));
		// A Dmf handle in place of a test case gives the usage text.
		assertEquals(TestCaseDiff.USAGE, tcl.error("ls::perform TestCaseDiff $a [ls::create Dmf]"));
	}

	@Test
	void importTestSuiteEndsAtTheLicenceRefusal() throws Exception
	{
		// Suite files are key=value lines; the last file has none of the keys and is not a valid
		// suite.
		Path user = Files.writeString(dir.resolve("user.ste"), "name=Suite1\nversion=2.1\ntype=USER\n");
		Path deep = Files.writeString(dir.resolve("deep.ste"), "name=Official\nversion=7.0\ntype=DEEP\n");
		Path bad = Files.writeString(dir.resolve("bad.ste"), "not a suite\n");
		assertEquals("Licence verification failed: no licence for test suite Suite1 2.1",
				tcl.error("ls::perform ImportTestSuite {" + user + "} -libraryId -1 -prefix T1_ -includeSuts"));
		// The file is uploaded as import/import.ste before the licence check fails, and
		// import.lock is empty afterwards.
		assertArrayEquals(Files.readAllBytes(user), TclScript.tas().getFile("import/import.ste"));
		assertNull(TclScript.tas().store.get("import.lock"));
		// A USER suite needs a target library, while the DEEP suite goes on to the licence check
		// without one.
		assertEquals("User created Test Suites require a target library", tcl.error("ls::perform ImportTestSuite {" + user + "}"));
		assertEquals("Licence verification failed: no licence for test suite Official 7.0", tcl.error("ls::perform ImportTestSuite {" + deep + "}"));
		assertEquals("Not a valid test suite file", tcl.error("ls::perform ImportTestSuite {" + bad + "} -libraryId -1"));
		assertNull(TclScript.tas().store.get("import.lock"));

		TclScript.tas().store.put("import.lock", "sms");
		// A lock held under another name refuses the import and is left as it was.
		assertEquals("Imports are currently locked by another user", tcl.error("ls::perform ImportTestSuite {" + user + "} -userLibraryName admin"));
		assertEquals("sms", TclScript.tas().store.get("import.lock"));
		// -force goes past the lock to the licence check, and the lock is cleared afterwards.
		assertTrue(tcl.error("ls::perform ImportTestSuite {" + user + "} -userLibraryName admin -force").startsWith("Licence verification failed"));
		assertNull(TclScript.tas().store.get("import.lock"));

		assertTrue(tcl.error("ls::perform ImportTestSuite {" + user + "} -libraryId -1 -prefix a -suffix b")
				.startsWith("Invalid argument, only one rename parameter (-prefix/-suffix) can be specified\n"));
		assertTrue(tcl.error("ls::perform ImportTestSuite {" + user + "} -libraryId -1 -clearSutParameters -includeSuts")
				.startsWith("Invalid argument, -clearSutParameters and -includeSuts are mutually exclusive\n"));
		assertTrue(tcl.error("ls::perform ImportTestSuite {" + dir.resolve("none.ste") + "}").startsWith("FILE_PATHNAME is not a valid Test Suite file\n"));
	}

	@Test
	void testDataFilesAddRetrieveDelete() throws Exception
	{
		// All 256 byte values make the round trip a check that binary content comes back
		// unchanged.
		byte[] bytes = new byte[256];
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] = (byte) i;
		}
		Path a = Files.write(dir.resolve("a.bin"), bytes);
		Path b = Files.writeString(dir.resolve("b.csv"), "x,y\n1,2\n");
		Path out = Files.createDirectory(dir.resolve("out"));
		// The spaces around the option let lib be placed between other words of a command.
		String lib = " -userLibraryName sms ";
		assertEquals("", tcl.eval("ls::perform AddTdf {" + a + "}" + lib));
		assertEquals("", tcl.eval("ls::perform AddTdf {" + b + "}" + lib));
		assertEquals("a.bin b.csv", tcl.eval("ls::perform ListLibraryItems Tdf" + lib));
		// Adding a file that already exists is refused unless -force is given.
		assertEquals("File a.bin exists on the TAS", tcl.error("ls::perform AddTdf {" + a + "}" + lib));

		assertEquals("", tcl.eval("ls::perform RetrieveTdf" + lib + "a.bin {" + out + "}"));
		assertArrayEquals(bytes, Files.readAllBytes(out.resolve("a.bin")));
		// RetrieveTdf will not replace a local file unless -F is given.
		assertEquals("File exists at " + out.resolve("a.bin"), tcl.error("ls::perform RetrieveTdf" + lib + "a.bin {" + out + "}"));
		Files.write(a, new byte[] { 7, 0, 7 });
		// -force replaces the server copy, and the three new bytes are what comes back.
		assertEquals("", tcl.eval("ls::perform AddTdf {" + a + "}" + lib + "-force"));
		assertEquals("", tcl.eval("ls::perform RetrieveTdf" + lib + "a.bin {" + out + "} -F"));
		assertArrayEquals(new byte[] { 7, 0, 7 }, Files.readAllBytes(out.resolve("a.bin")));

		assertEquals("", tcl.eval("ls::perform DeleteTdf" + lib + "a.bin"));
		assertEquals("b.csv", tcl.eval("ls::perform ListLibraryItems Tdf" + lib));
		// The message gives the library by number.
		assertEquals("Test Data File a.bin not found in library 2", tcl.error("ls::perform DeleteTdf" + lib + "a.bin"));
		// With the file deleted, the retrieval fails at the transfer, and the message names the
		// file.
		assertTrue(tcl.error("ls::perform RetrieveTdf" + lib + "a.bin {" + out + "} -f").startsWith("Error transferring a.bin from the server: "));
		assertEquals("", tcl.eval("ls::perform DeleteTdf" + lib + "b.csv"));
	}

	@Test
	void testDataFileMistakesAreCaughtBeforeTheTransfer() throws Exception
	{
		Path a = Files.writeString(dir.resolve("c.txt"), "c");
		// A missing local source file is reported with its full path.
		assertEquals("Source file at " + dir.resolve("none.txt") + " does not exist",
				tcl.error("ls::perform AddTdf {" + dir.resolve("none.txt") + "} -libraryId -1"));
		assertEquals("Destination directory does not exist: " + dir.resolve("nodir"),
				tcl.error("ls::perform RetrieveTdf -libraryId -1 c.txt {" + dir.resolve("nodir") + "}"));
		// -overwrite is not an AddTdf option, so the usage text is returned.
		assertEquals(PerformCommandAddTdf.USAGE, tcl.error("ls::perform AddTdf {" + a + "} -libraryId -1 -overwrite"));
		assertTrue(tcl.error("ls::perform DeleteTdf -libraryName x c.txt").startsWith("No Library Specified,\n"));
		// A user library name that does not resolve is reported as not found.
		assertTrue(tcl.error("ls::perform AddTdf {" + a + "} -userLibraryName nosuch").startsWith("User Library Not Found"));
	}
}
