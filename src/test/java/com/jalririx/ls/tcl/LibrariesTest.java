/*
 * Drives the library commands of the Tcl layer through one logged-in interpreter and pins the
 * exact replies and error texts. The commands covered are listing and finding libraries, managing
 * custom libraries, listing library items, building objects and their children, and saving,
 * retrieving and deleting test cases, sessions, Dmf and message-editor items. Several tests chain
 * their steps through Tcl variables such as $l, $tc and $ts, so each later call depends on the
 * state that earlier calls left in the interpreter and on the server.
 */
package com.jalririx.ls.tcl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Libraries and their items: find, custom libraries, list, create, save, retrieve, delete, test-case parameters. */
class LibrariesTest extends TclScript.LoggedIn
{
	@Test
	void librariesAreListedAndFoundBySelector() throws Exception
	{
		// The plain list and the -asStrings list must have the same length, so both forms list the
		// same libraries.
		int count = Integer.parseInt(tcl.eval("llength [ls::query LibraryInfo]"));
		assertEquals(count, Integer.parseInt(tcl.eval("llength [ls::query LibraryInfo -asStrings]")));
		// The system library Basic comes first in the string form, and its Id is -3; later tests
		// address it by that id.
		assertTrue(tcl.eval("ls::query LibraryInfo -asStrings").startsWith("{{Id -3} {Name Basic}"));
		assertEquals("-3", tcl.eval("ls::get [ls::query LibraryInfo -systemLibraryName Basic] -Id"));
		// A user-library selector has the form user/sublibrary, and it splits into Name and
		// SubLibraryName.
		assertEquals("{Name admin} {SubLibraryName drafts}", tcl.eval("ls::get [ls::query LibraryInfo -userLibraryName admin/drafts] -Name -SubLibraryName"));
		assertEquals("archive", tcl.eval("ls::get [ls::query LibraryInfo -customLibraryName Projects/archive] -SubLibraryName"));
		assertEquals("admin", tcl.eval("ls::get [ls::query LibraryInfo -libraryId 1] -Name"));

		// Each selector has its own not-found text, and the assertions compare the exact text,
		// including the trailing newline where there is one.
		assertEquals("Library ID Not Found", tcl.error("ls::query LibraryInfo -libraryId 77"));
		assertEquals("Invalid Library ID, must be integer\n", tcl.error("ls::query LibraryInfo -libraryId x"));
		assertEquals("System Library Not Found\n", tcl.error("ls::query LibraryInfo -systemLibraryName Foo"));
		assertEquals("Custom Library Not Found\n", tcl.error("ls::query LibraryInfo -customLibraryName Projects/nope"));
		assertEquals("User Library Not Found\n", tcl.error("ls::query LibraryInfo -userLibraryName nobody"));
		// An unknown option makes the command report "No Library Specified," followed by the usage
		// text.
		assertTrue(tcl.error("ls::query LibraryInfo -bogus 1").startsWith("No Library Specified,\n--Lists or finds a library"));
		// Here the option -asString, which lacks the final s, gives only the usage text and not
		// the "No Library Specified" prefix.
		assertTrue(tcl.error("ls::query LibraryInfo -asString").startsWith("--Lists or finds a library"));
	}

	@Test
	void customLibrariesAreAddedModifiedAndDeleted() throws Exception
	{
		assertEquals("", tcl.eval("ls::perform AddCustomLibrary Team -wa"));
		tcl.eval("ls::perform AddCustomLibrary Team2");
		// $l keeps the Team handle for the rest of the test, and a library added with -wa reads
		// back Rules as all.
		assertEquals("{Name Team} {Rules all}", tcl.eval("set l [ls::query LibraryInfo -customLibraryName Team]; ls::get $l -Name -Rules"));
		assertEquals("Custom Library Team exists", tcl.error("ls::perform AddCustomLibrary Team"));
		// The name check applies on add as well as on rename.
		assertEquals("Library name cannot contain '/', '\\' or control characters", tcl.error("ls::perform AddCustomLibrary a/b"));
		assertTrue(tcl.error("ls::perform AddCustomLibrary Team3 -writeable").startsWith("--Adds a Custom Library"));

		// ls::config only changes the local handle, and the rename reaches the server only when
		// ModifyCustomLibrary runs.
		tcl.eval("ls::config $l -Name Team2");
		assertEquals("Custom Library Team2 exists", tcl.error("ls::perform ModifyCustomLibrary $l"));
		tcl.eval("ls::config $l -Name Crew; ls::perform ModifyCustomLibrary $l");
		// The rename keeps the library's Id, so a lookup by the new name Crew returns the same Id
		// as the handle $l.
		assertEquals(tcl.eval("ls::get $l -Id"), tcl.eval("ls::get [ls::query LibraryInfo -customLibraryName Crew] -Id"));
		assertEquals("Custom Library Not Found\n", tcl.error("ls::query LibraryInfo -customLibraryName Team"));

		// Both custom libraries are removed so that the test leaves no custom library behind.
		tcl.eval("ls::perform DeleteCustomLibrary $l; ls::perform DeleteCustomLibrary [ls::query LibraryInfo -customLibraryName Team2]");
		assertEquals("Custom Library Not Found\n", tcl.error("ls::query LibraryInfo -customLibraryName Crew"));
		// Once deleted, the stale handle reports its negative custom-library id, which the pattern
		// matches as -\d+.
		assertTrue(tcl.error("ls::perform DeleteCustomLibrary $l").matches("Custom Library @ id=-\\d+ does not exist"));
		// A handle to a system library is refused by ModifyCustomLibrary before anything is sent.
		assertEquals("Not a Custom Library Handle", tcl.error("ls::perform ModifyCustomLibrary [ls::query LibraryInfo -systemLibraryName Global]"));
	}

