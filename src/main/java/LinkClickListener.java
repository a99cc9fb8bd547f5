/*
 * On a click in the message pane, picks out the whitespace-delimited word under the pointer and
 * hands it to the core to open in a browser.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.text.BadLocationException;

final class LinkClickListener extends MouseAdapter {
	final MsgWindow msgWindow;

	LinkClickListener(MsgWindow window) {
		msgWindow = window;
	}

	public void mouseClicked(MouseEvent e) {
		int p = msgWindow.textPane.viewToModel(e.getPoint());

		String first = null;
		try {
			first = msgWindow.textPane.getText(p, 1);
			// A click on a space or newline, or outside the text, opens nothing.
			if (first.equals(" ") || first.equals("\n")) { return; }
		} catch (BadLocationException be) { return; }

		// grow the clicked word to the left and right up to whitespace
		for (int i = p - 1; true; i--) {
			try {
				// Growth stops at a space, a newline, or either end of the document, where getText
				// throws; tabs count as part of the word.
				String before = msgWindow.textPane.getText(i, 1);
				if (before.equals(" ") || before.equals("\n")) break;
				first = before + first;
			} catch (BadLocationException be) { break; }
		}

		for (int i = p + 1; true; i++) {
			try {
				String after = msgWindow.textPane.getText(i, 1);
				if (after.equals(" ") || after.equals("\n")) break;
				first = first + after;
			} catch (BadLocationException be) { break; }
		}

		System.out.println("CLICKED ON: " + first);

		// For the text "go to abc.def now" clicked on the b, the string sent here is "abc.def".
		msgWindow.c.openBrowserURL(first);
	}
}
