/*
 * Menu action that brings its message window to the front, first restoring it from the iconified
 * state so that it becomes visible.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

final class ShowWindowAction extends AbstractAction {
  final MsgWindow msgWindow;

	ShowWindowAction(MsgWindow window, String text) {
		super(text);
    msgWindow = window;
	}

	public void actionPerformed(ActionEvent e) {
		if (msgWindow.selfPtr.getState() == JFrame.ICONIFIED)
			msgWindow.selfPtr.setState(JFrame.NORMAL);
    msgWindow.selfPtr.toFront();
	}
}
