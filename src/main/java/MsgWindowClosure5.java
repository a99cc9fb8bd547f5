import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MsgWindowClosure5 implements ActionListener {
  final MsgWindow.SmileyWindow smileyWindow;

  MsgWindowClosure5(MsgWindow.SmileyWindow window) {
    smileyWindow = window;
  }
    
  public void actionPerformed(ActionEvent ae) {
    smileyWindow.msgWindow.selfPtr.textField.setText(smileyWindow.msgWindow.selfPtr.textField.getText() + ":-/");
    smileyWindow.smilePtr.hide();
  }
}
