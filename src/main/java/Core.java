import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.StringTokenizer;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The core of vAIM, one per run: the connection to the TOC server, the
 * user's options and lists, and what is done with each message that the
 * server sends.
 */
public class Core implements Runnable {

	/*
	 * Options, set by Config from users/<name>/config.
	 */
	public boolean OPTION_timestamps;
	public boolean OPTION_dated_timestamps;
	public boolean OPTION_logging;
	public boolean OPTION_sounds_first_msg;
	public boolean OPTION_sounds_receive;
	public boolean OPTION_sounds_send;
	public boolean OPTION_sounds_logon;
	public boolean OPTION_sounds_logoff;
	public boolean OPTION_show_offline_buddies;
	public boolean OPTION_show_blocked_buddies;
	public boolean OPTION_hide_new_windows;
	public boolean OPTION_cascade_windows;
	public boolean OPTION_autoreconnect;
	public boolean OPTION_preserve_state;
	public boolean OPTION_flip_colors;
	public boolean OPTION_autoexpand;
	public boolean OPTION_sort_buddies;
	public boolean OPTION_sort_groups;
	public int OPTION_size;
	public int OPTION_idle;
	public boolean OPTION_debug;
	public int OPTION_locX;
	public int OPTION_locY;
	public int OPTION_wid;
	public int OPTION_hei;
	public boolean OPTION_nots_logonoff;
	public boolean OPTION_nots_statechange;
	public int OPTION_nots_loctype;
	public boolean OPTION_nots_init;
	/**
	 * Alternating line colours in IM windows; not in the config file.
	 */
	public boolean OPTION_usealtcolors = false;

	/**
	 * What a buddy's IM window says of each notificationManager type.
	 */
	static final String[] STATUS_TEXT = { " has logged on.", " has logged off.",
			" has gone away.", " is no longer away.", " has become idle.",
			" is no longer idle.", " has gone mobile.", " is no longer mobile.",
			" has become idle.", " has gone away.", " is no longer idle.",
			" is no longer away." };

	/**
	 * The user's profile; "" until one is read.
	 */
	public String infoMsg = "";
	/**
	 * The screen name signed on, as typed.
	 */
	public String myUsername;
	/**
	 * Whether the user is away.
	 */
	public boolean away;
	/**
	 * The away message, sent as the auto reply while away.
	 */
	public String awayMsg;
	/**
	 * Buddies: prepared name -> Buddy.
	 */
	public Hashtable buddyList = new Hashtable();
	/**
	 * Prepared buddy names, in the order they were added.
	 */
	public ArrayList buddyOrder = new ArrayList();
	/**
	 * Group names, in order.
	 */
	public ArrayList groupList = new ArrayList();
	/**
	 * Prepared names of blocked users.
	 */
	public ArrayList blockedList = new ArrayList();
	/**
	 * Open chat windows.
	 */
	public ArrayList chatList = new ArrayList();
	/**
	 * Windows waiting for an info reply, oldest first.
	 */
	public ArrayList infoParents = new ArrayList();
	/**
	 * IM windows of senders who are not buddies: prepared name -> MsgWindow.
	 */
	public Hashtable otherWindows = new Hashtable();
	/**
	 * Random numbers for the "no big deal" mode.
	 */
	public Random generator = new Random();
	/**
	 * Timestamp formats: time, and date and time.
	 */
	public SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
	public SimpleDateFormat dfD = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	/**
	 * The buddy list window.
	 */
	public GUI gui;
	/**
	 * Shows buddies' changes of status.
	 */
	public notificationManager notifications = new notificationManager();

	/**
	 * The TOC server: settings toc.host and toc.port.
	 */
	String host = System.getProperty("toc.host", "toc.oscar.aol.com");
	int port = Integer.getInteger("toc.port", 9898).intValue();
	Socket socket;
	DataInputStream in;
	DataOutputStream out;
	/**
	 * Sequence number of the next FLAP frame sent.
	 */
	int seq = 0;
	/**
	 * Whether signed on; false once the user signs off.
	 */
	boolean connected;
	/**
	 * When sign on began, in milliseconds.
	 */
	long signOnTime;
	/**
	 * Number of windows blinking for unread messages.
	 */
	int blinks = 0;

