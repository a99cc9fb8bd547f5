/*
 * When clicked, appends ":-P" to whatever is already in the owning message window's text field,
 * then hides the smiley picker window.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class InsertTongueListener implements ActionListener {
  final MsgWindow.SmileyWindow smileyWindow;

  InsertTongueListener(MsgWindow.SmileyWindow window) {
    smileyWindow = window;
  }
    
  public void actionPerformed(ActionEvent ae) {
    smileyWindow.msgWindow.selfPtr.textField.setText(smileyWindow.msgWindow.selfPtr.textField.getText() + ":-P");
    smileyWindow.smilePtr.hide();
  }
}