	@Test
	void libraryItemsAreListed() throws Exception
	{
		// The reply is a Tcl list of item names, and a name that contains spaces is braced.
		assertEquals("{Basic Sessions} {Basic Data Transfer}", tcl.eval("ls::perform ListLibraryItems TestCase -systemLibraryName Basic"));
		assertEquals("{Basic Two Groups}", tcl.eval("ls::perform ListLibraryItems TestSession -libraryId -3"));
		// With -allInfo each item is a list of fields. The fourth field is removed with lreplace,
		// leaving name, description, an empty field and 1.0 to compare.
		assertEquals("{Basic HTTP} {HTTP requests over TCP} {} 1.0",
				tcl.eval("set i [lindex [ls::perform ListLibraryItems Dmf -libraryId -3 -allInfo] 0]; lreplace $i 3 3"));
		assertEquals("", tcl.eval("ls::perform ListLibraryItems MessageEditor -userLibraryName sms"));
		// The type in the error text appears in lower case, whatever case the caller used.
		assertEquals("Unknown type=macro", tcl.error("ls::perform ListLibraryItems Macro -libraryId 1"));
		assertTrue(tcl.error("ls::perform ListLibraryItems TestCase -bogus 1").startsWith("No Library Specified\n"));
	}

	@Test
	void objectsAreCreatedWithAttributesAndChildrenAddedAndDeleted() throws Exception
	{
		// $ts is reused below as the parent for child objects.
		assertEquals("{Name S} {Library 1} {Duration 30}", tcl.eval("set ts [ls::create TestSession -Name S -Library 1 -Duration 30]; ls::get $ts -Name -Library -Duration"));
		assertEquals("{Name D} {DataProtocol ftp}", tcl.eval("ls::get [ls::create Dmf -Name D -DataProtocol ftp] -Name -DataProtocol"));
		assertEquals("{hello world}", tcl.eval("ls::get [ls::create MessageEditor -Name M -Messages {{hello world}}] -Messages"));
		assertEquals("1", tcl.eval("ls::get [ls::create ReportOptions -Format 1] -Format"));
		assertEquals("L", tcl.eval("ls::get [ls::create LibraryInfo -Name L] -Name"));
		assertEquals("10.1.1.1", tcl.eval("ls::get [ls::create SutInfo -Name sut1 -Ip 10.1.1.1] -Ip"));
		// Attribute values are type-checked on creation, so an integer attribute given "pdf" fails
		// with the Tcl integer-conversion message.
		assertEquals("Expected an integer but got \"pdf\"", tcl.error("ls::create ReportOptions -Format pdf"));
		// An attribute name without a leading dash is rejected.
		assertTrue(tcl.error("ls::create TestSession Name x").startsWith("Invalid attribute: Name, attributes must start with -"));

		// -under attaches the new object to the parent handle, and the reply is the child's own
		// handle.
		assertEquals("2", tcl.eval("ls::get [ls::create TsGroup -under $ts -TsId 2] -TsId"));
		tcl.eval("ls::create Step -under $ts -Name s1; ls::create Criterion -under $ts; ls::create Reservation -under $ts");
		// A child is addressed as parent.Type(index), with an index counted from 0.
		assertEquals("s1", tcl.eval("ls::get $ts.Step(0) -Name"));
		tcl.eval("ls::delete Step(0) -under $ts; ls::delete Criterion(0) -under $ts; ls::delete Reservation(0) -under $ts");
		// Deleting the only Step leaves index 0 empty, so a second delete fails.
		assertEquals("No Step at index 0", tcl.error("ls::delete Step(0) -under $ts"));
		// Deleting the other children does not disturb the TsGroup.
		assertEquals("2", tcl.eval("ls::get $ts.TsGroup(0) -TsId"));
		// A child type that the parent does not know is refused, and the text names it in lower
		// case.
		assertEquals("Unknown child of TestSession: bogus", tcl.error("ls::create Bogus -under $ts"));
	}