	/**
	 * The normalised screen name: lower case, spaces removed.
	 */
	public String prepareUser(String user) {
		// Every key in buddyList, otherWindows and blockedList is in this form; "Bob Smith"
		// becomes "bobsmith".
		return user.toLowerCase().replaceAll(" ", "");
	}

	/**
	 * Signs on to the TOC server, reads the user's config and profile and
	 * sends the buddy list. Returns null, or the text of what went wrong.
	 */
	public String signOn(String user, String password) {
		try {
			// Taken before connecting; updateBuddy compares it, in seconds, with a buddy's sign-on
			// time.
			signOnTime = System.currentTimeMillis();
			socket = new Socket(host, port);
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(socket.getOutputStream());
			// The FLAPON line must come before any frame; the server answers with a frame that is
			// read and dropped.
			out.writeBytes("FLAPON\r\n\r\n");
			readFLAP();
			byte[] name = prepareUser(user).getBytes();
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(frame);
			// The sign-on frame is type 1 and has no closing zero, so it goes through writeFrame:
			// version 1, tag 1, then the name's length and bytes.
			d.writeInt(1);
			d.writeShort(1);
			d.writeShort(name.length);
			d.write(name);
			writeFrame(1, frame.toByteArray());
			writeFLAP(2, "toc_signon login.oscar.aol.com 5190 " + prepareUser(user) + " "
					+ roast(password) + " english \"TIC:vAIM\"");
			String msg;
			// Frames before CONFIG: are skipped; an ERROR: ends sign on with its text, and a
			// closed stream throws to the catch below.
			while (!(msg = readFLAP()).startsWith("CONFIG:")) {
				if (msg.startsWith("ERROR:")) {
					socket.close();
					return errorText(msg);
				}
			}
			myUsername = user;
			// Defaults first, so the config file sets only what it names.
			Config.setDefaults(this);
			Config.readConfig(this, user);
			Config.readProfile(this, user);
			// Drops "CONFIG:", 7 characters.
			readBuddyConfig(msg.substring(7));
			// names() leads each name with a space; an empty list sends no command.
			if (!buddyOrder.isEmpty()) writeFLAP(2, "toc_add_buddy" + names(buddyOrder));
			if (!blockedList.isEmpty()) writeFLAP(2, "toc_add_deny" + names(blockedList));
			writeFLAP(2, "toc_set_info " + encodeMsg(infoMsg));
			writeFLAP(2, "toc_init_done");
			connected = true;
			// The reader thread starts only after the sign-on frames are read here, so no two
			// threads read the stream at once.
			new Thread(this).start();
			return null;
		} catch (IOException e) {
			// Closes a socket left open by a failure part way through; signOff() copes with a null
			// socket.
			signOff();
			return "Could not sign on: " + e.getMessage();
		}
	}

	/**
	 * Ends the connection.
	 */
	public void signOff() {
		connected = false;
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {}
	}

