/*
 * Tests run DMF traffic edits and the SIP and HTTP flow commands on the logged-in interpreter
 * inherited from TclScript.LoggedIn. Before each test, dmfParameter sets up a fresh test case, its
 * Dmf parameter and the Tcl procs traffic and rows. The traffic list puts every Mainflow(n) entry
 * before the InstanceGroup(n) entries, and rows selects a group by its position in that whole
 * list, so the index of a group depends on how many mainflows come first. Errors are checked
 * against their exact message text.
 */
package com.jalririx.ls.tcl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** DMFs in a test case's Dmf-class parameter, the SIP and HTTP flow catalogs, and SIP callers. */
class DmfFlowsTest extends TclScript.LoggedIn
{
	/**
	 * Sets tc to a test case retrieved from the Basic library and p to its new Dmf parameter; the proc traffic gives
	 * that parameter as ls::query parameters shows it, rows G ATTR the ATTR values of its group G.
	 */
	@BeforeEach
	void dmfParameter() throws Exception
	{
		// rows skips the first element of the chosen group and the first element of each of its
		// rows, then collects the values of pairs whose key is attr. Example: with two mainflows,
		// traffic is Mainflow(0), Mainflow(1), InstanceGroup(0) and so on, so rows 2 reads
		// InstanceGroup(0).
		tcl.eval("set tc [ls::retrieve TestCase -libraryId -3 {Basic Sessions}]; set p [ls::create -Dmf-Traffic -under $tc]\n"
				+ "proc traffic {} {foreach e [ls::query parameters $::tc] {if {[lindex $e 0] eq {Traffic}} {return [lindex $e 1]}}}\n"
				+ "proc rows {g attr} {set r {}; foreach row [lrange [lindex [traffic] $g] 1 end] "
				+ "{foreach a [lrange $row 1 end] {if {[lindex $a 0] eq $attr} {lappend r [lindex $a 1]}}}; return $r}");
	}

	@Test
	void addDmfMainflowTakesTheDmfAndItsSubflowsFromTheLibrary() throws Exception
	{
		// Two mainflows put two Mainflow entries first, so index 2 is the Web Browsing group and
		// index 3 the Basic HTTP group.
		tcl.eval("ls::perform AddDmfMainflow $p -3 {Web Browsing}; ls::perform AddDmfMainflow $p -3 {Basic HTTP}");
		assertTrue(tcl.eval("traffic").startsWith("{Mainflow(0) {Library -3} {Name {Web Browsing}}} {Mainflow(1) {Library -3} {Name {Basic HTTP}}} {InstanceGroup(0) "));
		// The Web Browsing group holds the mainflow and its subflow Basic DNS.
		assertEquals("{Web Browsing} {Basic DNS}", tcl.eval("rows 2 DmfName"));
		assertEquals("1 2", tcl.eval("rows 2 Node"));
		assertEquals("{Basic HTTP}", tcl.eval("rows 3 DmfName"));
		// A get that names three options returns three pairs; UdpEstStats reads back as the text
		// null.
		assertEquals("{HttpStats true} {StrictPause false} {UdpEstStats null}", tcl.eval("ls::get $p -HttpStats -StrictPause -UdpEstStats"));

		// A duplicate add and a DMF missing from library -1 are both refused, and the traffic list
		// must keep the length it had after the two successful adds.
		assertEquals("The parameter already contains this DMF", tcl.error("ls::perform AddDmfMainflow $p -3 {Web Browsing}"));
		assertEquals("The DMF was not found", tcl.error("ls::perform AddDmfMainflow $p -1 {Web Browsing}"));
		assertEquals(5, Integer.parseInt(tcl.eval("llength [traffic]")));
	}

	@Test
	void addDmfInstanceAddsAGroupWithTheMainflowsSubflows() throws Exception
	{
		// AddDmfInstance adds no Mainflow entry, so after the single mainflow, index 1 is the
		// first group and index 2 the new instance group.
		tcl.eval("ls::perform AddDmfMainflow $p -3 {Web Browsing}; ls::perform AddDmfInstance $p -3 {Web Browsing}");
		assertTrue(tcl.eval("traffic").startsWith("{Mainflow(0) {Library -3} {Name {Web Browsing}}} {InstanceGroup(0) "));
		assertEquals("{Web Browsing} {Basic DNS}", tcl.eval("rows 2 DmfName"));
		assertEquals("0 0", tcl.eval("rows 2 Node"));
		// The new group's rows are numbered Index 2 and 3 and carry Node 0.
		assertEquals("2 3", tcl.eval("rows 2 Index"));

		// Mail Exchange was never added as a mainflow, so an instance of it is refused.
		assertEquals("The parameter does not contain this mainflow DMF", tcl.error("ls::perform AddDmfInstance $p -3 {Mail Exchange}"));
	}

