/*
 * Checks the device commands after a login, with tcl supplied by the LoggedIn base. ls::query
 * finds SUTs, Simnovators and Vertexes, and handles from ls::create or from a query are edited
 * with ls::config and then sent with the Add, Modify or Delete perform commands. Each test removes
 * the DevTest-* devices it adds and puts back the RUSim-1 port it changes, so the seeded MME-1,
 * UESim-1, RUSim-1, Vertex-1 and Vertex-2 stay as the other tests expect.
 */
package com.jalririx.ls.tcl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** SUTs, Simnovators and Vertexes: find, add, change and delete them on the stand-in TAS. */
class DevicesTest extends TclScript.LoggedIn
{
	@Test
	void queryFindsDevicesByNameAndId() throws Exception
	{
		// At least two SUTs are seeded. With -asStrings the result holds the attribute pairs
		// themselves, so it can be searched as text.
		assertTrue(Integer.parseInt(tcl.eval("llength [ls::query SutInfo]")) >= 2);
		assertTrue(tcl.eval("ls::query SimnovatorInfo -asStrings").contains("{Name RUSim-1} {Address 127.0.20.2} {Port 5001} {Type RUSim}"));
		assertEquals("127.0.10.1", tcl.eval("ls::get [ls::query SutInfo -name MME-1] -Ip"));
		assertEquals("Vertex-2", tcl.eval("ls::get [ls::query VertexInfo -id 2] -Name"));

		// Misses are reported per device kind. A non-numeric id such as two gets the same message
		// as a missing id such as 999, and an unknown option yields the usage text.
		assertEquals("Invalid Sut Name", tcl.error("ls::query SutInfo -name nosuch"));
		assertEquals("Invalid Simnovator Id", tcl.error("ls::query SimnovatorInfo -id two"));
		assertEquals("Invalid Vertex Id", tcl.error("ls::query VertexInfo -id 999"));
		assertEquals(QueryCommand.USAGE_VERTEX, tcl.error("ls::query VertexInfo -all"));
	}

	@Test
	void addSutGivesTheHandleItsNewId() throws Exception
	{
		// A created SutInfo has no Id. The three-part address fails the IP check before anything
		// is added. A successful AddSut returns the new id and also stores it in the same handle,
		// which is why DeleteSut can use that handle at the end.
		tcl.eval("set s [ls::create SutInfo]; ls::config $s -Name DevTest-Add -Ip 127.0.0.5 -MgmtIp 127.0.0.6 -Username u");
		assertEquals("Invalid IP", tcl.error("ls::config $s -Ip 127.0.0; ls::perform AddSut $s"));
		String id = tcl.eval("ls::config $s -Ip 127.0.0.5; ls::perform AddSut $s");
		assertEquals(id, tcl.eval("ls::get $s -Id"));
		assertEquals("{Id " + id + "} {Ip 127.0.0.5} {Username u}", tcl.eval("ls::get [ls::query SutInfo -name DevTest-Add] -Id -Ip -Username"));
		// A second add of the same handle is refused by name.
		assertEquals("SUT DevTest-Add already exists", tcl.error("ls::perform AddSut $s"));
		tcl.eval("ls::perform DeleteSut $s");
	}

	@Test
	void addSimnovatorAndVertexFromQueriedCopies() throws Exception
	{
		// A queried Simnovator is a copy. Renaming it and adding it creates a new device while
		// UESim-1 keeps its type, but only the types UESim and RUSim are accepted.
		tcl.eval("set m [ls::query SimnovatorInfo -name UESim-1]; ls::config $m -Name DevTest-Sim -Type XSim");
		assertEquals("Invalid Type, only Support: UESim and RUSim", tcl.error("ls::perform AddSimnovator $m"));
		String sim = tcl.eval("ls::config $m -Type RUSim; ls::perform AddSimnovator $m");
		assertEquals("RUSim", tcl.eval("ls::get [ls::query SimnovatorInfo -id " + sim + "] -Type"));
		assertEquals("UESim", tcl.eval("ls::get [ls::query SimnovatorInfo -name UESim-1] -Type"));

		// Port 0 is rejected for a Vertex; 6100 is accepted and read back through the returned id.
		tcl.eval("set v [ls::query VertexInfo -name Vertex-1]; ls::config $v -Name DevTest-Vtx -Port 0");
		assertEquals("Invalid Vertex Port", tcl.error("ls::perform AddVertex $v"));
		String vtx = tcl.eval("ls::config $v -Port 6100; ls::perform AddVertex $v");
		assertEquals("6100", tcl.eval("ls::get [ls::query VertexInfo -id " + vtx + "] -Port"));
		tcl.eval("ls::perform DeleteSimnovator $m; ls::perform DeleteVertex $v");
	}

