/*
 * Covers starting and signing on. GUI.main is run on its own thread while the sign-on dialog is
 * answered like a user would, first with a blank name and then a wrong password; the found buddy
 * list window must carry the name in its title. Other tests cut a live socket's input to bring up
 * the Disconnected dialog, click smiley buttons, and check FLAP framing, password roasting,
 * argument quoting and name preparing against a Core writing to a buffer. Dialogs and windows are
 * found through Ui's helpers, and waits poll with Ui.Wait.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Start and sign on: the prompt, the TOC sign-on through the stand-in, and
 * the protocol's rules.
 */
public class StartTest {

	@Test
	public void signOnAsksAgainUntilNameAndPasswordAreRight() throws Exception {
		Ui.server();
		String name = Ui.unique("Start Me");
		// The first sign on sets this name's password at TocServer, so "wrong" can be refused
		// later.
		GUI first = Ui.signOn(name, "right");
		first.signOff();

		// GUI.main blocks on its dialogs, so it runs apart from the thread answering them.
		new Thread() {
			public void run() { GUI.main(new String[0]); }
		}.start();
		// A name of one space is refused with its own message.
		Ui.answer("vAIM - Sign on", new String[] { " ", "right" }, "OK");
		assertEquals("Please enter a screen name.", Ui.message("vAIM"));
		Ui.answer("vAIM", new String[0], "OK");
		Ui.answer("vAIM - Sign on", new String[] { name, "wrong" }, "OK");
		// TocServer sends ERROR:980 and closes the connection for the wrong password.
		assertEquals("Incorrect screen name or password.", Ui.message("vAIM"));
		Ui.answer("vAIM", new String[0], "OK");
		Ui.answer("vAIM - Sign on", new String[] { name, "right" }, "OK");
		new Ui.Wait() {
			// Only a showing GUI whose Core is connected counts, so windows from the earlier sign
			// on or the prompt are skipped.
			boolean done() { return findList() != null; }
		}.until("the buddy list of " + name);
		GUI g = findList();
		assertEquals("vAIM - " + name, g.getTitle());
		assertEquals(name, g.c.myUsername);
		g.signOff();
	}

	/** The buddy list window that GUI.main showed. */
	static GUI findList() {
		java.awt.Frame[] f = java.awt.Frame.getFrames();
		for (int i = 0; i < f.length; i++)
			if (f[i] instanceof GUI && f[i].isShowing() && ((GUI) f[i]).c.connected) return (GUI) f[i];
		return null;
	}

	@Test
	public void droppedConnectionTellsTheUser() throws Exception {
		Ui.server();
		GUI g = Ui.signOn(Ui.unique("dropped"), "pw");
		// Shutting the input makes the client read end of stream, as if the server dropped it.
		g.c.socket.shutdownInput();
		assertEquals("The connection to the server was lost.", Ui.message("Disconnected"));
		Ui.answer("Disconnected", new String[0], "OK");
		g.signOff();
	}

	@Test
	public void smileyButtonsPutTheirTextIntoTheField() throws Exception {
		// No connection is needed for the smiley panel.
		final MsgWindow w = Ui.gui().c.openWindow("bob", true);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ArrayList buttons = Ui.all(w, JButton.class);
				for (int i = 0; i < buttons.size(); i++)
					if (((JButton) buttons.get(i)).getIcon() == w.smileIconSmall) ((JButton) buttons.get(i)).doClick();
				((JButton) Ui.all(w.s, JButton.class).get(0)).doClick();
				((JButton) Ui.all(w.s, JButton.class).get(15)).doClick();
			}
		});
		// The smiley panel's first and sixteenth buttons append ":)" and "8-)" to the field in
		// click order.
		assertEquals(":)8-)", w.textField.getText());
	}

	@Test
	public void framingRoastingAndQuoting() throws Exception {
		Core c = new Core();
		ByteArrayOutputStream out = Ui.capture(c);
		c.writeFLAP(2, "toc_init_done");
		c.writeFLAP(2, "x");
		byte[] f = out.toByteArray();
		// '*', type, sequence number, length with the closing zero byte, data
		assertEquals('*', f[0]);
		assertEquals(2, f[1]);
		assertEquals(0, f[2] * 256 + f[3]);
		// 14 is the 13 bytes of "toc_init_done" plus the closing zero.
		assertEquals(14, f[4] * 256 + f[5]);
		assertEquals("toc_init_done", new String(f, 6, 13));
		assertEquals(0, f[19]);
		// The second frame starts at byte 20; its sequence number is 1 and its length is 2 for "x"
		// and the zero.
		assertEquals(1, f[22] * 256 + f[23]);
		assertEquals(2, f[24] * 256 + f[25]);
		// Two six-byte headers plus 14 and 2 data bytes give 28.
		assertEquals(22 + 6, f.length);
		// Reading back strips each closing zero byte.
		assertEquals("[toc_init_done, x]", Ui.commands(out).toString());

		// The roasted form is "0x" and two hex digits for each of the eight password bytes.
		assertEquals("0x6d7325bcbbcc79e0", c.roast("password"));
		// The message is wrapped in double quotes, with $, braces, brackets, parentheses, quotes
		// and backslashes each escaped by a backslash.
		assertEquals("\"a \\$1 \\{b\\} \\[c\\] \\(d\\) \\\"e\\\" \\\\f\"", c.encodeMsg("a $1 {b} [c] (d) \"e\" \\f"));
		assertEquals("johnsmith", c.prepareUser("John Smith"));
	}
}
