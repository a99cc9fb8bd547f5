import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MsgWindowClosure16 implements ActionListener {
  final MsgWindow.SmileyWindow smileyWindow;

  MsgWindowClosure16(MsgWindow.SmileyWindow window) {
    smileyWindow = window;
  }
    
  public void actionPerformed(ActionEvent ae) {
    smileyWindow.msgWindow.selfPtr.textField.setText(smileyWindow.msgWindow.selfPtr.textField.getText() + "8-)");
    smileyWindow.smilePtr.hide();
  }
}
