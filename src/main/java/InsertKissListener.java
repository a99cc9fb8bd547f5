/*
 * When clicked, appends ":-*" to whatever is already in the owning message window's text field,
 * then hides the smiley picker window.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class InsertKissListener implements ActionListener {
  final MsgWindow.SmileyWindow smileyWindow;

  InsertKissListener(MsgWindow.SmileyWindow window) {
    smileyWindow = window;
  }
    
  public void actionPerformed(ActionEvent ae) {
    smileyWindow.msgWindow.selfPtr.textField.setText(smileyWindow.msgWindow.selfPtr.textField.getText() + ":-*");
    smileyWindow.smilePtr.hide();
  }
}
