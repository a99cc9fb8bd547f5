import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MsgWindowClosure10 implements ActionListener {
  final MsgWindow.SmileyWindow smileyWindow;

  MsgWindowClosure10(MsgWindow.SmileyWindow window) {
    smileyWindow = window;
  }
    
  public void actionPerformed(ActionEvent ae) {
    smileyWindow.msgWindow.selfPtr.textField.setText(smileyWindow.msgWindow.selfPtr.textField.getText() + ">:o");
    smileyWindow.smilePtr.hide();
  }
}
