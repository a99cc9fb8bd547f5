/*
 * Chooses the icon, tooltip and text colour for each node of the buddy tree. A node counts as a
 * group only if its name is in the core's group list and it is a direct child of the root; a leaf
 * counts as a buddy if its prepared name is a key in the core's buddy list. Every other node gets
 * the top icon. For buddies, the tooltip shows how long they have been logged on and, when idle,
 * how long they have been idle.
 */
import java.awt.Color;
import java.awt.Component;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;

class MyTreeRenderer extends DefaultTreeCellRenderer {
	Icon topIcon;
	Icon groupIcon;
	Icon groupClosedIcon;
	Icon buddyOnlineIcon;
	Icon buddyOfflineIcon;
	Icon buddyAwayIcon;
  Icon buddyMobileIcon;
  Icon buddyIdleIcon;
  Icon buddyIdleAwayIcon;
  Icon buddyBlockedIcon;
  
	Core c;

	/**
	 * The icons are loaded by file name, so the images folder is resolved against the process
	 * working directory.
	 */
	public MyTreeRenderer(Core core) {
		super();

		c = core;

		topIcon = new ImageIcon("images/top.gif");
		groupIcon = new ImageIcon("images/group.gif");
		groupClosedIcon = new ImageIcon("images/groupclosed.gif");
		
    buddyOnlineIcon = new ImageIcon("images/buddyonline.jpg");
		buddyOfflineIcon = new ImageIcon("images/buddyoffline.jpg");
		buddyAwayIcon = new ImageIcon("images/buddyaway.jpg");
    buddyMobileIcon = new ImageIcon("images/buddymobile.jpg");
    buddyIdleIcon = new ImageIcon("images/buddyidle.jpg");
    buddyIdleAwayIcon = new ImageIcon("images/buddyidleaway.jpg");
    buddyBlockedIcon = new ImageIcon("images/buddyblocked.jpg");
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

		// The super call sets the label text and selection colours and resets the foreground, so
		// the grey or dark red set for one row does not carry over to the next; the tooltip is
		// cleared for the same reason.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

		setToolTipText(null);

		boolean group = false;
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
		
    TreeNode root = (TreeNode)tree.getModel().getRoot();
		
    if (root.getChildCount() >= 0) {
			// Marks the node as a group only if it is one of the root's direct children, so a
			// deeper node that shares a group's name keeps its other icon.
			for (Enumeration e = root.children(); e.hasMoreElements(); ) {
				TreeNode n = (TreeNode)e.nextElement();
				if (node.equals(n)) {
          group = true;
          break;
				}
			}
		}

		if (isGroup(value) && group) {
			if (expanded) {
				setIcon(groupIcon);
			} else {
				setIcon(groupClosedIcon);
			}
		} else if (leaf && isBuddy(value)) {
			handleBuddy(value);
		} else {
			setIcon(topIcon);
		}

		return this;
	}

	protected boolean isBuddy(Object value) {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
		String nodeInfo = (String)node.getUserObject();
		
    return c.buddyList.containsKey(c.prepareUser(nodeInfo));
	}

	protected boolean isGroup(Object value) {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
		String nodeInfo = (String)node.getUserObject();
		
    return c.groupList.contains(nodeInfo);
	}

	protected void handleBuddy(Object value) {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
		String nodeInfo = (String)node.getUserObject();
    
    if (c.buddyList.containsKey(c.prepareUser(nodeInfo))) {
			Buddy b = (Buddy)c.buddyList.get(c.prepareUser(nodeInfo));

			Date now = new Date();

			// b.logon is compared with the time in whole seconds; for example, 7,260 seconds since
			// logon gives 121 minutes.
			int diff = (int)((now.getTime() / 1000) - b.logon);
			diff = diff / 60;

			// Adds the minutes since b.update, which is in milliseconds, to the stored idleTime,
			// so the idle time keeps growing between server updates.
			int realIdle = b.idleTime + (int)(now.getTime() - b.update) / 60000;

			String tooltip = "<html>Logged on for " + getTimeString(diff) + ".";
		
      // Checks run in this order, so a buddy who is both away and idle gets the combined icon, and
      // away or idle take priority over mobile and online.
      if (b.away && b.idle) {
				setIcon(buddyIdleAwayIcon);
				setToolTipText(tooltip + "<br>Idle for " + getTimeString(realIdle) + ".</html>");
			} else if (b.away) {
				setIcon(buddyAwayIcon);
				setToolTipText(tooltip + "</html>");
			} else if (b.idle) {
				setIcon(buddyIdleIcon);
				setToolTipText(tooltip + "<br>Idle for " + getTimeString(realIdle) + ".</html>");
			} else if (b.mobile) {
				setIcon(buddyMobileIcon);
				setToolTipText(tooltip + "</html>");
			} else if (b.online) {
				setIcon(buddyOnlineIcon);
				setToolTipText(tooltip + "</html>");
			} else if (!b.online && c.blockedList.contains(c.prepareUser(b.fullName))) {
        setIcon(buddyBlockedIcon);
        setForeground(new Color(100, 0, 0));
      } else if (!b.online) {
        setIcon(buddyOfflineIcon);
				setForeground(Color.GRAY);
			}
		}
	}

	/**
	 * Splits minutes into days, hours and minutes, leaving out zero days or hours and using
	 * singular forms for 1; for example, 1565 gives "1 day, 2 hours, 5 minutes".
	 */
	private String getTimeString(int minutes) {
		String result = "";

		int days = minutes / (60 * 24);
		minutes = minutes % (60 * 24);
		int hours = minutes / 60;
		int mins = minutes % 60;

		if (mins == 1) {
			result = mins + " minute";
		} else {
			result = mins + " minutes";
		}

		if (hours > 0) {
			if (hours == 1) {
				result = hours + " hour, " + result;
			} else {
				result = hours + " hours, " + result;
			}
		}

		if (days > 0) {
			if (days == 1) {
				result = days + " day, " + result;
			} else {
				result = days + " days, " + result;
			}
		}

		return result;
	}
}
