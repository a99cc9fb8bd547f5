import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.text.BadLocationException;

/**
 * Listener for mouse clicks on the text pane of a chat window.
 * Collects the word under the click (everything up to the nearest
 * space or newline on each side) and hands it to openBrowserURL()
 * on the Core class.
 */
final class ChatLinkClickListener extends MouseAdapter {

    /** reference to the ChatWindow*/
    final ChatWindow chatWindow;

    /**
     * Constructs a new ChatLinkClickListener w/ a ref
     * to the invoking chat window. This is used
     * to get the text of the chat window.
     *
     * @param chatWin The ChatWindow whose text pane is clicked.
     */
    ChatLinkClickListener(ChatWindow chatWin) {
	this.chatWindow = chatWin;
    }

    /**
     * Handles a mouse click in the text pane. Finds the character
     * that was clicked on, then prepends the characters before it and
     * appends the characters after it until a space, newline or the
     * end of the document is hit, and gives the resulting word
     * to openBrowserURL() in Core.
     */
    public void mouseClicked(MouseEvent e) {
	// viewToModel maps the click point to the document offset of the nearest character.
	int offset1 = chatWindow.textPane.viewToModel(e.getPoint());
	int pos = offset1;
	String s = null;
	try {
	    s = chatWindow.textPane.getText(pos,1); // only get the actual one offset
	    // Clicking a space or newline opens nothing; an offset outside the document throws and
	    // also returns.
	    if (s.equals(" ") || s.equals("\n")) { return; } // don't grab a space or newline
	} catch (BadLocationException ex2) {
	    return;
	}
	try {
	    // now grab the stuff before the current point, the stuff we just
	    // prepend to String s
	    pos = offset1 - 1;
	    String tmp;
	    // Walks left one character at a time; stepping below offset 0 throws BadLocationException,
	    // which ends the scan at the document start.
	    while(true) {
		tmp = chatWindow.textPane.getText(pos,1);
		if (tmp.equals(" ") || tmp.equals("\n")) { break; }
		s = tmp + s;
		--pos;
	    }
	} catch (BadLocationException ex) { }
	pos = offset1+1;
	String tmp2 = null;
	try {
	    // now grab the stuff after the current point, the stuff we just
	    // append to String s
	    while(true) {
		tmp2 = chatWindow.textPane.getText(pos,1);
		if (tmp2.equals(" ") || tmp2.equals("\n")) {   break;   }
		s = s + tmp2;
		++pos;
	    }
	} catch (BadLocationException ex) { }

	System.out.println("CLICKED ON: " + s);

	// here we actually do the dirty deed of opening the URL
	chatWindow.c.openBrowserURL(s);
    }
}
