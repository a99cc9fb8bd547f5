/*
 * Popup menu action that requests info on the user captured at construction by writing a
 * toc_get_info frame with the prepared user name, then appends the GUI's window to infoParents.
 */
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

final class GetInfoAction extends AbstractAction {
  final BuddyTreeMouseListener owner;

  private final String clickedUser;
  
  GetInfoAction(BuddyTreeMouseListener o, String text, String user) {
    super(text);
    
    owner = o;
    
    clickedUser = user;
  }

  public void actionPerformed(ActionEvent ae) {
    try {
      owner.gui.c.writeFLAP(2,"toc_get_info " + 
        owner.gui.c.prepareUser(clickedUser));
    } catch (IOException e) {
      if (owner.gui.c.OPTION_debug)
        owner.gui.c.logDebug("EXCEPTION WRITING FLAP in requesting buddy info: " + e.toString());
    }
    // Runs even when the write fails, so each click adds one entry to the list.
    owner.gui.c.infoParents.add(owner.gui.c.infoParents.size(),owner.gui.thisPtr);
  }
  
  
}
