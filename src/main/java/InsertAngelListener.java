/*
 * When clicked, appends "O:-)" to whatever is already in the owning message window's text field,
 * then hides the smiley picker window.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class InsertAngelListener implements ActionListener {
  final MsgWindow.SmileyWindow smileyWindow;

  InsertAngelListener(MsgWindow.SmileyWindow window) {
    smileyWindow = window;
  }
    
  public void actionPerformed(ActionEvent ae) {
    smileyWindow.msgWindow.selfPtr.textField.setText(smileyWindow.msgWindow.selfPtr.textField.getText() + "O:-)");
    smileyWindow.smilePtr.hide();
  }
}
