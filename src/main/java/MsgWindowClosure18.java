import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class MsgWindowClosure18 extends WindowAdapter {
  final MsgWindow msgWindow;

  MsgWindowClosure18(MsgWindow window) {
    msgWindow = window;
  }
    
  public void windowActivated(WindowEvent e) {
    msgWindow.giveTextFieldFocus();
    if (msgWindow.blinkT.isAlive()) msgWindow.blinkT.interrupt();
    msgWindow.selfPtr.setStatusIcon();
  }
}
