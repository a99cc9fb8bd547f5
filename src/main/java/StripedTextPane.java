/*
 * Text pane that, when the alternate-colours option is on, fills each visible line band of the
 * clip area with one of two colours before its normal painting.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JTextPane;

final class StripedTextPane extends JTextPane {
	final MsgWindow msgWindow;

	private final Color color1;
	private final Color color2;

	StripedTextPane(MsgWindow window, Color firstColor, Color secondColor) {
		super();

    msgWindow = window;

		color1 = firstColor;
		color2 = secondColor;
	}

	public void paintComponent(Graphics g) {
		if (msgWindow.c.OPTION_usealtcolors) {
			System.out.println(">> REPAINT <<");
			
			Rectangle drawHere = g.getClipBounds();
			int lineHeight = g.getFontMetrics().getHeight();
			int startOffset = getInsets().top;
			// Snaps the top of the clip down to a line boundary: with line height 16, clip y 40
			// and top inset 2, the start line is 2 and start is 34.
			int start = ((drawHere.y / lineHeight) * lineHeight) + startOffset;
			int startLineNumber = drawHere.y / lineHeight;

			// The extra line covers a band that is cut off by the bottom edge of the clip.
			int endLineNumber = startLineNumber + (drawHere.height / lineHeight) + 1;

			// paint a background stripe per visible line, alternating the two colours
			for (int i = startLineNumber; i <= endLineNumber; i++) {
				// The colour follows the absolute line number, so stripes painted in separate
				// partial repaints still line up.
				g.setColor((i % 2) == 0 ? color1 : color2);

				int pos1 = msgWindow.textPane.viewToModel(new Point(drawHere.x, start));
				System.out.println("POS1: " + pos1);
				int pos2 = msgWindow.textPane.viewToModel(new Point(drawHere.x + drawHere.width, start));
				System.out.println("POS2: " + pos2);
				String getLine = msgWindow.textPane.getText().substring(pos1, pos2);
				System.out.println("LINE: " + getLine);

				g.fillRect(drawHere.x, start, drawHere.width, lineHeight);
				start += lineHeight;
			}
		}

		// The pane's normal painting runs after the stripes whether the option is on or off.
		super.paintComponent(g);
	}
}
