/*
 * Drives the buddy list end to end. One test signs two users on through a local TocServer and adds
 * a buddy from the menu. It then blocks from the tree's popup, unblocks from the Blocked users
 * dialog, and removes the buddy and group, signing on again between steps to show the list
 * persists on the server. A second test feeds UPDATE_BUDDY lines straight into Core.handle on an
 * unconnected GUI and checks the Buddy flags and notification windows. A third parses config text,
 * captures the FLAP commands that blocking writes, and checks the tree's rows; asynchronous steps
 * are polled with Ui.Wait.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.swing.JList;

import org.junit.Test;

/**
 * The buddy list: groups, status, the tree's menu, add, block, unblock and remove.
 */
public class BuddyListTest {

	@Test
	public void addBlockUnblockAndRemoveLastAcrossSignOns() throws Exception {
		// Must run before any signOn: it starts a fresh TocServer and sets toc.host and toc.port
		// so each new Core connects to it.
		Ui.server();
		final String a = Ui.unique("Ann"), b = Ui.unique("Ben");
		final GUI ga = Ui.signOn(a, "pa");
		Ui.menu(ga, "Add buddy...");
		// The dialog's text fields are filled in order: the screen name, then the group.
		Ui.answer("Add buddy", new String[] { b, "Friends" }, "OK");
		final GUI gb = Ui.signOn(b, "pb");
		// buddyList is keyed by the prepared name (lower case, spaces removed), and the Buddy
		// object exists before b's status arrives, so its flags can be polled below.
		final Buddy buddy = (Buddy) ga.c.buddyList.get(ga.c.prepareUser(b));
		new Ui.Wait() {
			// Three rows are the root (a's name), the group and the buddy, which makes row 2 the
			// buddy.
			boolean done() { return buddy.online && ga.tree.getRowCount() == 3 && Ui.notified(b + " has logged on.") > 0; }
		}.until(b + " online in Friends");
		assertEquals("[" + a + ", Friends, " + b + "]", ga.tree.getPathForRow(2).toString());

		// blocked from the tree's menu: the buddy's IMs don't come through
		Ui.popup(ga, 2, "Block");
		// The popup's click runs later on the event thread, so the block is waited for rather than
		// asserted.
		new Ui.Wait() {
			boolean done() { return ga.c.blockedList.contains(ga.c.prepareUser(b)); }
		}.until("the block");
		MsgWindow wb = gb.c.openWindow(a, true);
		Ui.type(wb, "let me in");
		// TocServer delivers an IM only if permitMode equals whether the sender is listed; in deny
		// mode with b listed, false differs from true, so b gets ERROR:901 naming a.
		assertEquals(ga.c.prepareUser(a) + " is not currently available.", Ui.message("Error"));
		Ui.answer("Error", new String[0], "OK");
		// Nothing reached a, so no window was opened for the buddy.
		assertEquals(null, buddy.win);

		// unblocked from Blocked users...
		Ui.menu(ga, "Blocked users...");
		JList blocked = (JList) Ui.all(Ui.dialog("Blocked users"), JList.class).get(0);
		// The list shows prepared names.
		assertEquals(ga.c.prepareUser(b), blocked.getModel().getElementAt(0));
		blocked.setSelectedIndex(0);
		Ui.answer("Blocked users", new String[0], "Unblock");
		Ui.answer("Blocked users", new String[0], "OK");
		Ui.type(wb, "hello again");
		new Ui.Wait() {
			boolean done() { return buddy.win != null && buddy.win.textPane.getText().contains("hello again"); }
		}.until("the IM after unblocking");

		// signed off and on: the list is on the server; then off, the buddy logs off
		ga.signOff();
		// The same password is needed, since TocServer refuses a known name with a different one;
		// the buddy comes back from the CONFIG line the server sends at sign on.
		final GUI ga2 = Ui.signOn(a, "pa");
		final Buddy again = (Buddy) ga2.c.buddyList.get(ga2.c.prepareUser(b));
		assertEquals("Friends", again.groupName);
		new Ui.Wait() {
			boolean done() { return again.online && ga2.tree.getRowCount() == 3; }
		}.until(b + " listed again");
		// b's session ending makes TocServer drop it from online and send its watchers an
		// UPDATE_BUDDY with F.
		gb.signOff();
		new Ui.Wait() {
			// Two rows remain because offline buddies are hidden by default.
			boolean done() { return !again.online && ga2.tree.getRowCount() == 2 && Ui.notified(b + " has logged off.") > 0; }
		}.until(b + " offline");

		// removed for good
		ga2.c.OPTION_show_offline_buddies = true;
		// The option only takes effect once the tree is rebuilt, bringing the offline buddy back
		// at row 2.
		ga2.refreshTree();
		Ui.popup(ga2, 2, "Remove buddy");
		new Ui.Wait() {
			// The emptied group still shows, so rows stay at two: root and Friends.
			boolean done() { return ga2.c.buddyList.isEmpty() && ga2.tree.getRowCount() == 2; }
		}.until("the buddy removed");
		Ui.popup(ga2, 1, "Remove group");
		new Ui.Wait() {
			boolean done() { return !ga2.c.groupList.contains("Friends"); }
		}.until("the group removed");
		ga2.signOff();
		// A fresh sign on with empty lists proves both removals reached the server's stored
		// config.
		GUI ga3 = Ui.signOn(a, "pa");
		assertTrue(ga3.c.buddyList.isEmpty());
		assertTrue(ga3.c.groupList.isEmpty());
		ga3.signOff();
	}

