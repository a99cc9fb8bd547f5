import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.tree.TreePath;

final class GUIClosure53 extends AbstractAction {
  final GUI$52 owner;

  private final int selRow;
  private final TreePath selPath;
  
  GUIClosure53(GUI$52 o, String text, int row, TreePath path) {
    super(text);
    
    owner = o;
    
    selRow = row;
    selPath = path;
  }

  public void actionPerformed(ActionEvent ae) {
    owner.gui.myDoubleClick(selRow, selPath);
  }
  
  
}
