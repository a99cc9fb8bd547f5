import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Chat rooms: join, invite, talk and leave.
 */
public class ChatTest {

	/**
	 * a joins a new room and invites b. Both see the member count, the lines typed, and b leaving.
	 */
	@Test
	public void joinInviteTalkAndLeave() throws Exception {
		Ui.server();
		final String a = Ui.unique("Cal"), b = Ui.unique("Cy"), room = Ui.unique("room");
		final GUI ga = Ui.signOn(a, "pa");
		final GUI gb = Ui.signOn(b, "pb");
		Ui.menu(ga, "Join chat...");
		Ui.answer("Join chat", new String[] { room }, "OK");
		new Ui.Wait() {
			boolean done() { return ga.c.chatList.size() == 1 && Ui.hasLabel((ChatWindow) ga.c.chatList.get(0), "1 user"); }
		}.until(a + " in the room");
		final ChatWindow ca = (ChatWindow) ga.c.chatList.get(0);

		// the invite box does nothing without a user name
		SwingUtilities.invokeLater(new Runnable() {
			// Run later because the Invite dialog is modal and would block the caller until
			// answered.
			public void run() { Ui.click(ca, "Invite"); }
		});
		// An empty name keeps the dialog open. The sleep gives it time to close, so the check
		// below is meaningful.
		Ui.answer("Invite user", new String[] { "", "come in" }, "Invite");
		Thread.sleep(300);
		assertNotNull(Ui.find("Invite user"));
		Ui.answer("Invite user", new String[] { b, "come in" }, "Invite");
		Ui.answer("Chat invitation", new String[0], "Yes");
		new Ui.Wait() {
			boolean done() {
				return gb.c.chatList.size() == 1 && Ui.hasLabel((ChatWindow) gb.c.chatList.get(0), "2 users")
						&& Ui.hasLabel(ca, "2 users");
			}
		}.until("both in the room");
		final ChatWindow cb = (ChatWindow) gb.c.chatList.get(0);

		Ui.type(ca, "hello room");
		Ui.type(cb, "hi all");
		new Ui.Wait() {
			boolean done() {
				String ta = ca.textPane.getText(), tb = cb.textPane.getText();
				return ta.contains("hello room") && ta.contains("hi all") && tb.contains("hello room") && tb.contains("hi all");
			}
		}.until("the chat in both windows");
		// The room is new to this new user, so its log is the only file and names b in normalized
		// form.
		File[] logs = new File("users/" + ga.c.prepareUser(a) + "/chat_logs").listFiles();
		assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains(ga.c.prepareUser(b) + ": hi all"));

		// A closing event asks "Close chat?" in a modal dialog, so it is sent later and answered
		// from here.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() { cb.dispatchEvent(new WindowEvent(cb, WindowEvent.WINDOW_CLOSING)); }
		});
		Ui.answer("Close chat?", new String[0], "Yes");
		new Ui.Wait() {
			boolean done() { return Ui.hasLabel(ca, "1 user") && gb.c.chatList.isEmpty(); }
		}.until(b + " gone from the room");
		ga.signOff();
		gb.signOff();
	}
}
