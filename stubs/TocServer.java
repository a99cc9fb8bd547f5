/*
 * Stand-in for AOL's TOC server, which is gone: a small TOC server that keeps
 * everything in memory and listens on loopback only, so that vAIM can sign on
 * and be tried. Run: java -cp vAIM.jar TocServer [port]  (9898 by default).
 * A connection that opens with "GET " is HTTP, and gets a user's info page.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * The TOC server stand-in: accepts connections, one Session a user.
 */
public class TocServer extends Thread {

	/**
	 * The listening socket, on loopback.
	 */
	ServerSocket server;
	/**
	 * Prepared name -> password, set at the name's first sign on.
	 */
	Hashtable passwords = new Hashtable();
	/**
	 * Prepared name -> config stored with toc_set_config.
	 */
	Hashtable configs = new Hashtable();
	/**
	 * Prepared name -> info stored with toc_set_info.
	 */
	Hashtable infos = new Hashtable();
	/**
	 * Prepared name -> Session, of the users online.
	 */
	Hashtable online = new Hashtable();
	/**
	 * Chat rooms: name -> id, id -> name, id -> members (Sessions).
	 */
	Hashtable roomIds = new Hashtable();
	Hashtable roomNames = new Hashtable();
	Hashtable rooms = new Hashtable();
	/**
	 * The id of the next room made.
	 */
	int nextRoom = 1;

