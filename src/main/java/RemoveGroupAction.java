/*
 * Popup menu item for a group node in the buddy tree; choosing it removes that group and its
 * buddies, locally and on the server.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class RemoveGroupAction extends AbstractAction {
  final BuddyTreeMouseListener owner;

  private final String clickedGroup;
  
  RemoveGroupAction(BuddyTreeMouseListener o, String text, String group) {
    super(text);
    
    owner = o;
    
    clickedGroup = group;
  }

  public void actionPerformed(ActionEvent ae) {
    // The group name must match each buddy's groupName exactly; unlike screen names, it is not
    // normalised.
    owner.gui.removeGUIGroup(clickedGroup);
  }
  
  
}
