/*
 * When clicked, appends ":-X" to whatever is already in the owning message window's text field,
 * then hides the smiley picker window.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class InsertCrossedLipsListener implements ActionListener {
  final MsgWindow.SmileyWindow smileyWindow;

  InsertCrossedLipsListener(MsgWindow.SmileyWindow window) {
    smileyWindow = window;
  }
    
  public void actionPerformed(ActionEvent ae) {
    smileyWindow.msgWindow.selfPtr.textField.setText(smileyWindow.msgWindow.selfPtr.textField.getText() + ":-X");
    smileyWindow.smilePtr.hide();
  }
}
