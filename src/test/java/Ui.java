import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Helpers for the tests: a TOC stand-in, signing on as a user does, and
 * answering the program's dialogs.
 */
public class Ui {

	static int count = 0;

	/**
	 * The TOC stand-in of the test running.
	 */
	static TocServer toc;

	/**
	 * A screen name not used before (users/ keeps each user's files).
	 */
	static String unique(String base) {
		// Time modulo 100000000 keeps names short, and count tells apart calls in the same
		// millisecond. For example, "Ann" + 12345678 + 0.
		return base + (System.currentTimeMillis() % 100000000) + (count++);
	}

	/**
	 * Starts a TOC stand-in on a free loopback port and points new Cores at it.
	 */
	static void server() throws Exception {
		// Port 0 lets the system pick a free port. Daemon, so it never keeps the JVM running.
		toc = new TocServer(0);
		toc.setDaemon(true);
		toc.start();
		System.setProperty("toc.host", "127.0.0.1");
		System.setProperty("toc.port", String.valueOf(toc.server.getLocalPort()));
	}

	/**
	 * A buddy list window and its Core, not signed on, with the default options.
	 */
	static GUI gui() {
		GUI g = new GUI(new Core());
		// Defaults and an offline name let tests run commands without signing on.
		Config.setDefaults(g.c);
		g.c.myUsername = unique("offline");
		return g;
	}

	/**
	 * Signs on through the sign-on prompt; returns the buddy list window once
	 * shown and the stand-in has the user online.
	 */
	static GUI signOn(final String name, String password) throws Exception {
		final GUI g = new GUI(new Core());
		// askSignOn blocks on its modal prompt, so it runs on its own thread while this one
		// answers.
		new Thread() {
			public void run() { g.askSignOn(); }
		}.start();
		answer("vAIM - Sign on", new String[] { name, password }, "OK");
		new Wait() {
			boolean done() { return g.isShowing() && toc.online.containsKey(g.c.prepareUser(name)); }
		}.until("the buddy list");
		return g;
	}

