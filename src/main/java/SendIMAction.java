/*
 * Popup menu action that stores the clicked row and tree path and, when chosen, hands them to the
 * GUI's myDoubleClick, the same handler a double click reaches.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.tree.TreePath;

final class SendIMAction extends AbstractAction {
  final BuddyTreeMouseListener owner;

  private final int selRow;
  private final TreePath selPath;
  
  SendIMAction(BuddyTreeMouseListener o, String text, int row, TreePath path) {
    super(text);
    
    owner = o;
    
    selRow = row;
    selPath = path;
  }

  public void actionPerformed(ActionEvent ae) {
    owner.gui.myDoubleClick(selRow, selPath);
  }
  
  
}
