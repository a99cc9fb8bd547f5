import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class GUIClosure56 extends AbstractAction {
  final GUI$52 owner;

  private final String clickedUser;
  
  GUIClosure56(GUI$52 o, String text, String user) {
    super(text);
    
    owner = o;
    
    clickedUser = user;
  }

  public void actionPerformed(ActionEvent ae) {
    owner.gui.unblockBuddy(clickedUser);
  }
  
  
}