	/**
	 * Reads every frame after sign on and hands each message on to handle(),
	 * in order, on the event thread; tells the user when the connection drops.
	 */
	public void run() {
		try {
			while (true) {
				// Frames are read on this thread, but each message is handled on the event thread,
				// in the order read.
				final String msg = readFLAP();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() { handle(msg); }
				});
			}
		} catch (IOException e) {
			// signOff() clears connected before closing the socket, so a close the user asked for
			// ends the loop without the dialog.
			if (connected) {
				connected = false;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(gui, "The connection to the server was lost.",
								"Disconnected", JOptionPane.ERROR_MESSAGE);
					}
				});
			}
		}
	}

	/**
	 * Does what a message from the server says.
	 */
	void handle(String msg) {
		// Limit 5 keeps colons inside the last field; for CHAT_IN:id:user:whisper:text the text is
		// f[4] whole, so "a:b" stays one field.
		String[] f = msg.split(":", 5);
		String cmd = f[0];
		if (cmd.equals("UPDATE_BUDDY")) {
			// Seven fields: UPDATE_BUDDY, name, online, evil, signon, idle, class.
			updateBuddy(msg.split(":", 7));
		} else if (cmd.equals("IM_IN")) {
			// IM_IN:user:auto:text, split in four so a message with colons stays whole.
			f = msg.split(":", 4);
			receiveIM(f[1], f[2].equals("T"), f[3]);
		} else if (cmd.equals("ERROR")) {
			JOptionPane.showMessageDialog(gui, errorText(msg), "Error", JOptionPane.ERROR_MESSAGE);
		} else if (cmd.equals("GOTO_URL")) {
			showInfo(msg.split(":", 3)[2]);
		} else if (cmd.equals("CHAT_JOIN")) {
			f = msg.split(":", 3);
			chatList.add(new ChatWindow(this, f[2], true, gui, f[1], f[2]));
		} else if (cmd.equals("CHAT_IN") && findChat(f[1]) != null) {
			findChat(f[1]).appendToPane(f[4], f[2], prepareUser(f[2]).equals(prepareUser(myUsername)));
		} else if (cmd.equals("CHAT_UPDATE_BUDDY") && findChat(f[1]) != null) {
			f = msg.split(":", 4);
			findChat(f[1]).usersChange(f[2], f[3]);
		} else if (cmd.equals("CHAT_INVITE")) {
			if (JOptionPane.showConfirmDialog(gui, f[3] + " invites you to the chat room " + f[1]
					+ ":\n" + f[4] + "\nJoin?", "Chat invitation",
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				send("toc_chat_accept " + f[2]);
		} else if (cmd.equals("CHAT_LEFT") && findChat(f[1]) != null) {
			ChatWindow w = findChat(f[1]);
			chatList.remove(w);
			w.dispose();
		}
	}

	/**
	 * The text of a server's ERROR:code[:arg] message.
	 */
	String errorText(String msg) {
		String[] f = msg.split(":", 3);
		if (f[1].equals("901")) return f[2] + " is not currently available.";
		if (f[1].equals("980")) return "Incorrect screen name or password.";
		return "Error " + f[1] + (f.length > 2 ? ": " + f[2] : "");
	}

	/**
	 * Reads the buddy list from the server's CONFIG lines: g group, b buddy, d denied.
	 */
	void readBuddyConfig(String config) {
		// Buddies before any g line fall in "Buddies".
		String group = "Buddies";
		StringTokenizer t = new StringTokenizer(config, "\n");
		while (t.hasMoreTokens()) {
			String line = t.nextToken();
			// A line needs a type letter, a space and at least one character; substring(2) drops
			// the letter and the space.
			if (line.length() < 3) continue;
			String name = line.substring(2);
			if (line.charAt(0) == 'g') {
				group = name;
				if (!groupList.contains(name)) groupList.add(name);
			} else if (line.charAt(0) == 'b') {
				putBuddy(name, group);
			} else if (line.charAt(0) == 'd' && !blockedList.contains(prepareUser(name))) {
				blockedList.add(prepareUser(name));
			}
		}
	}

	/**
	 * Stores the groups, buddies and blocked users on the server.
	 */
	public void saveConfig() {
		String config = "m 4\n";
		for (Iterator g = groupList.iterator(); g.hasNext();) {
			String group = (String) g.next();
			config += "g " + group + "\n";
			// putBuddy puts every buddy's group in groupList, so each buddy is written once, under
			// its group.
			for (Iterator b = buddyOrder.iterator(); b.hasNext();) {
				Buddy buddy = (Buddy) buddyList.get(b.next());
				if (buddy.groupName.equals(group)) config += "b " + buddy.fullName + "\n";
			}
		}
		for (Iterator d = blockedList.iterator(); d.hasNext();) config += "d " + d.next() + "\n";
		send("toc_set_config " + encodeMsg(config));
	}

	/**
	 * Adds a buddy, and its group where it is new, to the lists.
	 */
	public void putBuddy(String name, String group) {
		String p = prepareUser(name);
		if (!groupList.contains(group)) groupList.add(group);
		// A name already present keeps its first group; the group given is still added above.
		if (buddyList.containsKey(p)) return;
		Buddy b = new Buddy(name, group);
		// A window opened for this name before it was a buddy moves to the Buddy, so IMs reach one
		// window; null when there is none.
		b.win = (MsgWindow) otherWindows.remove(p);
		buddyList.put(p, b);
		buddyOrder.add(p);
	}

	/**
	 * The names of a list, each led by a space.
	 */
	String names(ArrayList list) {
		// For [a, b] the result is " a b", so callers append it straight to the command word.
		String s = "";
		for (Iterator i = list.iterator(); i.hasNext();) s += " " + i.next();
		return s;
	}

	/**
	 * Takes a buddy's UPDATE_BUDDY:name:online:evil:signon:idle:class fields,
	 * redraws the list and tells the buddy's window and the notifications.
	 */
	void updateBuddy(String[] f) {
		Buddy b = (Buddy) buddyList.get(prepareUser(f[1]));
		if (b == null) return;
		// The old state is kept so that notifications go out only on a change.
		boolean wasOnline = b.online, wasAway = b.away, wasIdle = b.idle, wasMobile = b.mobile;
		b.online = f[2].equals("T");
		b.logon = Long.parseLong(f[4]);
		b.idleTime = Integer.parseInt(f[5]);
		b.idle = b.idleTime > 0;
		// Away only when the class field has 'U' third, as in " OU"; mobile when it has a 'C'
		// anywhere.
		b.away = f[6].length() > 2 && f[6].charAt(2) == 'U';
		b.mobile = f[6].indexOf('C') != -1;
		b.update = System.currentTimeMillis();
		gui.refreshTree();
		if (b.win != null) b.win.setStatusIcon();
		if (b.online != wasOnline) {
			// buddies already online at sign on are told only with OPTION_nots_init
			tell(b, b.online ? notificationManager.LOG_ON : notificationManager.LOG_OFF,
					OPTION_nots_logonoff && (!b.online || OPTION_nots_init || b.logon >= signOnTime / 1000));
		} else if (b.online) {
			// Away, idle and mobile changes are told only while online; the text chosen depends on
			// the other state.
			if (b.away != wasAway)
				tell(b, b.idle ? (b.away ? notificationManager.IDLE_BUT_AWAY_ON : notificationManager.IDLE_BUT_AWAY_OFF)
						: (b.away ? notificationManager.AWAY : notificationManager.AWAY_OFF), OPTION_nots_statechange);
			if (b.idle != wasIdle)
				tell(b, b.away ? (b.idle ? notificationManager.AWAY_BUT_IDLE_ON : notificationManager.AWAY_BUT_IDLE_OFF)
						: (b.idle ? notificationManager.IDLE : notificationManager.IDLE_OFF), OPTION_nots_statechange);
			if (b.mobile != wasMobile)
				tell(b, b.mobile ? notificationManager.MOBILE : notificationManager.MOBILE_OFF, OPTION_nots_statechange);
		}
	}

	/**
	 * Tells a buddy's window of a change of status, and a notification with notify.
	 */
	void tell(Buddy b, int type, boolean notify) {
		// type indexes STATUS_TEXT, so it must lie in 0..11.
		if (b.win != null) b.win.updateBuddyStatusInWindow(STATUS_TEXT[type]);
		if (notify) notifications.showNotification(b.dispName, type, OPTION_nots_loctype);
	}

	/**
	 * The IM window of a screen name: the one open already, or a new one.
	 */
	public MsgWindow openWindow(String name, boolean byUser) {
		String p = prepareUser(name);
		Buddy b = (Buddy) buddyList.get(p);
		// A buddy's window is kept in its Buddy, any other sender's in otherWindows.
		MsgWindow w = b != null ? b.win : (MsgWindow) otherWindows.get(p);
		if (w == null) {
			w = new MsgWindow(this, b != null ? b.fullName : name, byUser, gui, false);
			if (b != null) b.win = w;
			else otherWindows.put(p, w);
		}
		return w;
	}

	/**
	 * Shows an IM in its sender's window; while away, answers it with the
	 * away message, at most once in five minutes a window.
	 */
	void receiveIM(String name, boolean auto, String message) {
		MsgWindow w = openWindow(name, false);
		w.appendMessage(message, auto);
		// An auto reply is never answered, so two clients both away don't answer each other; the
		// limit is 300000 ms per window.
		if (away && !auto && (w.lastAwaySent == null
				|| System.currentTimeMillis() - w.lastAwaySent.getTime() >= 5 * 60 * 1000)) {
			send("toc_send_im " + prepareUser(name) + " " + encodeMsg(awayMsg) + " auto");
			w.lastAwaySent = new Date();
			w.appendToPane(awayMsg, myUsername + " <AUTO-REPLY>", true);
		}
	}

	/**
	 * Goes away with a message, or comes back with null.
	 */
	public void setAway(String msg) {
		away = msg != null;
		awayMsg = msg;
		// Without an argument toc_set_away ends away.
		send(away ? "toc_set_away " + encodeMsg(msg) : "toc_set_away");
	}

	/**
	 * The open chat window of a room id, or null.
	 */
	ChatWindow findChat(String id) {
		for (Iterator i = chatList.iterator(); i.hasNext();) {
			ChatWindow w = (ChatWindow) i.next();
			if (w.ID.equals(id)) return w;
		}
		return null;
	}

	/**
	 * Fetches an info page from the server and shows it over the oldest
	 * window waiting for one.
	 */
	void showInfo(String url) {
		// Info replies are matched to requests in order; with none waiting the reply goes over the
		// buddy list.
		Component parent = infoParents.isEmpty() ? gui : (Component) infoParents.remove(0);
		try {
			// The page path is relative to the TOC server's own host and port.
			InputStream page = new URL("http://" + host + ":" + port + "/" + url).openStream();
			String text;
			try {
				text = new String(page.readAllBytes());
			} finally {
				page.close();
			}
			JEditorPane html = new JEditorPane("text/html", text);
			html.setEditable(false);
			JScrollPane scroll = new JScrollPane(html);
			scroll.setPreferredSize(new Dimension(300, 200));
			JDialog d = new JOptionPane(scroll).createDialog(parent, "Buddy info");
			// Not modal, so the event thread goes on handling messages while it is open.
			d.setModal(false);
			d.setVisible(true);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(parent, "Could not get the info: " + e.toString(),
					"Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Sends a TOC command, logging a failure with OPTION_debug.
	 */
	public void send(String command) {
		try {
			writeFLAP(2, command);
		} catch (IOException e) {
			// Failures are not passed on; the caller can't tell whether the command went out.
			if (OPTION_debug) logDebug("EXCEPTION WRITING FLAP in " + command + ": " + e.toString());
		}
	}

	/**
	 * Sends a FLAP frame; data ends with a zero byte.
	 */
	public void writeFLAP(int type, String data) throws IOException {
		// Platform default charset; "toc_init_done" (13 bytes) goes out as 14 with the zero.
		byte[] b = data.getBytes();
		byte[] withZero = new byte[b.length + 1];
		System.arraycopy(b, 0, withZero, 0, b.length);
		writeFrame(type, withZero);
	}

	/**
	 * Sends a FLAP frame: '*', type, sequence number, length, data.
	 */
	synchronized void writeFrame(int type, byte[] data) throws IOException {
		out.writeByte('*');
		out.writeByte(type);
		out.writeShort(seq++);
		// Data must be under 65536 bytes; writeShort keeps only the low 16 bits of the length.
		out.writeShort(data.length);
		out.write(data);
		out.flush();
	}

	/**
	 * Reads a FLAP frame and returns its data, without a closing zero byte.
	 */
	String readFLAP() throws IOException {
		// A bad start byte throws, which ends run(). Type and sequence number are read and
		// ignored.
		if (in.readUnsignedByte() != '*') throw new IOException("not a FLAP frame");
		in.readUnsignedByte();
		in.readUnsignedShort();
		byte[] data = new byte[in.readUnsignedShort()];
		in.readFully(data);
		int len = data.length;
		// Only one closing zero is dropped.
		if (len > 0 && data[len - 1] == 0) len--;
		return new String(data, 0, len);
	}

	/**
	 * The password as toc_signon sends it: each byte XOR "Tic/Toc", in hex.
	 */
	String roast(String password) {
		String key = "Tic/Toc";
		byte[] b = password.getBytes();
		String roasted = "0x";
		for (int i = 0; i < b.length; i++)
			roasted += String.format("%02x", (b[i] ^ key.charAt(i % key.length())) & 0xff);
		return roasted;
	}

	/**
	 * Quotes an argument for the server, with a backslash before $ { } [ ] ( ) " \.
	 */
	public String encodeMsg(String msg) {
		StringBuffer b = new StringBuffer("\"");
		for (int i = 0; i < msg.length(); i++) {
			// a$b becomes "a\$b", quotes included.
			if ("${}[]()\"\\".indexOf(msg.charAt(i)) != -1) b.append('\\');
			b.append(msg.charAt(i));
		}
		return b.append('"').toString();
	}

	/**
	 * A message as text: HTML tags removed, <br> a new line, &lt; &gt; &amp; &quot; their characters.
	 */
	public String decodeMsg(String msg) {
		// <br> becomes a new line before the other tags are stripped; &amp; is replaced last so
		// "&amp;lt;" ends as "&lt;", not "<".
		msg = msg.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "");
		return msg.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}

	/**
	 * Appends a line to users/<me>/debug.log.
	 */
	public void logDebug(String msg) {
		try {
			File dir = new File("users" + File.separator + prepareUser(myUsername));
			dir.mkdirs();
			// Opened in append mode; mkdirs() above does nothing when the folder exists.
			FileWriter w = new FileWriter(new File(dir, "debug.log"), true);
			w.write(dfD.format(new Date()) + " " + msg + System.getProperty("line.separator"));
			w.close();
		} catch (IOException e) {}
	}

	/**
	 * Opens a web address (http://, https://, ftp:// or www.) in the
	 * desktop's browser; other words are ignored.
	 */
	public void openBrowserURL(String word) {
		String w = word.toLowerCase();
		if (!(w.startsWith("http://") || w.startsWith("https://") || w.startsWith("ftp://") || w.startsWith("www.")))
			return;
		try {
			Desktop.getDesktop().browse(new URI(w.startsWith("www.") ? "http://" + word : word));
		} catch (Exception e) {
			if (OPTION_debug) logDebug("EXCEPTION opening " + word + ": " + e.toString());
		}
	}

	/**
	 * One more window blinks for unread messages.
	 */
	public synchronized void incBlinks() {
		blinks++;
		showBlinks();
	}

	/**
	 * One window less blinks.
	 */
	public synchronized void decBlinks() {
		blinks--;
		showBlinks();
	}

	/**
	 * The buddy list's icon: blinking while any window blinks.
	 */
	void showBlinks() {
		// The icon blinks while the count is above zero.
		gui.setIconImage(Toolkit.getDefaultToolkit().getImage(
				blinks > 0 ? "images/blinkB1.jpg" : "images/buddyonline.jpg"));
	}
}