	@Test
	void testCaseIsRetrievedSavedAndDeleted() throws Exception
	{
		// The retrieved copy can be edited locally even though it came from Basic.
		tcl.eval("set tc [ls::retrieve TestCase -systemLibraryName Basic {Basic Sessions}]; ls::config $tc -Sessions_Num 20");
		assertEquals("Cannot save to the Basic library", tcl.error("ls::save $tc"));
		tcl.eval("ls::config $tc.RepositoryItem -Uid 1 -Name {My Sessions}");
		assertEquals("", tcl.eval("ls::save $tc"));
		// The server refuses a second save under the same name and prefixes its status code 350.
		assertEquals("350:Item My Sessions exists", tcl.error("ls::save $tc"));
		// -Overwrite lets the save replace the item, so the stored Sessions_Num becomes 30.
		tcl.eval("ls::config $tc -Sessions_Num 30; ls::save $tc -Overwrite");
		assertTrue(tcl.eval("ls::perform ListLibraryItems TestCase -libraryId 1").contains("{My Sessions}"));
		assertEquals("{Sessions_Num 30} {Type sessions}", tcl.eval("ls::get [ls::retrieve TestCase -libraryId 1 {My Sessions}] -Sessions_Num -Type"));

		// Items in Basic cannot be deleted.
		assertEquals("Not allowed to delete items in the Basic Library", tcl.error("ls::delete TestCase -libraryId -3 {Basic Sessions}"));
		// With the trailing word forced, the call gets past the refusal seen on the line above and
		// reports the missing item instead.
		assertEquals("Item Nope not found in library -3", tcl.error("ls::delete TestCase -libraryId -3 Nope forced"));
		// The delete returns an empty string, and the retrieve that follows shows the item is
		// gone.
		assertEquals("", tcl.eval("ls::delete TestCase -libraryId 1 {My Sessions}"));
		assertEquals("Item My Sessions not found in library 1", tcl.error("ls::retrieve TestCase -libraryId 1 {My Sessions}"));
	}

	@Test
	void testSessionIsSavedOnlyWhenValidAndOverwrittenOnlyWhenAsked() throws Exception
	{
		// The session copy from Basic is still tied to library -3, so the first save fails with
		// status 403.
		tcl.eval("set ts [ls::retrieve TestSession -systemLibraryName Basic {Basic Two Groups}]");
		assertEquals("403:Cannot save to the Basic library", tcl.error("ls::save $ts"));
		// The copy is moved to library 1 and given a new name, and one nested script parameter is
		// changed so that a changed value can be checked after the round trip.
		tcl.eval("ls::config $ts -Library 1 -Name {My Session}; ls::config $ts.TsGroup(1).Scripts(0) -Rate_Per_Sec 150");
		assertEquals("", tcl.eval("ls::save $ts"));
		// For sessions the overwrite option is written -overwrite, and without it a second save
		// fails.
		assertEquals("Test Exists, use overwrite flag", tcl.error("ls::save $ts"));
		assertEquals("", tcl.eval("ls::save $ts -overwrite"));
		// The retrieved copy keeps its second group, whose TsId is 2, and the changed rate of 150.
		assertEquals("2 150", tcl.eval("set t2 [ls::retrieve TestSession -libraryId 1 {My Session}]; list [ls::get $t2.TsGroup(1) -TsId] [ls::get $t2.TsGroup(1).Scripts(0) -Rate_Per_Sec]"));
		tcl.eval("ls::delete TestSession -libraryId 1 {My Session}");
		// After the delete, library 1 lists no test sessions, so the listing is empty.
		assertEquals("", tcl.eval("ls::perform ListLibraryItems TestSession -libraryId 1"));
		// A new session with no content fails validation before it is saved.
		assertEquals("Test Session has errors or warnings", tcl.error("ls::save [ls::create TestSession -Name Empty -Library 1]"));
	}