	@Test
	void modifyChangesOnlyDevicesKnownByIdAndName() throws Exception
	{
		tcl.eval("set s [ls::create SutInfo]; ls::config $s -Name DevTest-Mod -Ip 127.0.0.7 -MgmtIp 127.0.0.8; ls::perform AddSut $s");
		// ModifySut returns empty on success and finds the stored SUT by the handle's id. A
		// created handle has no id, so it is refused even though its name exists. Renaming through
		// the queried handle is refused as well, and both refusals leave Ip at 127.0.0.9.
		tcl.eval("set q [ls::query SutInfo -name DevTest-Mod]; ls::config $q -Ip 127.0.0.9");
		assertEquals("", tcl.eval("ls::perform ModifySut $q"));
		assertEquals("127.0.0.9", tcl.eval("ls::get [ls::query SutInfo -name DevTest-Mod] -Ip"));

		tcl.eval("set n [ls::create SutInfo]; ls::config $n -Name DevTest-Mod -Ip 127.0.0.10 -MgmtIp 127.0.0.8");
		assertTrue(tcl.error("ls::perform ModifySut $n").startsWith("Invalid id, cannot change Sut by name with ModifySut."));
		assertEquals("Cannot change SUT name with ModifySut.  To change name first DeleteSut then AddSut",
				tcl.error("ls::config $q -Name DevTest-Other; ls::perform ModifySut $q"));
		assertEquals("127.0.0.9", tcl.eval("ls::get [ls::query SutInfo -name DevTest-Mod] -Ip"));

		// RUSim-1's port is changed here and set back to 5001 at the end. A Vertex handle given id
		// 999 is refused as nonexistent.
		tcl.eval("set m [ls::query SimnovatorInfo -name RUSim-1]; ls::config $m -Port 5100");
		assertEquals("", tcl.eval("ls::perform ModifySimnovator $m"));
		assertEquals("5100", tcl.eval("ls::get [ls::query SimnovatorInfo -name RUSim-1] -Port"));
		assertEquals("Vertex does not exist, use AddVertex",
				tcl.error("set v [ls::query VertexInfo -name Vertex-2]; ls::config $v -Id 999 -Name DevTest-None; ls::perform ModifyVertex $v"));
		tcl.eval("ls::config $m -Port 5001; ls::perform ModifySimnovator $m; ls::perform DeleteSut $s");
	}

	@Test
	void deleteRemovesTheDeviceWithTheHandlesId() throws Exception
	{
		// The Vertex added here is a renamed copy of Vertex-2. Deleting it by its handle leaves
		// Vertex-2 in place, and a second delete finds nothing.
		tcl.eval("set v [ls::query VertexInfo -name Vertex-2]; ls::config $v -Name DevTest-Del; ls::perform AddVertex $v");
		tcl.eval("set n [ls::create SutInfo]; ls::config $n -Name MME-1");
		// A handle holding only a name cannot delete, even the name of an existing SUT.
		assertTrue(tcl.error("ls::perform DeleteSut $n").startsWith("Invalid id, cannot delete Sut by Name with DeleteSut."));
		assertEquals("", tcl.eval("ls::perform DeleteVertex $v"));
		assertEquals("Invalid Vertex Name", tcl.error("ls::query VertexInfo -name DevTest-Del"));
		assertEquals("Vertex does not exist", tcl.error("ls::perform DeleteVertex $v"));
		assertEquals("Vertex-2", tcl.eval("ls::get [ls::query VertexInfo -id 2] -Name"));
		// A Vertex handle given to DeleteSimnovator gets that command's usage text.
		assertEquals(PerformCommandDeleteSimnovator.USAGE, tcl.error("ls::perform DeleteSimnovator $v"));
	}
}