	/**
	 * Points a Core's output at a buffer, as if signed on.
	 */
	static ByteArrayOutputStream capture(Core c) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		c.out = new DataOutputStream(b);
		return b;
	}

	/**
	 * The commands in the FLAP frames written to a buffer.
	 */
	static ArrayList commands(ByteArrayOutputStream b) throws Exception {
		// A second Core reads the frames back. available() counts the bytes left in the array, so
		// the loop ends with the buffer.
		Core reader = new Core();
		reader.in = new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
		ArrayList list = new ArrayList();
		while (reader.in.available() > 0) list.add(reader.readFLAP());
		return list;
	}

	/**
	 * Every component of a type inside a container, in order.
	 */
	static ArrayList all(Container c, Class type) {
		ArrayList found = new ArrayList();
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i])) found.add(children[i]);
			// Parents come before their children, so indexes follow the order of layout.
			if (children[i] instanceof Container) found.addAll(all((Container) children[i], type));
		}
		return found;
	}

	/**
	 * Whether a window shows a label with this text.
	 */
	static boolean hasLabel(Container c, String text) {
		ArrayList labels = all(c, JLabel.class);
		for (int i = 0; i < labels.size(); i++)
			if (text.equals(((JLabel) labels.get(i)).getText())) return true;
		return false;
	}

	/**
	 * The dialog showing with a title, or null.
	 */
	static JDialog find(String title) {
		Window[] w = Window.getWindows();
		for (int i = 0; i < w.length; i++)
			if (w[i] instanceof JDialog && w[i].isShowing() && title.equals(((JDialog) w[i]).getTitle()))
				return (JDialog) w[i];
		return null;
	}

	/**
	 * Waits for a dialog with a title.
	 */
	static JDialog dialog(final String title) throws Exception {
		new Wait() {
			boolean done() { return find(title) != null; }
		}.until("the dialog " + title);
		// a dialog that has only just shown resets its value once its COMPONENT_SHOWN event comes
		Thread.sleep(300);
		// An empty task run and waited for means events queued before it have run, the reset
		// included.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {}
		});
		return find(title);
	}

	/**
	 * The message of a dialog's option pane.
	 */
	static String message(String title) throws Exception {
		return String.valueOf(((JOptionPane) all(dialog(title), JOptionPane.class).get(0)).getMessage());
	}

	/**
	 * Fills a dialog's text fields in order, then clicks its button with a text.
	 */
	static void answer(String title, final String[] texts, final String button) throws Exception {
		final JDialog d = dialog(title);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ArrayList fields = all(d, JTextComponent.class);
				// Fields are filled in component order. Fields past the given texts keep their
				// values.
				for (int i = 0; i < texts.length; i++) ((JTextComponent) fields.get(i)).setText(texts[i]);
				click(d, button);
			}
		});
	}

	/**
	 * Clicks the button or menu item with a text inside a container.
	 */
	static void click(Container c, String text) {
		ArrayList buttons = all(c, AbstractButton.class);
		for (int i = 0; i < buttons.size(); i++) {
			AbstractButton b = (AbstractButton) buttons.get(i);
			if (text.equals(b.getText())) {
				b.doClick();
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * Chooses an item of the buddy list's menus, as the user does.
	 */
	static void menu(final GUI g, final String item) {
		// Run later, since an item may open a modal dialog that the caller then answers.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (int m = 0; m < g.getJMenuBar().getMenuCount(); m++)
					for (int i = 0; i < g.getJMenuBar().getMenu(m).getItemCount(); i++) {
						JMenuItem it = g.getJMenuBar().getMenu(m).getItem(i);
						if (it != null && item.equals(it.getText())) it.doClick();
					}
			}
		});
	}

	/**
	 * Right-clicks a row of the buddy tree and chooses an item of the menu shown.
	 */
	static void popup(final GUI g, final int row, final String item) throws Exception {
		// The press is waited for so the popup is showing before its item is searched for.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Rectangle r = g.tree.getRowBounds(row);
				g.tree.dispatchEvent(new MouseEvent(g.tree, MouseEvent.MOUSE_PRESSED, 0, 0,
						r.x + 2, r.y + 2, 1, true, MouseEvent.BUTTON3));
			}
		});
		// Run later because the item may open a modal dialog.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Window[] w = Window.getWindows();
				for (int i = 0; i < w.length; i++) {
					ArrayList items = all(w[i], JMenuItem.class);
					for (int j = 0; j < items.size(); j++) {
						JMenuItem it = (JMenuItem) items.get(j);
						if (it.isShowing() && item.equals(it.getText())) {
							it.doClick();
							// Clearing the selected path closes the popup.
							MenuSelectionManager.defaultManager().clearSelectedPath();
							return;
						}
					}
				}
				// Thrown on the event thread, not the test's, so the test fails in its next wait.
				throw new AssertionError("no menu item " + item);
			}
		});
	}

	/**
	 * Types a line into an IM or chat window and presses Enter.
	 */
	static void type(final MsgWindow w, final String text) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w.textField.setText(text);
				// postActionEvent runs the field's action listeners as Enter would.
				w.textField.postActionEvent();
			}
		});
	}

	/**
	 * How many notifications with this text are showing.
	 */
	static int notified(String text) {
		int n = 0;
		Window[] w = Window.getWindows();
		for (int i = 0; i < w.length; i++)
			if (w[i] instanceof notificationWindow && w[i].isShowing()
					&& text.equals(((notificationWindow) w[i]).messageLabel.getText()))
				n++;
		return n;
	}

	/**
	 * A condition that a test waits for, ten seconds at most.
	 */
	abstract static class Wait {
		abstract boolean done() throws Exception;

		void until(String what) throws Exception {
			// 200 tries 50 ms apart make the ten seconds.
			for (int i = 0; i < 200; i++) {
				if (done()) return;
				Thread.sleep(50);
			}
			throw new AssertionError("timed out waiting for " + what);
		}
	}
}
