import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Mouse listener of the buddy tree: a double click opens a buddy's IM
 * window; the popup trigger shows the menu of a buddy or of a group.
 */
final class BuddyTreeMouseListener extends MouseAdapter {
  /** the buddy list window */
  final GUI gui;

  BuddyTreeMouseListener(GUI g) {
    gui = g;
  }

  public void mouseClicked(MouseEvent e) {
    TreePath path = gui.tree.getPathForLocation(e.getX(), e.getY());
    // A click on empty tree space gives a null path, so only a double click on a row opens a
    // window.
    if (path != null && e.getClickCount() == 2)
      gui.myDoubleClick(gui.tree.getRowForLocation(e.getX(), e.getY()), path);
  }

  public void mousePressed(MouseEvent e) {
    // Press and release are both checked because platforms differ in which of the two is the popup
    // trigger.
    popup(e);
  }

  public void mouseReleased(MouseEvent e) {
    popup(e);
  }

  /**
   * On the popup trigger, shows the menu of the buddy or group under the mouse.
   */
  void popup(MouseEvent e) {
    int row = gui.tree.getRowForLocation(e.getX(), e.getY());
    TreePath path = gui.tree.getPathForRow(row);
    // Path count 1 is the root, 2 a group and 3 or more a buddy; the root gets no menu.
    if (!e.isPopupTrigger() || path == null || path.getPathCount() < 2) return;
    String name = (String) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
    JPopupMenu menu = new JPopupMenu();
    if (path.getPathCount() == 2) {
      menu.add(new RemoveGroupAction(this, "Remove group", name));
    } else {
      menu.add(new SendIMAction(this, "Send IM", row, path));
      menu.add(new GetInfoAction(this, "Get info", name));
      // The blocked list is checked with the prepareUser form of the name, so Unblock appears only
      // when that form is listed.
      if (gui.c.blockedList.contains(gui.c.prepareUser(name)))
        menu.add(new UnblockAction(this, "Unblock", name));
      else
        menu.add(new BlockAction(this, "Block", name));
      menu.add(new RemoveBuddyAction(this, "Remove buddy", name));
    }
    menu.show(gui.tree, e.getX(), e.getY());
  }
}