	/**
	 * Listens on a loopback port (0: any free one).
	 */
	public TocServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		TocServer s = new TocServer(args.length > 0 ? Integer.parseInt(args[0]) : 9898);
		System.out.println("TOC stand-in listening on 127.0.0.1:" + s.server.getLocalPort());
		s.run();
	}

	/**
	 * Accepts connections until the socket is closed.
	 */
	public void run() {
		try {
			while (true) new Session(server.accept()).start();
		} catch (IOException e) {}
	}

	/**
	 * The normalised screen name: lower case, spaces removed.
	 */
	static String prep(String name) {
		return name.toLowerCase().replaceAll(" ", "");
	}

	/**
	 * A command line's arguments: split at spaces, except inside double
	 * quotes; a backslash takes the next character as it is.
	 */
	static String[] args(String line) {
		ArrayList a = new ArrayList();
		StringBuffer b = null;
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if (ch == ' ' && !quoted) {
				if (b != null) a.add(b.toString());
				b = null;
				continue;
			}
			if (b == null) b = new StringBuffer();
			if (ch == '"') quoted = !quoted;
			else if (ch == '\\' && i + 1 < line.length()) b.append(line.charAt(++i));
			else b.append(ch);
		}
		if (b != null) a.add(b.toString());
		return (String[]) a.toArray(new String[0]);
	}

	/**
	 * One client's connection.
	 */
	class Session extends Thread {
		Socket socket;
		DataInputStream in;
		DataOutputStream out;
		int seq = 0;
		/**
		 * Prepared screen name.
		 */
		String name;
		/**
		 * " O " present, " OU" away.
		 */
		String userClass = " O ";
		/**
		 * Sign-on time, seconds.
		 */
		long signOn;
		/**
		 * Prepared names this user watches (its buddies).
		 */
		ArrayList watch = new ArrayList();
		/**
		 * Permit mode (only those listed get through), else deny mode
		 * (all but those listed).
		 */
		boolean permitMode = false;
		ArrayList listed = new ArrayList();

		Session(Socket s) {
			socket = s;
		}

		public void run() {
			try {
				in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				out = new DataOutputStream(socket.getOutputStream());
				byte[] head = new byte[4];
				in.readFully(head);
				if (new String(head).equals("GET ")) {
					http();
					return;
				}
				in.readFully(new byte[6]); // the rest of FLAPON\r\n\r\n
				send(1, new byte[] { 0, 0, 0, 1 });
				read(); // the sign-on frame; toc_signon names the user too
				String[] a = args(read());
				name = prep(a[3]);
				String password = unroast(a[4]);
				synchronized (TocServer.this) {
					if (passwords.containsKey(name) && !passwords.get(name).equals(password)) {
						send("ERROR:980");
						socket.close();
						return;
					}
					passwords.put(name, password);
				}
				signOn = System.currentTimeMillis() / 1000;
				send("SIGN_ON:TOC1.0");
				send("CONFIG:" + (configs.containsKey(name) ? configs.get(name) : ""));
				while (true) {
					a = args(read());
					if (a.length > 0) {
						synchronized (TocServer.this) {
							command(a);
						}
					}
				}
			} catch (Exception e) {
				// the client has gone
			} finally {
				synchronized (TocServer.this) {
					if (name != null && online.get(name) == this) {
						online.remove(name);
						tellWatchers();
					}
					for (Enumeration e = rooms.keys(); e.hasMoreElements();) leave((String) e.nextElement());
				}
			}
		}

		/**
		 * Does one client command.
		 */
		void command(String[] a) {
			String cmd = a[0];
			if (cmd.equals("toc_init_done")) {
				online.put(name, this);
				tellWatchers();
			} else if (cmd.equals("toc_add_buddy")) {
				for (int i = 1; i < a.length; i++) {
					String b = prep(a[i]);
					if (!watch.contains(b)) watch.add(b);
					if (online.containsKey(b)) send(((Session) online.get(b)).status());
				}
			} else if (cmd.equals("toc_remove_buddy")) {
				for (int i = 1; i < a.length; i++) watch.remove(prep(a[i]));
			} else if (cmd.equals("toc_set_config")) {
				configs.put(name, a.length > 1 ? a[1] : "");
			} else if (cmd.equals("toc_set_info")) {
				infos.put(name, a.length > 1 ? a[1] : "");
			} else if (cmd.equals("toc_set_away")) {
				userClass = a.length > 1 ? " OU" : " O ";
				if (online.get(name) == this) tellWatchers();
			} else if (cmd.equals("toc_add_permit") || cmd.equals("toc_add_deny")) {
				boolean permit = cmd.equals("toc_add_permit");
				if (permit != permitMode || a.length == 1) listed.clear();
				permitMode = permit;
				for (int i = 1; i < a.length; i++) listed.add(prep(a[i]));
			} else if (cmd.equals("toc_send_im")) {
				Session to = (Session) online.get(prep(a[1]));
				if (to != null && to.permitMode == to.listed.contains(name))
					to.send("IM_IN:" + name + ":" + (a.length > 3 && a[3].equals("auto") ? "T" : "F") + ":" + a[2]);
				else
					send("ERROR:901:" + a[1]);
			} else if (cmd.equals("toc_get_info")) {
				if (online.containsKey(prep(a[1]))) send("GOTO_URL:TIC:info?user=" + prep(a[1]));
				else send("ERROR:901:" + a[1]);
			} else if (cmd.equals("toc_chat_join")) {
				if (!roomIds.containsKey(a[2])) {
					String id = String.valueOf(nextRoom++);
					roomIds.put(a[2], id);
					roomNames.put(id, a[2]);
					rooms.put(id, new ArrayList());
				}
				join((String) roomIds.get(a[2]));
			} else if (cmd.equals("toc_chat_accept")) {
				join(a[1]);
			} else if (cmd.equals("toc_chat_send")) {
				ArrayList members = (ArrayList) rooms.get(a[1]);
				if (members != null && members.contains(this))
					for (Iterator i = members.iterator(); i.hasNext();)
						((Session) i.next()).send("CHAT_IN:" + a[1] + ":" + name + ":F:" + a[2]);
			} else if (cmd.equals("toc_chat_invite")) {
				for (int i = 3; i < a.length && roomNames.containsKey(a[1]); i++) {
					Session to = (Session) online.get(prep(a[i]));
					if (to != null)
						to.send("CHAT_INVITE:" + roomNames.get(a[1]) + ":" + a[1] + ":" + name + ":" + a[2]);
				}
			} else if (cmd.equals("toc_chat_leave")) {
				leave(a[1]);
			}
		}

		/**
		 * This user's UPDATE_BUDDY message.
		 */
		String status() {
			return "UPDATE_BUDDY:" + name + ":" + (online.get(name) == this ? "T" : "F") + ":0:"
					+ signOn + ":0:" + userClass;
		}

		/**
		 * Tells everyone online who watches this user its status.
		 */
		void tellWatchers() {
			for (Enumeration e = online.elements(); e.hasMoreElements();) {
				Session s = (Session) e.nextElement();
				if (s != this && s.watch.contains(name)) s.send(status());
			}
		}

		/**
		 * Enters a chat room: CHAT_JOIN and the members to this user, this
		 * user to the others.
		 */
		void join(String id) {
			ArrayList members = (ArrayList) rooms.get(id);
			if (members == null || members.contains(this)) return;
			members.add(this);
			send("CHAT_JOIN:" + id + ":" + roomNames.get(id));
			String names = "";
			for (Iterator i = members.iterator(); i.hasNext();) {
				Session s = (Session) i.next();
				names += ":" + s.name;
				if (s != this) s.send("CHAT_UPDATE_BUDDY:" + id + ":T:" + name);
			}
			send("CHAT_UPDATE_BUDDY:" + id + ":T" + names);
		}

		/**
		 * Leaves a chat room, if in it.
		 */
		void leave(String id) {
			ArrayList members = (ArrayList) rooms.get(id);
			if (members == null || !members.remove(this)) return;
			send("CHAT_LEFT:" + id);
			for (Iterator i = members.iterator(); i.hasNext();)
				((Session) i.next()).send("CHAT_UPDATE_BUDDY:" + id + ":F:" + name);
		}

		/**
		 * Answers GET /info?user=<name> with that user's info, as HTML; else 404.
		 */
		void http() throws IOException {
			String path = in.readLine().split(" ")[0];
			String line;
			while ((line = in.readLine()) != null && line.length() > 0);
			String info = path.startsWith("/info?user=") ? (String) infos.get(prep(path.substring(11))) : null;
			byte[] body = (info == null ? "Not found" : info).getBytes();
			out.writeBytes((info == null ? "HTTP/1.0 404 Not Found" : "HTTP/1.0 200 OK")
					+ "\r\nContent-Type: text/html\r\nContent-Length: " + body.length
					+ "\r\nConnection: close\r\n\r\n");
			out.write(body);
			out.flush();
			socket.close();
		}

		/**
		 * Reads a FLAP frame's data, without a closing zero byte.
		 */
		String read() throws IOException {
			if (in.readUnsignedByte() != '*') throw new IOException("not a FLAP frame");
			in.readUnsignedByte();
			in.readUnsignedShort();
			byte[] data = new byte[in.readUnsignedShort()];
			in.readFully(data);
			int len = data.length;
			if (len > 0 && data[len - 1] == 0) len--;
			return new String(data, 0, len);
		}

		/**
		 * Sends a message in a data frame.
		 */
		void send(String msg) {
			send(2, msg.getBytes());
		}

		/**
		 * Sends a FLAP frame; a client that has gone is left to its own thread.
		 */
		synchronized void send(int type, byte[] data) {
			try {
				out.writeByte('*');
				out.writeByte(type);
				out.writeShort(seq++);
				out.writeShort(data.length);
				out.write(data);
				out.flush();
			} catch (IOException e) {}
		}

		/**
		 * The password from toc_signon's 0x..., each byte XOR "Tic/Toc".
		 */
		String unroast(String roasted) {
			String key = "Tic/Toc";
			byte[] b = new byte[(roasted.length() - 2) / 2];
			for (int i = 0; i < b.length; i++)
				b[i] = (byte) (Integer.parseInt(roasted.substring(2 + 2 * i, 4 + 2 * i), 16) ^ key.charAt(i % key.length()));
			return new String(b);
		}
	}
}
