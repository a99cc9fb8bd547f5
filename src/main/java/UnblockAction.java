import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Popup menu action that, when chosen, asks the buddy tree listener's GUI to unblock the user name
 * captured when the menu was built.
 */
final class UnblockAction extends AbstractAction {
  final BuddyTreeMouseListener owner;

  private final String clickedUser;
  
  UnblockAction(BuddyTreeMouseListener o, String text, String user) {
    super(text);
    
    owner = o;
    
    clickedUser = user;
  }

  public void actionPerformed(ActionEvent ae) {
    owner.gui.unblockBuddy(clickedUser);
  }
  
  
}
