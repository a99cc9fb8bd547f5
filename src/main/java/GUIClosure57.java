import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class GUIClosure57 extends AbstractAction {
  final GUI$52 owner;

  private final String clickedUser;
  
  GUIClosure57(GUI$52 o, String text, String user) {
    super(text);
    
    owner = o;
    
    clickedUser = user;
  }

  public void actionPerformed(ActionEvent ae) {
    owner.gui.removeGUIBuddy(clickedUser);
  }
  
  
}
