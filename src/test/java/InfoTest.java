/*
 * Checks the Buddy info dialog against a profile set through Edit profile. It opens the dialog
 * from an IM window's info button and from the buddy tree's popup, both while the buddy is online
 * and after signing back on. TocServer answers toc_get_info with a GOTO_URL and serves the stored
 * info over HTTP, so the dialog shows the profile's rendered text with its tags gone. When the
 * buddy is offline, the button gives the not-available error instead.
 */
import static org.junit.Assert.assertEquals;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Buddy info and the user's profile.
 */
public class InfoTest {

	@Test
	public void profileShowsFromWindowAndListAndStays() throws Exception {
		Ui.server();
		final String a = Ui.unique("Ida"), b = Ui.unique("Ivo");
		final GUI ga = Ui.signOn(a, "pa");
		GUI gb = Ui.signOn(b, "pb");
		Ui.menu(gb, "Edit profile...");
		Ui.answer("Edit profile", new String[] { "I like <b>chess</b>" }, "OK");

		final MsgWindow w = ga.c.openWindow(b, true);
		assertEquals("I like chess", info(w, w.infoIconSmall));

		ga.addBuddy(b, "Buddies");
		new Ui.Wait() {
			boolean done() { return ga.tree.getRowCount() == 3; }
		}.until(b + " listed");
		Ui.popup(ga, 2, "Get info");
		// Opened from the tree, the dialog is owned by the buddy list window rather than an IM
		// window.
		assertEquals(ga, Ui.dialog("Buddy info").getOwner());
		assertEquals("I like chess", info(null, null));

		gb.signOff();
		new Ui.Wait() {
			boolean done() { return ga.tree.getRowCount() == 2; }
		}.until(b + " offline");
		// b is offline now, so TocServer answers with ERROR:901.
		clickIcon(w, w.infoIconSmall);
		assertEquals(ga.c.prepareUser(b) + " is not currently available.", Ui.message("Error"));
		Ui.answer("Error", new String[0], "OK");

		GUI gb2 = Ui.signOn(b, "pb");
		// The profile is kept as typed, with its tags.
		assertEquals("I like <b>chess</b>", gb2.c.infoMsg);
		assertEquals("I like chess", info(w, w.infoIconSmall));
		ga.signOff();
		gb2.signOff();
	}

	/** Clicks a window's button with an icon, then reads and closes the info shown. */
	static String info(MsgWindow w, Object icon) throws Exception {
		// With a null window the caller has already opened the dialog.
		if (w != null) clickIcon(w, icon);
		JDialog d = Ui.dialog("Buddy info");
		if (w != null) assertEquals(w, d.getOwner());
		JEditorPane page = (JEditorPane) Ui.all(d, JEditorPane.class).get(0);
		// The document's plain text drops the bold tag, and trim removes whitespace around the
		// rendered HTML.
		String text = page.getDocument().getText(0, page.getDocument().getLength()).trim();
		Ui.answer("Buddy info", new String[0], "OK");
		return text;
	}

	/** Clicks a window's button with an icon. */
	static void clickIcon(final MsgWindow w, final Object icon) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (int i = 0; i < Ui.all(w, JButton.class).size(); i++) {
					JButton b = (JButton) Ui.all(w, JButton.class).get(i);
					// Icons are compared by identity, so the window's own icon object must be
					// passed.
					if (b.getIcon() == icon) b.doClick();
				}
			}
		});
	}
}
