import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The buddy list window, and vAIM's start.
 */
public class GUI extends JFrame {

	/**
	 * Core instance.
	 */
	Core c;
	/**
	 * This window (info replies are shown over it).
	 */
	GUI thisPtr;
	/**
	 * The buddy list: root -> groups -> buddies' display names.
	 */
	JTree tree;
	/**
	 * The Windows menu: the showItem of each open IM or chat window.
	 */
	JMenu windowsMenu;

	/**
	 * Starts vAIM: asks for screen name and password and signs on.
	 */
	public static void main(String[] args) {
		new GUI(new Core()).askSignOn();
	}

	/**
	 * Builds the (hidden) buddy list window for a Core.
	 */
	public GUI(Core core) {
		super("vAIM");
		c = core;
		// Core reaches this window through c.gui; updateBuddy calls gui.refreshTree().
		c.gui = this;
		// Kept for the anonymous classes, where this is the listener.
		thisPtr = this;
		setIconImage(Toolkit.getDefaultToolkit().getImage("images/buddyonline.jpg"));
		// A placeholder root; refreshTree() replaces the whole model.
		tree = new JTree(new DefaultMutableTreeNode("vAIM"));
		tree.setCellRenderer(new MyTreeRenderer(c));
		tree.addMouseListener(new BuddyTreeMouseListener(this));
		// A JTree shows its renderer's tooltips only once registered.
		ToolTipManager.sharedInstance().registerComponent(tree);
		getContentPane().add(new JScrollPane(tree), BorderLayout.CENTER);

		JMenu list = new JMenu("List");
		list.add(new AbstractAction("Add buddy...") {
			public void actionPerformed(ActionEvent ae) {
				JTextField bud = new JTextField("");
				JTextField grp = new JTextField("Buddies");
				if (ask(form("User name: ", bud, "Group: ", grp), "Add buddy"))
					addBuddy(bud.getText(), grp.getText());
			}
		});
		list.add(new AbstractAction("Blocked users...") {
			public void actionPerformed(ActionEvent ae) { showBlockedBox(); }
		});
		list.add(new AbstractAction("Join chat...") {
			public void actionPerformed(ActionEvent ae) {
				String room = JOptionPane.showInputDialog(thisPtr, "Room name:", "Join chat",
						JOptionPane.QUESTION_MESSAGE);
				if (room != null && !room.trim().equals(""))
					c.send("toc_chat_join 4 " + c.encodeMsg(room.trim()));
			}
		});
		list.add(new AbstractAction("Edit profile...") {
			public void actionPerformed(ActionEvent ae) {
				JTextArea area = new JTextArea(c.infoMsg, 10, 30);
				area.setLineWrap(true);
				if (ask(new JScrollPane(area), "Edit profile")) {
					c.infoMsg = area.getText();
					Config.writeProfile(c, c.myUsername);
					c.send("toc_set_info " + c.encodeMsg(c.infoMsg));
				}
			}
		});
		list.add(new AbstractAction("Set away...") {
			public void actionPerformed(ActionEvent ae) {
				String msg = JOptionPane.showInputDialog(thisPtr, "Away message:",
						"I am away from my computer right now.");
				// Cancel gives null and changes nothing; an empty message still sets away.
				if (msg != null) c.setAway(msg);
			}
		});
		list.add(new AbstractAction("I'm back") {
			public void actionPerformed(ActionEvent ae) {
				if (c.away) c.setAway(null);
			}
		});
		list.addSeparator();
		list.add(new AbstractAction("Sign off") {
			public void actionPerformed(ActionEvent ae) {
				// The config is written before exit.
				signOff();
				System.exit(0);
			}
		});
		windowsMenu = new JMenu("Windows");
		windowsMenu.addMenuListener(new MenuListener() {
			// Rebuilt each time the menu opens, so it lists the windows open now.
			public void menuSelected(MenuEvent e) { fillWindowsMenu(); }
			public void menuDeselected(MenuEvent e) {}
			public void menuCanceled(MenuEvent e) {}
		});
		JMenuBar bar = new JMenuBar();
		bar.add(list);
		bar.add(windowsMenu);
		setJMenuBar(bar);

		// Closing goes through windowClosing, like Sign off, so the config is written before exit.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				signOff();
				System.exit(0);
			}
		});
	}

	/**
	 * Asks for screen name and password until sign on works, then shows
	 * the buddy list. Cancel ends vAIM.
	 */
	public void askSignOn() {
		while (true) {
			JTextField name = new JTextField(12);
			JPasswordField password = new JPasswordField(12);
			// Cancel exits; a failed sign on shows its error and asks again.
			if (!ask(form("Screen name: ", name, "Password: ", password), "vAIM - Sign on"))
				System.exit(0);
			String error = "Please enter a screen name.";
			// A blank name never connects.
			if (!name.getText().trim().equals(""))
				error = c.signOn(name.getText().trim(), new String(password.getPassword()));
			if (error == null) break;
			JOptionPane.showMessageDialog(null, error, "vAIM", JOptionPane.ERROR_MESSAGE);
		}
		setTitle("vAIM - " + c.myUsername);
		refreshTree();
		// The default size holds unless OPTION_preserve_state; an OPTION_locX of -1 keeps the
		// default location.
		setSize(150, 350);
		if (c.OPTION_preserve_state) {
			setSize(c.OPTION_wid, c.OPTION_hei);
			if (c.OPTION_locX != -1) setLocation(c.OPTION_locX, c.OPTION_locY);
		}
		setVisible(true);
	}

	/**
	 * Signs off: keeps the window's bounds with OPTION_preserve_state,
	 * writes the config and ends the connection.
	 */
	public void signOff() {
		// Bounds are taken before writeConfig so they are the ones saved.
		if (c.OPTION_preserve_state) {
			c.OPTION_locX = getX();
			c.OPTION_locY = getY();
			c.OPTION_wid = getWidth();
			c.OPTION_hei = getHeight();
		}
		Config.writeConfig(c, c.myUsername);
		c.signOff();
	}

	/**
	 * Two labelled fields, one above the other.
	 */
	JPanel form(String label1, JComponent field1, String label2, JComponent field2) {
		JPanel p = new JPanel(new GridLayout(2, 2, 2, 2));
		p.add(new JLabel(label1));
		p.add(field1);
		p.add(new JLabel(label2));
		p.add(field2);
		return p;
	}

	/**
	 * Shows a dialog with OK and Cancel; true on OK.
	 */
	boolean ask(Object message, String title) {
		// Before the window is shown the dialog has no parent, so it isn't placed over a hidden
		// frame.
		return JOptionPane.showConfirmDialog(isVisible() ? this : null, message, title,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
	}

	/**
	 * Builds the buddy tree anew from the Core's lists and options; groups
	 * the user closed stay closed unless OPTION_autoexpand.
	 */
	public void refreshTree() {
		// Closed groups are read from the old tree before setModel replaces it; empty groups are
		// never counted as closed.
		ArrayList closed = new ArrayList();
		TreeNode old = (TreeNode) tree.getModel().getRoot();
		for (int i = 0; i < old.getChildCount(); i++) {
			DefaultMutableTreeNode g = (DefaultMutableTreeNode) old.getChildAt(i);
			if (!g.isLeaf() && !tree.isExpanded(new TreePath(g.getPath()))) closed.add(g.getUserObject());
		}
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(c.myUsername);
		ArrayList groups = new ArrayList(c.groupList);
		if (c.OPTION_sort_groups) Collections.sort(groups, String.CASE_INSENSITIVE_ORDER);
		ArrayList names = new ArrayList(c.buddyOrder);
		// Sorted by prepared name, lower case without spaces; groups are sorted
		// case-insensitively.
		if (c.OPTION_sort_buddies) Collections.sort(names);
		for (Iterator g = groups.iterator(); g.hasNext();) {
			String group = (String) g.next();
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(group);
			for (Iterator n = names.iterator(); n.hasNext();) {
				String name = (String) n.next();
				Buddy b = (Buddy) c.buddyList.get(name);
				// An offline blocked buddy shows only with OPTION_show_blocked_buddies; online
				// buddies always show.
				if (b.groupName.equals(group) && (b.online || c.OPTION_show_offline_buddies
						|| (c.OPTION_show_blocked_buddies && c.blockedList.contains(name))))
					node.add(new DefaultMutableTreeNode(b.dispName));
			}
			root.add(node);
		}
		// A new model shows every group closed, so the groups are opened again below.
		tree.setModel(new DefaultTreeModel(root));
		for (int i = 0; i < root.getChildCount(); i++) {
			DefaultMutableTreeNode g = (DefaultMutableTreeNode) root.getChildAt(i);
			if (c.OPTION_autoexpand || !closed.contains(g.getUserObject()))
				tree.expandPath(new TreePath(g.getPath()));
		}
	}

	/**
	 * Opens (or shows) the IM window of the buddy double clicked.
	 */
	public void myDoubleClick(int row, TreePath path) {
		// Only buddy rows (root, group, buddy) have three elements.
		if (path.getPathCount() != 3) return;
		// The node holds the display name; openWindow looks it up by its prepared form.
		MsgWindow w = c.openWindow((String) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject(), true);
		w.setVisible(true);
		w.toFront();
	}

	/**
	 * Adds a buddy to a group (new or not), here and on the server.
	 */
	public void addBuddy(String name, String group) {
		if (name.trim().equals("")) return;
		if (group.trim().equals("")) group = "Buddies";
		c.putBuddy(name.trim(), group.trim());
		c.send("toc_add_buddy " + c.prepareUser(name));
		c.saveConfig();
		refreshTree();
	}

	/**
	 * Blocks a user: no IMs from them.
	 */
	public void blockBuddy(String name) {
		String p = c.prepareUser(name);
		if (!c.blockedList.contains(p)) c.blockedList.add(p);
		c.send("toc_add_deny " + p);
		c.saveConfig();
		refreshTree();
	}

	/**
	 * Unblocks a user. TOC has no "remove deny": permit mode empties the
	 * deny list, then the users still blocked are denied again.
	 */
	public void unblockBuddy(String name) {
		c.blockedList.remove(c.prepareUser(name));
		c.send("toc_add_permit");
		c.send("toc_add_deny" + c.names(c.blockedList));
		c.saveConfig();
		refreshTree();
	}

	/**
	 * Removes a buddy, here and on the server; an open window stays.
	 */
	public void removeGUIBuddy(String name) {
		String p = c.prepareUser(name);
		Buddy b = (Buddy) c.buddyList.remove(p);
		if (b == null) return;
		c.buddyOrder.remove(p);
		// The open window moves to otherWindows so later IMs from this name still reach it.
		if (b.win != null) c.otherWindows.put(p, b.win);
		c.send("toc_remove_buddy " + p);
		c.saveConfig();
		refreshTree();
	}

	/**
	 * Removes a group and its buddies.
	 */
	public void removeGUIGroup(String group) {
		// Iterates a copy, since removeGUIBuddy removes from buddyOrder.
		for (Iterator i = new ArrayList(c.buddyOrder).iterator(); i.hasNext();) {
			Buddy b = (Buddy) c.buddyList.get(i.next());
			if (b.groupName.equals(group)) removeGUIBuddy(b.fullName);
		}
		c.groupList.remove(group);
		c.saveConfig();
		refreshTree();
	}

	/**
	 * The text after the first ':'.
	 */
	public String removeFirstColon(String s) {
		// "a:b:c" gives "b:c"; with no colon, the whole string.
		return s.substring(s.indexOf(':') + 1);
	}

	/**
	 * Shows the blocked users, with a button that unblocks the one selected.
	 */
	void showBlockedBox() {
		final JList blocked = new JList(c.blockedList.toArray());
		JButton unblock = new JButton("Unblock");
		unblock.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (blocked.getSelectedValue() == null) return;
				unblockBuddy((String) blocked.getSelectedValue());
				// Reloads the list from blockedList after the unblock.
				blocked.setListData(c.blockedList.toArray());
			}
		});
		JPanel p = new JPanel(new BorderLayout());
		p.add(new JScrollPane(blocked), BorderLayout.CENTER);
		p.add(unblock, BorderLayout.SOUTH);
		JOptionPane.showMessageDialog(this, p, "Blocked users", JOptionPane.PLAIN_MESSAGE);
	}

	/**
	 * Fills the Windows menu with the item of each open IM or chat window.
	 */
	void fillWindowsMenu() {
		ArrayList windows = new ArrayList(c.otherWindows.values());
		// Buddies with no window add null, skipped below.
		for (Enumeration e = c.buddyList.elements(); e.hasMoreElements();)
			windows.add(((Buddy) e.nextElement()).win);
		windows.addAll(c.chatList);
		windowsMenu.removeAll();
		for (Iterator i = windows.iterator(); i.hasNext();) {
			MsgWindow w = (MsgWindow) i.next();
			if (w != null && w.isVisible()) windowsMenu.add(w.showItem);
		}
	}
}
