/*
 * Covers instant messages between two users signed on through a local TocServer. Text typed in one
 * MsgWindow must appear, timestamped and with markup decoded, in a window that opens at the other
 * side, and must also be written to that side's log file. An unknown name gives the not-available
 * error. While away, the first of several IMs gets one auto reply. Two tests with no server call
 * decodeMsg directly and feed IM_IN lines to handle, reading back the FLAP commands captured from
 * the Core.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;

/**
 * Instant messages: windows both ways, logs, offline users, away and its auto reply.
 */
public class MessageTest {

	@Test
	public void imsGoBothWaysAndAwayAnswersOnce() throws Exception {
		Ui.server();
		final String a = Ui.unique("Amy"), b = Ui.unique("Bo");
		final GUI ga = Ui.signOn(a, "pa");
		final GUI gb = Ui.signOn(b, "pb");
		final MsgWindow wa = ga.c.openWindow(b, true);
		// Tags are stripped and &amp; decoded on arrival, so the receiver shows "Hi B & co".
		Ui.type(wa, "Hi <b>B</b> &amp; co");
		new Ui.Wait() {
			boolean done() {
				// The receiving window is opened by the incoming IM and keyed by the sender's
				// prepared name.
				MsgWindow w = (MsgWindow) gb.c.otherWindows.get(gb.c.prepareUser(a));
				return w != null && w.textPane.getText().contains(gb.c.prepareUser(a) + ": Hi B & co");
			}
		}.until("the IM at " + b);
		final MsgWindow wb = (MsgWindow) gb.c.otherWindows.get(gb.c.prepareUser(a));
		assertTrue(wb.textPane.getText().matches("\\[\\d\\d:\\d\\d:\\d\\d\\] .*"));
		// Logs are kept under users/<receiver>/logs/<sender> relative to the working directory.
		File[] logs = new File("users/" + gb.c.prepareUser(b) + "/logs/" + gb.c.prepareUser(a)).listFiles();
		assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("Hi B & co"));

		Ui.type(wb, "Hello A");
		new Ui.Wait() {
			boolean done() { return wa.textPane.getText().contains("Hello A"); }
		}.until("the answer at " + a);

		String nobody = Ui.unique("Nobody");
		// TocServer has no session for this name, so it answers ERROR:901.
		Ui.type(ga.c.openWindow(nobody, true), "anyone?");
		assertEquals(ga.c.prepareUser(nobody) + " is not currently available.", Ui.message("Error"));
		Ui.answer("Error", new String[0], "OK");

		Ui.menu(gb, "Set away...");
		Ui.answer("Input", new String[] { "Out to lunch" }, "OK");
		new Ui.Wait() {
			boolean done() { return gb.c.away; }
		}.until(b + " away");
		Ui.type(wa, "are you there?");
		Ui.type(wa, "hello?");
		// The second IM is awaited too, so any reply it could cause has had time to come.
		new Ui.Wait() {
			boolean done() { return wb.textPane.getText().contains("hello?") && wa.textPane.getText().contains("Out to lunch"); }
		}.until("the auto reply");
		// The pause lets a late second auto reply arrive before counting.
		Thread.sleep(500);
		String text = wa.textPane.getText();
		// The first and last AUTO-REPLY positions agree only if there is exactly one.
		assertEquals(text.indexOf("<AUTO-REPLY>: Out to lunch"), text.lastIndexOf("<AUTO-REPLY>"));
		ga.signOff();
		gb.signOff();
	}

	@Test
	public void decodeMsgRemovesTagsAndEntities() {
		Core c = new Core();
		// Both <BR> and <br/> become newlines, other tags are removed, and entities are decoded.
		assertEquals("a\nb <c> & \"d\"\ne", c.decodeMsg("<font color=\"red\">a</font><BR>b &lt;c&gt; &amp; &quot;d&quot;<br/>e"));
		// Decoding happens once, so &amp;lt; ends as &lt; rather than <.
		assertEquals("&lt;", c.decodeMsg("&amp;lt;"));
	}

	@Test
	public void awayRepliesOnceInFiveMinutesAndNotToAutoReplies() throws Exception {
		Core c = Ui.gui().c;
		ByteArrayOutputStream out = Ui.capture(c);
		c.setAway("gone");
		// Flag T marks an auto reply, which gets none back.
		c.handle("IM_IN:bob:T:my own auto reply");
		c.handle("IM_IN:bob:F:hi");
		// Within five minutes of the last reply this IM is not answered.
		c.handle("IM_IN:bob:F:hi again");
		MsgWindow w = (MsgWindow) c.otherWindows.get("bob");
		// Moving the last reply five minutes and one second back lets the next IM be answered
		// again.
		w.lastAwaySent = new Date(System.currentTimeMillis() - 5 * 60 * 1000 - 1000);
		c.handle("IM_IN:bob:F:later");
		// Leaving away sends toc_set_away with no message, and later IMs get no reply.
		c.setAway(null);
		c.handle("IM_IN:bob:F:back?");
		assertEquals("[toc_set_away \"gone\", toc_send_im bob \"gone\" auto, toc_send_im bob \"gone\" auto, toc_set_away]",
				Ui.commands(out).toString());
	}
}