	@Test
	void modifyDmfMainflowReplacesTheMainflowAndResizesItsGroups() throws Exception
	{
		tcl.eval("ls::perform AddDmfMainflow $p -3 {Web Browsing}");
		// a mainflow not yet in the parameter: fetched from the library, one subflow becomes two
		tcl.eval("ls::perform ModifyDmfMainflow $p -3 {Web Browsing} -3 {Mail Exchange}");
		// With one Mainflow entry first, rows 1 is InstanceGroup(0), which now holds three rows.
		assertEquals("{Mail Exchange} {Basic DNS} {Basic HTTP}", tcl.eval("rows 1 DmfName"));
		assertEquals("1 2 0", tcl.eval("rows 1 Node"));
		// a mainflow already in the parameter: the old one leaves the list, its group follows the existing one
		tcl.eval("ls::perform AddDmfMainflow $p -3 {Basic HTTP}; ls::perform ModifyDmfMainflow $p -3 {Basic HTTP} -3 {Mail Exchange}");
		// Only one Mainflow remains after the replace, so the groups start at index 1 and rows 2
		// reads the second group, now laid out like the Mail Exchange group.
		assertTrue(tcl.eval("traffic").startsWith("{Mainflow(0) {Library -3} {Name {Mail Exchange}}} {InstanceGroup(0) "));
		assertEquals("{Mail Exchange} {Basic DNS} {Basic HTTP}", tcl.eval("rows 2 DmfName"));
		// Replacing a mainflow with itself succeeds and returns an empty result.
		assertEquals("", tcl.eval("ls::perform ModifyDmfMainflow $p -3 {Mail Exchange} -3 {Mail Exchange}"));

		// The old mainflow is looked up by library too, so Mail Exchange under -1 is not found; a
		// misspelt new name and a test case handle used in place of a Dmf parameter fail with
		// their own messages.
		assertEquals("The (old) Mainflow was not found in Dmf parameter", tcl.error("ls::perform ModifyDmfMainflow $p -1 {Mail Exchange} -3 {Basic HTTP}"));
		assertTrue(tcl.error("ls::perform ModifyDmfMainflow $p -3 {Mail Exchange} -3 {Web Browsin}").startsWith("The new DMF was not found on "));
		assertTrue(tcl.error("ls::perform ModifyDmfMainflow $tc -3 {Mail Exchange} -3 {Basic HTTP}").startsWith("Invalid DMF_CLASS_PARAMETER_HANDLE, "));
		assertEquals(4, Integer.parseInt(tcl.eval("llength [traffic]")));
		// the existing mainflow not first: the group takes that mainflow's own subflows
		tcl.eval("set tc [ls::retrieve TestCase -libraryId -3 {Basic Sessions}]; set p [ls::create -Dmf-Traffic -under $tc]\n"
				+ "ls::perform AddDmfMainflow $p -3 {Basic HTTP}\n"
				+ "ls::perform AddDmfMainflow $p -3 {Mail Exchange}; ls::perform ModifyDmfMainflow $p -3 {Basic HTTP} -3 {Mail Exchange}");
		// The new parameter holds Basic HTTP, then Mail Exchange; after Basic HTTP is replaced,
		// one Mainflow is left, so rows 1 is the first group, which takes Mail Exchange's three
		// rows.
		assertEquals("{Mail Exchange} {Basic DNS} {Basic HTTP}", tcl.eval("rows 1 DmfName"));
	}

	@Test
	void getDefaultSipFlowGivesACatalogFlowAndStoresItInTheTestCase() throws Exception
	{
		// Given interface Mw, flow 3, an attribute name and a test case, the flow is also stored
		// in the test case under SipScript; the rename below shows through that attribute.
		tcl.eval("set f [ls::perform GetDefaultSipFlow Mw 3 SipScript $tc]");
		// Dotted and indexed paths reach nested steps and callers in one get.
		assertEquals("{Name {Instant Message}} {Name MESSAGE} {Name B}", tcl.eval("ls::get $f -Name -Steps(1).Action.Name -CallerObjs(1).Name"));
		tcl.eval("ls::config $f -Name {My Messages}");
		assertEquals("{Name {My Messages}} {Class SipFlow}", tcl.eval("ls::get [ls::get $tc -SipScript] -Name -Class"));
		// With only an id, the flow is found without an interface name.
		assertEquals("Basic Call", tcl.eval("ls::get [ls::perform GetDefaultSipFlow 1] -Name"));

		assertEquals("The SIP Flow was not found", tcl.error("ls::perform GetDefaultSipFlow I2 3"));
		// The interface is checked against a fixed list, and the message quotes the value it got.
		assertEquals("Invalid, InterfaceName must be one of Gm, I2, Nc, Mw, ISC (got \"Gx\")", tcl.error("ls::perform GetDefaultSipFlow Gx 1"));
	}

