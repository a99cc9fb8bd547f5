/*
 * When the message window is activated, focuses its text field, interrupts a running blink thread
 * so that it cleans up, and resets the status icon.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowActivationListener extends WindowAdapter {
  final MsgWindow msgWindow;

  WindowActivationListener(MsgWindow window) {
    msgWindow = window;
  }
    
  public void windowActivated(WindowEvent e) {
    msgWindow.giveTextFieldFocus();
    if (msgWindow.blinkT.isAlive()) msgWindow.blinkT.interrupt();
    msgWindow.selfPtr.setStatusIcon();
  }
}