	@Test
	public void statusComesFromUpdateBuddy() throws Exception {
		// Not signed on, so handle is called directly with the server's lines.
		GUI g = Ui.gui();
		Core c = g.c;
		c.putBuddy("Bob", "Buddies");
		Buddy b = (Buddy) c.buddyList.get("bob");
		long now = System.currentTimeMillis();
		// Setting the sign-on time to now makes a logon 60 seconds earlier count as before this
		// sign on.
		c.signOnTime = now;

		// online before this sign on: told only with OPTION_nots_init
		c.handle("UPDATE_BUDDY:bob:T:0:" + (now / 1000 - 60) + ":0: O ");
		assertTrue(b.online);
		assertEquals(now / 1000 - 60, b.logon);
		// update is in milliseconds, logon in seconds.
		assertTrue(b.update >= now);
		// The class " OU" marks away and the idle field 7 marks idle, each giving one
		// notification.
		c.handle("UPDATE_BUDDY:bob:T:0:" + (now / 1000 - 60) + ":7: OU");
		assertTrue(b.away && b.idle && !b.mobile);
		assertEquals(7, b.idleTime);
		assertTrue(Ui.notified("Bob has gone away.") == 1 && Ui.notified("Bob has become idle.") == 1);
		// With class " OC", mobile is set and away and idle both clear.
		c.handle("UPDATE_BUDDY:bob:T:0:" + (now / 1000 - 60) + ":0: OC");
		assertTrue(b.mobile && !b.away && !b.idle);
		assertEquals(1, Ui.notified("Bob has gone mobile."));
		// An F status marks the buddy offline and notifies even without OPTION_nots_init.
		c.handle("UPDATE_BUDDY:bob:F:0:0:0: O ");
		assertFalse(b.online);
		assertEquals(1, Ui.notified("Bob has logged off."));
		c.OPTION_nots_init = true;
		c.handle("UPDATE_BUDDY:bob:T:0:" + (now / 1000 - 60) + ":0: O ");
		assertEquals(1, Ui.notified("Bob has logged on."));
	}

	@Test
	public void configLinesBlockingAndWhatTheTreeShows() throws Exception {
		GUI g = Ui.gui();
		Core c = g.c;
		ByteArrayOutputStream out = Ui.capture(c);
		// "g" starts a group, each "b" joins the last group, and "d" blocks a name, with names
		// prepared: "Bob Smith" becomes bobsmith.
		c.readBuddyConfig("m 4\ng Friends\nb Bob Smith\nb carol\ng Work\nb dave\nd eve\n");
		assertEquals("[Friends, Work]", c.groupList.toString());
		assertEquals("[bobsmith, carol, dave]", c.buddyOrder.toString());
		assertEquals("Friends", ((Buddy) c.buddyList.get("bobsmith")).groupName);
		assertEquals("[eve]", c.blockedList.toString());

		// Blocking sends toc_add_deny with the prepared name, then the whole config with carol
		// appended after the existing d lines.
		g.blockBuddy("Carol");
		// Unblocking rebuilds the deny list: toc_add_permit with no names clears the server's
		// list, then toc_add_deny names the ones still blocked.
		g.unblockBuddy("eve");
		ArrayList sent = Ui.commands(out);
		String config = "m 4\ng Friends\nb Bob Smith\nb carol\ng Work\nb dave\n";
		assertEquals("toc_add_deny carol", sent.get(0));
		assertEquals("toc_set_config " + c.encodeMsg(config + "d eve\nd carol\n"), sent.get(1));
		assertEquals("toc_add_permit", sent.get(2));
		assertEquals("toc_add_deny carol", sent.get(3));
		assertEquals("toc_set_config " + c.encodeMsg(config + "d carol\n"), sent.get(4));

		// offline buddies hide, but for the blocked ones; all with OPTION_show_offline_buddies
		assertEquals(4, g.tree.getRowCount());
		// The rows are root, Friends, carol, then Work; carol shows although offline because she
		// is blocked.
		assertEquals("carol", g.tree.getPathForRow(2).getLastPathComponent().toString());
		c.OPTION_sort_groups = true;
		c.OPTION_show_offline_buddies = true;
		c.groupList.add("Aunts");
		g.refreshTree();
		assertEquals("Aunts", g.tree.getPathForRow(1).getLastPathComponent().toString());
		// Seven rows are the root, three groups and three buddies, with Aunts first once groups
		// are sorted.
		assertEquals(7, g.tree.getRowCount());
	}
}