	@Test
	void getSipActionStepGivesTheActionWithItsDefaultCallers() throws Exception
	{
		tcl.eval("set s [ls::perform GetSipActionStep ISC 5]");
		assertEquals("{Name MESSAGE} {Role Receiver} {AssignedCaller B}", tcl.eval("ls::get $s -Action.Name -RoleObjs(1).Role -RoleObjs(1).AssignedCaller"));
		// The action id alone also works; this action's first role is Registrar, played by NET.
		assertEquals("{Role Registrar} {AssignedCaller NET}", tcl.eval("ls::get [ls::perform GetSipActionStep 1] -RoleObjs(1).Role -RoleObjs(1).AssignedCaller"));

		assertEquals("The SIP Action was not found", tcl.error("ls::perform GetSipActionStep I2 5"));
	}

	@Test
	void getDefaultHttpFlowGivesTheSuperFlowAndStoresItInTheTestCase() throws Exception
	{
		// The flow id comes first, then the test case attribute that receives the flow, then the
		// test case.
		tcl.eval("set h [ls::perform GetDefaultHttpFlow 999 Web $tc]");
		assertEquals("{Name {WebRTC Session}} {Method GET} {Uri /events}", tcl.eval("ls::get $h -Name -Steps(1).Method -Steps(1).Uri"));
		assertEquals("{Name {WebRTC Session}} {Class HttpFlow}", tcl.eval("ls::get [ls::get $tc -Web] -Name -Class"));

		// WebRTC in the id position is not a valid id; Ut is a valid interface but has no flow
		// 999.
		assertEquals("Invalid HTTP Flow ID", tcl.error("ls::perform GetDefaultHttpFlow WebRTC 1"));
		assertEquals("The HTTP Super Flow was not found", tcl.error("ls::perform GetDefaultHttpFlow Ut 999"));
	}

	@Test
	void getHttpActionStepGivesTheActionsRequest() throws Exception
	{
		assertEquals("{Method PUT} {Name {Put Settings}}", tcl.eval("ls::get [ls::perform GetHttpActionStep 2] -Method -Action.Name"));
		// The URI holds the ${IMPU} placeholder as literal text, since Java strings do not
		// interpolate it.
		assertEquals("/settings/${IMPU}", tcl.eval("ls::get [ls::perform GetHttpActionStep CSC-4 1] -Uri"));

		assertEquals("The HTTP Action was not found", tcl.error("ls::perform GetHttpActionStep Ua 2"));
		assertTrue(tcl.error("ls::perform GetHttpActionStep Uz 1").startsWith("Invalid HTTP Flow, InterfaceName must be one of Ut, Ua, CSC-4, WebRTC"));
	}

	@Test
	void generateSipCallersRebuildsTheCallersTheRolesUse() throws Exception
	{
		// Caller 1's spec is changed first so that the reset done by GenerateSipCallers can be
		// seen.
		tcl.eval("set f [ls::perform GetDefaultSipFlow 3]; ls::config $f -CallerObjs(1).Spec #(N7)");
		// The callers script tries caller slots 0 to 4, catch skipping slots that do not exist,
		// and collects name and spec pairs in slot order.
		String callers = "set c {}; foreach i {0 1 2 3 4} {catch {lappend c [ls::get $f -CallerObjs($i).Name] [ls::get $f -CallerObjs($i).Spec]}}; set c";
		// REGISTER's UE played by C: a fourth caller, and every spec is reset
		tcl.eval("ls::config $f -Steps(0).RoleObjs(0).AssignedCaller C; ls::perform GenerateSipCallers $f");
		assertEquals("A #(N1) B #(N2) C #(N3) NET #(N4)", tcl.eval(callers));
		// DEREGISTER's UE played by E, keeping the existing specs
		tcl.eval("ls::config $f -CallerObjs(2).Spec #(N9) -Steps(2).RoleObjs(0).AssignedCaller E; ls::perform GenerateSipCallers $f -Maintain_Existing");
		// With -Maintain_Existing, C keeps its #(N9), and the new caller E takes #(N1) and sits
		// before NET.
		assertEquals("A #(N1) B #(N2) C #(N9) E #(N1) NET #(N4)", tcl.eval(callers));

		// An extra word after the option gives the usage text.
		assertTrue(tcl.error("ls::perform GenerateSipCallers $f -maintain_existing now").contains("Usage: perform GenerateSipCallers SIP_SCRIPT"));
		tcl.eval("ls::config $f -Id 2");
		// Once its Id is changed to 2, the script is refused as a SIP script.
		assertEquals("Invalid SIP Script ID", tcl.error("ls::perform GenerateSipCallers $f"));
		assertEquals("Invalid handle: " + tcl.eval("set tc"), tcl.error("ls::perform GenerateSipCallers $tc"));
	}
}