	@Test
	void dmfAndMessageEditorAreRetrievedSavedAndDeleted() throws Exception
	{
		// A Dmf retrieved from Basic reports Library -3.
		assertEquals("{DataProtocol http} {ServerPort 80} {Library -3}", tcl.eval("ls::get [ls::retrieve Dmf -libraryId -3 {Basic HTTP}] -DataProtocol -ServerPort -Library"));
		// no feature licence: the stand-in grants none
		assertEquals("Not Licensed for Data Protocol http", tcl.error("ls::save [ls::create Dmf -Name D1 -Library 1 -DataProtocol http]"));
		// A Dmf without a name is rejected even though a library is set.
		assertEquals("No name entered", tcl.error("ls::save [ls::create Dmf -Library 1]"));

		// $me is saved, listed, retrieved and deleted in order below.
		tcl.eval("set me [ls::create MessageEditor -Name Msgs -Library 1 -Description two -Messages {a b}]");
		assertEquals("", tcl.eval("ls::save $me"));
		assertEquals("350:Item Msgs exists", tcl.error("ls::save $me"));
		// In the -allInfo form of a message-editor item, the first two fields are its name and its
		// description.
		assertEquals("Msgs two", tcl.eval("lrange [lindex [ls::perform ListLibraryItems MessageEditor -libraryId 1 -allInfo] 0] 0 1"));
		assertEquals("{Messages {a b}} {Description two}", tcl.eval("ls::get [ls::retrieve MessageEditor -libraryId 1 Msgs] -Messages -Description"));
		tcl.eval("ls::delete MessageEditor -libraryId 1 Msgs");
		// After the first delete, a second delete reaches the server, which replies 404 with the
		// library id.
		assertEquals("404:Item Msgs not found in library 1", tcl.error("ls::delete MessageEditor -libraryId 1 Msgs"));
		// Saving into a library id that has no library fails with that id in the message.
		assertEquals("Library not found at id 99", tcl.error("ls::save [ls::create MessageEditor -Name A -Library 99]"));
		// Only saveable types are accepted by ls::save, and a LibraryInfo handle is not one of
		// them.
		assertEquals("Unsupported Handle", tcl.error("ls::save [ls::create LibraryInfo -Name L]"));
	}

	@Test
	void testCaseParametersAreQueriedReadAndSet() throws Exception
	{
		// $tc.Rate_Per_Sec addresses a single parameter as a child, and its -Value is the
		// parameter's value.
		tcl.eval("set tc [ls::retrieve TestCase -libraryId -3 {Basic Data Transfer}]; ls::config $tc.Rate_Per_Sec -Value 250");
		// The value set through the parameter child reads back through the test case's attribute
		// of the same name.
		assertEquals("250", tcl.eval("ls::get $tc -Rate_Per_Sec"));
		// ls::query parameters gives each parameter as a name followed by its Value and Class, in
		// the test case's own order.
		assertEquals("{Rate_Per_Sec {{Value 250} {Class Basic}}} {Ip_Address {{Value 10.0.0.1} {Class Basic}}} {Duration_Secs {{Value 30} {Class Basic}}}",
				tcl.eval("ls::query parameters $tc"));
		// -convert regroups each parameter under a shorter key that holds the name and its value.
		assertEquals("{Rate {{Rate_Per_Sec 250}}} {Ip {{Ip_Address 10.0.0.1}}} {Duration {{Duration_Secs 30}}}", tcl.eval("ls::query parameters $tc -convert"));
		// The error names ScriptInfo, so an unknown attribute on a test case is checked against
		// that type.
		assertEquals("Unknown or read-only attribute for ScriptInfo: Nope", tcl.error("ls::config $tc -Nope 1"));
		// Only test-case handles are accepted, and a LibraryInfo handle is refused.
		assertEquals("Invalid type and/or handle", tcl.error("ls::query parameters [ls::create LibraryInfo]"));
		// A handle-like string that matches no object returns an empty result, not an error.
		assertEquals("", tcl.eval("ls::query parameters java0x7fffff"));
	}

	@Test
	void helpOfATestCaseParameterIsTheServersTopic() throws Exception
	{
		tcl.eval("set tc [ls::retrieve TestCase -libraryId -3 {Basic Sessions}]");
		// The help link points at the TasServer's own HTTP port and ends with a topic anchor for
		// the parameter.
		assertEquals("http://127.0.0.1:" + TclScript.tas().getPort() + "/help/tcparams/sessions.htm#Sessions", tcl.eval("ls::help $tc Sessions_Num"));
		assertEquals("No help topic found for TC parameter Foo_Bar", tcl.error("ls::help $tc Foo_Bar"));
		// The error starts with the name of the expected argument, TEST_CASE_HANDLE.
		assertTrue(tcl.error("ls::help [ls::create LibraryInfo] Sessions_Num").startsWith("Invalid TEST_CASE_HANDLE\n"));
		// After logout the handle still exists, but help needs a live login.
		tcl.eval("ls::logout");
		assertEquals("Must be logged in to query TC parameter help", tcl.error("ls::help $tc Sessions_Num"));
	}
}
