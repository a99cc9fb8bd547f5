/*
 * Popup menu action that, when chosen, asks the buddy tree listener's GUI to block the user name
 * captured when the menu was built.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class BlockAction extends AbstractAction {
  final BuddyTreeMouseListener owner;

  private final String clickedUser;
  
  BlockAction(BuddyTreeMouseListener o, String text, String user) {
    super(text);
    
    owner = o;
    
    clickedUser = user;
  }

  public void actionPerformed(ActionEvent ae) {
    owner.gui.blockBuddy(clickedUser);
  }
  
  
}
