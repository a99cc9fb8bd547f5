/*
 * Runs one chat room in a window: a split layout shows the member list on the left and the
 * transcript with its input field on the right. Typed text is checked, optionally filtered by the
 * chosen mode, encoded and sent through the core object as a "toc_chat_send" command tagged with
 * this chat's ID. Incoming lines and join/leave notices go through appendToPane, which hands the
 * work to the Swing event thread; there it decodes, logs, plays a sound, swaps emoticon text for
 * icons and may blink the window. Membership changes arrive through usersChange, which keeps the
 * list and the count label in step. Closing asks for confirmation, sends "toc_chat_leave" and
 * removes the window from the core's chat list.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import sun.audio.AudioPlayer;
import sun.audio.AudioStream;

/*
 * Chat windows
 */


public class ChatWindow extends MsgWindow {

	/**
	 * Chat room identifier included in every leave, send and invite command this window writes.
	 */
	String ID;
	/**
	 * Appended to the log file name so each room gets its own log.
	 */
	private String group;

	// array of sns
	private ArrayList usersList;
	/**
	 * Shows a snapshot of usersList; it changes only when usersChange calls setListData.
	 */
	private JList userList;

	/**
	 * Lets anonymous listeners reach this window, since "this" inside them is the listener.
	 */
	private ChatWindow thisPtr;

	/**
	 * Member count, kept in step with usersList by usersChange.
	 */
	private JLabel usersLabel;

	private JButton invite;

	/**
	 * The invite dialog and its two fields are rebuilt on every showInviteBox call, and its
	 * listeners read whichever instances are current.
	 */
	private JDialog addB;
	private JTextField bud;
	private JTextField msg;

	public ChatWindow(Core core, String username, boolean byUser, GUI gui,
			String ID, String group) {
		super(core, username, byUser, gui, true);

		this.ID = ID;
		this.group = group;

		// chat log name special
		int l = logName.indexOf(".txt");
		// Inserts the group before the extension; for example "log.txt" with group "room1" becomes
		// "log-room1.txt". logName must contain ".txt", or indexOf gives -1 and substring throws.
		logName = logName.substring(0, l) + "-" + group + ".txt";

		usersList = new ArrayList();

		thisPtr = this;

		// With the default close disabled, the window closes only through the confirmation in
		// windowClosing; answering No leaves it open.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowListener() {
			public void windowActivated(WindowEvent evt) {
			}

			public void windowClosed(WindowEvent evt) {
			}

			public void windowClosing(WindowEvent evt) {
				int res = JOptionPane.showConfirmDialog(thisPtr,
						"Leave this chat?", "Close chat?",
						JOptionPane.YES_NO_OPTION);
				if (res == JOptionPane.YES_OPTION) {
					// leave chat/close window
					try {
						// The leave command is sent first, but the window is removed and disposed
						// even if this write fails.
						c.writeFLAP(2, "toc_chat_leave " + thisPtr.ID);
					} catch (IOException e) {
						System.out.println("EXCEPTION");
						// debug
						if (c.OPTION_debug)
							c.logDebug("EXCEPTION WRITING FLAP in leaving the chat: " + e.toString());
					}
					// Removing from the core's chat list before disposing stops the core from
					// finding this window again.
					c.chatList.remove(thisPtr);
					thisPtr.dispose();

				}
			}

			public void windowDeactivated(WindowEvent evt) {
			}

			public void windowDeiconified(WindowEvent evt) {
			}

			public void windowIconified(WindowEvent evt) {
			}

			public void windowOpened(WindowEvent evt) {
			}
		});

		// Must be filled before constructWindow, which copies these entries into the mode combo
		// box once.
		modes = new ArrayList();
		modes.add("none");
		modes.add("no big deal mode");

		// window stuff
		constructWindow(byUser);
		setStatusIcon();

		// make the text field focused
		giveTextFieldFocus();
	} // end ChatWindow

	private void constructWindow(boolean byUser) {
		// set up layout
		JComponent m = (JComponent) getContentPane();
		m.setLayout(new BorderLayout());

		textPane = new JTextPane();
		textPane.setEditable(false);
		textPane.setPreferredSize(new Dimension(300, 200));

		// put the text area in a scroll pane
		textArea = new JScrollPane(textPane);
		textArea.setBorder(BorderFactory.createTitledBorder(""));

		textPane.addMouseListener(new ChatLinkClickListener(this));

		textField = new JTextField();
		textField.setBorder(BorderFactory.createTitledBorder(""));

		// panel for the text field and buttons
		JPanel textFieldPanel = new JPanel();
		textFieldPanel.setLayout(new BorderLayout());
		textFieldPanel.add(textField, BorderLayout.CENTER);

		JPanel middleArea = new JPanel();
		middleArea.setLayout(new BorderLayout());

		// make it look cleaner via using struts
		middleArea.add(Box.createVerticalStrut(2), BorderLayout.NORTH);
		middleArea.add(Box.createVerticalStrut(2), BorderLayout.SOUTH);

		JPanel buttonsArea = new JPanel();
		buttonsArea.setLayout(new BorderLayout());
		buttonsArea.setBorder(BorderFactory.createTitledBorder(""));

		// button for smileys
		JButton insertSmiley = new JButton(smileIconSmall);
		insertSmiley.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The smiley picker is created once, then reused. It sits 3 pixels in from this
				// window's lower-left corner: y = top + window height - picker height - 3.
				if (s == null) {
					s = new SmileyWindow(thisPtr, selfPtr);
					s.pack();
				}

				s.setVisible(true);
				s.setLocation(selfPtr.getLocation().x + 3, selfPtr
						.getLocation().y
						+ selfPtr.getHeight() - s.getHeight() - 3);
			}
		});

		// make the buttons smaller to appear nicer
		insertSmiley.setMargin(new Insets(1, 1, 1, 1));
		insertSmiley.setToolTipText("Insert a smiley.");

		// button for clearing the text pane
		JButton clear = new JButton(clearIconSmall);
		clear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// check with the user or not
				int response = JOptionPane.showConfirmDialog(selfPtr,
						"Clear window history?", "Are you sure?",
						JOptionPane.YES_NO_OPTION);
				if (response == JOptionPane.YES_OPTION) {
					// Clearing is deferred to the event queue. Focus goes back to the input field
					// whether or not the user confirmed.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							clearPane();
						}
					});
				}
				giveTextFieldFocus();
			}
		});

		// make the buttons smaller to appear nicer
		clear.setMargin(new Insets(1, 1, 1, 1));
		clear.setToolTipText("Clear this window's message history.");

		JPanel smileArea = new JPanel();
		smileArea.setLayout(new BoxLayout(smileArea, BoxLayout.X_AXIS));
		smileArea.add(insertSmiley);
		smileArea.add(Box.createHorizontalStrut(4));
		smileArea.add(clear);
		buttonsArea.add(smileArea, BorderLayout.WEST);

		JPanel modeArea = new JPanel();
		modeArea.setLayout(new BoxLayout(modeArea, BoxLayout.X_AXIS));

		JLabel label = new JLabel("Modicize:");
		modeArea.add(label);

		modesBox = new JComboBox(modes.toArray());
		modesBox.setPreferredSize(new Dimension(100, 12));
		modesBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// currentMode is read at send time, so a new choice applies to the next message.
				currentMode = (String) modesBox.getSelectedItem();
			}
		});
		modeArea.add(Box.createHorizontalStrut(2));
		modeArea.add(modesBox);

		buttonsArea.add(modeArea, BorderLayout.EAST);

		// add the buttons stuff
		middleArea.add(buttonsArea, BorderLayout.CENTER);
		textFieldPanel.add(middleArea, BorderLayout.NORTH);

		// actions
		// for text field
		textField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {

				System.out.println("msg len: " + textField.getText().length());

				// null action if there's no text
				if (textField.getText().equals("")) return;

				// if the message is too long, cry to user
				if (textField.getText().length() > 2500) {
					JOptionPane.showMessageDialog(selfPtr,
									"Can't send - message too long!", "Error",
									JOptionPane.ERROR_MESSAGE);
				} else {
					// actually write the message
					try {
						// filter via the mood
						String toSend = textField.getText();
						// The mode filter runs only while not away, and only when that mode is
						// selected.
						if (!c.away && currentMode.equals("no big deal mode"))
							toSend = filterViaNBDMode(toSend);

						// The field is cleared only after a successful write, so on an IOException
						// the text stays for another try.
						c.writeFLAP(2, "toc_chat_send " + ID + " " + c.encodeMsg(toSend));
						System.out.println("sent: toc_chat_send " + ID + " " + c.encodeMsg(toSend));
						textField.setText("");
					} catch (IOException e) {
						System.out.println("EXCEPTION");
						JOptionPane.showMessageDialog(selfPtr,
										"Can't send - " + e.getMessage(), "Error",
										JOptionPane.ERROR_MESSAGE);
						// debug
						if (c.OPTION_debug)
							c.logDebug("EXCEPTION WRITING FLAP in sending chat IM: " + e.toString());
					}
				}
			}
		});

		// add a key listener for smiley shortcuts
		textField.addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent evt) {}
            public void keyPressed(KeyEvent evt) {
            	// Ctrl+1 to Ctrl+6 add emoticon text to the end of the field, wherever the caret
            	// is. Other keys and unmodified digits are left alone.
            	int key = evt.getKeyCode();

            	// ctrl+1 thru ctrl+6 for smileys
            	if (evt.isControlDown()) {
					 switch (key) {
						case KeyEvent.VK_1:
							textField.setText(textField.getText() + ":)");
							break;
						case KeyEvent.VK_2:
							textField.setText(textField.getText() + ":(");
							break;
						case KeyEvent.VK_3:
							textField.setText(textField.getText() + ";-)");
							break;
						case KeyEvent.VK_4:
							textField.setText(textField.getText() + ":-P");
							break;
						case KeyEvent.VK_5:
							textField.setText(textField.getText() + ":-*");
							break;
						case KeyEvent.VK_6:
							textField.setText(textField.getText() + ":-D");
							break;
					 }
	            }
            }
            public void keyReleased(KeyEvent evt) {}
		});

		// user list panel

		// user list
		userList = new JList();
		JScrollPane listPane = new JScrollPane(userList);
		// user list size
		listPane.setPreferredSize(new Dimension(150, 50));

		JPanel listArea = new JPanel();
		listArea.setLayout(new BorderLayout());

		listPane.setBorder(BorderFactory.createTitledBorder(""));
		listArea.add(listPane, BorderLayout.CENTER);

		// panel for the user count and invite button
		JPanel bottom = new JPanel();
		bottom.setLayout(new BorderLayout());
		bottom.setBorder(BorderFactory.createTitledBorder(""));

		usersLabel = new JLabel("0 users");

		// button for inviting buddies to the chat
		invite = new JButton("Invite");
		invite.setMargin(new Insets(0, 5, 0, 5));
		invite.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				showInviteBox();
			}
		});

		JPanel usersLabelPanel = new JPanel();
		usersLabelPanel.add(usersLabel);

		bottom.add(usersLabelPanel, BorderLayout.NORTH);
		bottom.add(invite, BorderLayout.SOUTH);

		JPanel bottomArea = new JPanel();
		bottomArea.setLayout(new BorderLayout());
		bottomArea.add(Box.createVerticalStrut(2), BorderLayout.NORTH);
		bottomArea.add(bottom, BorderLayout.CENTER);

		listArea.add(bottomArea, BorderLayout.SOUTH);

		// orgaize panes
		JPanel msg = new JPanel();
		msg.setLayout(new BorderLayout());
		msg.add(textFieldPanel, BorderLayout.SOUTH);
		msg.add(textArea, BorderLayout.CENTER);

		JSplitPane split = new JSplitPane();
		split.setLeftComponent(listArea);
		split.setRightComponent(msg);
		// The divider starts 100 pixels from the left, narrower than the list pane's preferred
		// width of 150.
		split.setDividerLocation(100);
		split.setDividerSize(4);

		m.add(split, BorderLayout.CENTER);

		// Packing before centering lets setLocationRelativeTo use the final size.
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
		toFront();
	} // end constructWindow

	/**
	 * Builds users/<prepared name>/chat_logs/<logName> and creates each level with mkdir, one at a
	 * time, so parents exist before children. The text is appended exactly as given, with no
	 * newline added. Any IOException is printed and dropped, so a logging failure never stops the
	 * message from being shown.
	 */
	private void logMessage(String msg) {
		System.out.println("message to log: " + msg);
		try {
			String path = "users" + File.separator + c.prepareUser(c.myUsername) +
					File.separator + "chat_logs" + File.separator + logName;

			// make dirs if needed
			File dirF = new File("users");
			if (!dirF.exists() || !dirF.isDirectory())
				dirF.mkdir();

			dirF = new File("users" + File.separator + c.prepareUser(c.myUsername));
			if (!dirF.exists() || !dirF.isDirectory())
				dirF.mkdir();

			dirF = new File("users" + File.separator + c.prepareUser(c.myUsername)
					+ File.separator + "chat_logs");
			if (!dirF.exists() || !dirF.isDirectory())
				dirF.mkdir();

			// create the file
			File f = new File(path);
			if (!f.exists())
				f.createNewFile();

			// write to that shiz
			FileOutputStream log = new FileOutputStream(path, true); // true = append
			OutputStreamWriter osw = new OutputStreamWriter(log);
			BufferedWriter out = new BufferedWriter(osw);

			try {
				out.write(msg);
			} finally {
				// Closing the BufferedWriter in finally flushes the text even if write throws.
				out.close();
			}
			osw.close();
			log.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// appends to the textfield in a thread-friendly way
	public void appendToPane(final String message, final String user,
			final boolean outgoing) {
		// Safe to call from any thread: the document edits run on the event thread, and
		// invokeLater keeps the calls in their original order.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				appendToPaneReal(message, user, outgoing);
			}
		});
	}

	// appends to the textfield, automatic timestamp
	// if user is not null then the appended text is from "user"
	// if not, it's not from anyone (ie: status change)
	private synchronized void appendToPaneReal(String message, String user,
			boolean outgoing) {

		// Decoding comes first, so the log and the pane both get the decoded text.
		message = c.decodeMsg(message);

		// see if we need to append "user: " to the pane
		String toAdd;
		if (user == null) toAdd = "";
		else toAdd = user + ": ";

		Date time = new Date();
		String timeString;
		// new timestamp stuff
		if (c.OPTION_dated_timestamps) {
			// Chooses the dated or the plain time format; either way the stamp looks like "[...] "
			// with a trailing space.
			timeString = "[" + c.dfD.format(time) + "] ";
		} else {
			timeString = "[" + c.df.format(time) + "] ";
		}
		String newline = "\n";

		if (c.OPTION_logging) {
			// log each message event
			String toLog = "";
			// append a newline to the log file
			if (logged) {
				toLog = toLog + (System.getProperty("line.separator"));
			}
			if (c.OPTION_timestamps) toLog += (timeString);
			toLog += (toAdd);
			toLog += (message);
			logMessage(toLog);
			logged = true;
		}

		// sound!
		if (user != null && outgoing
				&& c.OPTION_sounds_send) {
			try {
				AudioStream asOut = new AudioStream(new FileInputStream("sounds/sound1.au"));
				AudioPlayer.player.start(asOut);
			} catch (IOException e) {}
		} else if (user != null && !outgoing
				&& c.OPTION_sounds_receive) {
			try {
				AudioStream asIn = new AudioStream(new FileInputStream("sounds/sound2.au"));
				AudioPlayer.player.start(asIn);
			} catch (IOException e) {}
		}

		// Collapsing the selection means setCharacterAttributes changes only the input attributes,
		// which insertIcon uses, and never restyles text the user had selected.
		textPane.setSelectionStart(0);
		textPane.setSelectionEnd(0);

		StyledDocument sd = textPane.getStyledDocument();
	    MutableAttributeSet attr = new SimpleAttributeSet();
	    // Dark green at the configured size, used for the separating newline and the timestamp.
	    StyleConstants.setForeground(attr, new Color(28, 62, 31));
	    StyleConstants.setFontSize(attr, c.OPTION_size);
	    textPane.setCharacterAttributes(attr, true);

	    try {
	    	// prevent a newline from being appended if it's the first line
	    	if (!textPane.getText().equals(""))
	    		sd.insertString(sd.getLength(), newline, attr);
	    	// append timestamp if we're doing that
	    	if (c.OPTION_timestamps)
	    		sd.insertString(sd.getLength(), timeString, attr);
	    } catch (BadLocationException e) {}

		// make username bold
	    if (outgoing) {
	    	// The flip option swaps the outgoing and incoming name colors.
	    	if (c.OPTION_flip_colors)
	    		StyleConstants.setForeground(attr, incomingColor);
	    	else
	    		StyleConstants.setForeground(attr, outgoingColor);
	    } else {
	    	if (c.OPTION_flip_colors)
	    		StyleConstants.setForeground(attr, outgoingColor);
	    	else
	    		StyleConstants.setForeground(attr, incomingColor);
	    }

		// Only the name prefix is bold; for notices toAdd is empty, so this inserts nothing.
		StyleConstants.setBold(attr, true);
		textPane.setCharacterAttributes(attr, true);
		try {
			sd.insertString(sd.getLength(), toAdd, attr);
		} catch (BadLocationException e) {}

		// ok, don't make the other stuff bold
		StyleConstants.setForeground(attr, java.awt.Color.black);
		// Bold is turned off only for user messages, so notices such as "x joined the chat."
		// render in bold black.
		if (user != null) StyleConstants.setBold(attr, false);
		textPane.setCharacterAttributes(attr, true);

		// process the message for icons
		Icon icon = null;
		// Each pass finds the earliest emoticon left in message; i is its index, icon its image
		// and inc its length. Example: "hi :) O:-)" takes ":)" at 3, inserts "hi " and an icon,
		// and leaves " O:-)". The next pass sees "O:-)" at 1 before ":-)" at 2, so it picks the
		// angel with inc 4.
		int i=0, j=0, inc=0;
		String part = message;

		try {
			while(true) {
				i = message.indexOf(":)"); icon = smileIcon; inc = 2;
				j = message.indexOf(":-)");
				// A candidate replaces the current best only if it occurs and starts strictly
				// earlier, or if nothing has been found yet.
				if ((j != -1 && j < i) || i == -1) { i = j; icon = smileIcon; inc = 3; }

				j = message.indexOf(":-(");
				if ((j != -1 && j < i) || i == -1) { i = j; icon = sadIcon; inc = 3; }
				j = message.indexOf(":(");
				if ((j != -1 && j < i) || i == -1) { i = j; icon = sadIcon; inc = 2; }

				j = message.indexOf(";)");
				if ((j != -1 && j < i) || i == -1) { i = j; icon = winkIcon; inc = 2; }
				j = message.indexOf(";-)");
				if ((j != -1 && j < i) || i == -1) { i = j; icon = winkIcon; inc = 3; }

				j = message.indexOf(":-P");
				if ((j != -1 && j < i) || i == -1) { i = j; icon = tongueIcon; inc = 3; }
				j = message.indexOf(":P");
				if ((j != -1 && j < i) || i == -1) { i = j; icon = tongueIcon; inc = 2; }

				j = message.indexOf("=-O");
				if ((j != -1 && j < i) || i == -1) { i = j; icon = screamIcon; inc = 3; }
				j = message.indexOf("=O");
				if ((j != -1 && j < i) || i == -1) { i = j; icon = screamIcon; inc = 2; }

				j = message.indexOf(":-*");
				if ((j != -1 && j < i) || i == -1) { i = j; icon = kissIcon; inc = 3; }
				j = message.indexOf(":*");
				if ((j != -1 && j < i) || i == -1) { i = j; icon = kissIcon; inc = 2; }

				j = message.indexOf(">:o");
				if ((j != -1 && j < i) || i == -1) { i = j; icon = yellIcon; inc = 3; }

				j = message.indexOf("8-)");
				if ((j != -1 && j < i) || i == -1) { i = j; icon = coolIcon; inc = 3; }
				j = message.indexOf("8)");
				if ((j != -1 && j < i) || i == -1) { i = j; icon = coolIcon; inc = 2; }

				j = message.indexOf(":-$");
				if ((j != -1 && j < i) || i == -1) { i = j; icon = moneymouthIcon; inc = 3; }
				j = message.indexOf(":$");
				if ((j != -1 && j < i) || i == -1) { i = j; icon = moneymouthIcon; inc = 2; }

				j = message.indexOf(":-!");
				if ((j != -1 && j < i) || i == -1) { i = j; icon = burpIcon; inc = 3; }
				j = message.indexOf(":!");
				if ((j != -1 && j < i) || i == -1) { i = j; icon = burpIcon; inc = 2; }

				j = message.indexOf(":-[");
				if ((j != -1 && j < i) || i == -1) { i = j; icon = embarrassedIcon; inc = 3; }
				j = message.indexOf(":[");
				if ((j != -1 && j < i) || i == -1) { i = j; icon = embarrassedIcon; inc = 2; }

				j = message.indexOf(":'(");
				if ((j != -1 && j < i) || i == -1) { i = j; icon = cryIcon; inc = 3; }

				j = message.indexOf(":-/");
				if ((j != -1 && j < i) || i == -1) { i = j; icon = thinkIcon; inc = 3; }

				j = message.indexOf(":-X");
				if ((j != -1 && j < i) || i == -1) { i = j; icon = crossedlipsIcon; inc = 3; }
				j = message.indexOf(":X");
				if ((j != -1 && j < i) || i == -1) { i = j; icon = crossedlipsIcon; inc = 2; }

				j = message.indexOf(":-D");
				if ((j != -1 && j < i) || i == -1) { i = j; icon = bigsmileIcon; inc = 3; }
				j = message.indexOf(":D");
				if ((j != -1 && j < i) || i == -1) { i = j; icon = bigsmileIcon; inc = 2; }

				j = message.indexOf("O:-)");
				if ((j != -1 && j < i) || i == -1) { i = j; icon = angelIcon; inc = 4; }
				j = message.indexOf("O:)");
				if ((j != -1 && j < i) || i == -1) { i = j; icon = angelIcon; inc = 3; }

				System.out.println("I IS: " + i);
				if (i == -1) {
					// No emoticons remain, so the rest is inserted and the caret moved to the end,
					// which scrolls the pane down.
					insertStringToPane(sd, part, attr, user);
					textPane.setCaretPosition(sd.getLength());
					break;
				} else {
					// part becomes the text before the emoticon.
					part = part.substring(0, i);
					insertStringToPane(sd, part, attr, user);
					textPane.setCaretPosition(sd.getLength());
					// set it to writable so it can insert the icon
					textPane.setEditable(true);
					// Each insertion gets its own ImageIcon built from the shared image. icon must
					// be an ImageIcon or the cast throws.
					Icon newIcon = new ImageIcon(((ImageIcon)icon).getImage());
					textPane.insertIcon(newIcon);
					textPane.setEditable(false);
					// Skips past the emoticon by its length, and the loop searches the remainder
					// again.
					message = message.substring(i + inc);
					part = message;
				}
			} // end while
		} catch (BadLocationException e) {}

		// A hidden window is shown on its first message. With the hide option it is shown
		// iconified and sent behind other windows.
		if (!this.isVisible()) {
			// if we're hiding new windows, iconify it
			if (c.OPTION_hide_new_windows) {
				this.setState(Frame.ICONIFIED);
			}
			setVisible(true);
			if (c.OPTION_hide_new_windows) {
				// hide it behind everything if it's set to
				this.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_LOST_FOCUS));
				toBack();
			} else {
				toFront();
			}
		}

		// Blinking happens only for incoming user messages while the window is inactive. A running
		// blink thread is interrupted and a new one made, because a Thread can be started only
		// once.
		if (!this.isActive() && user != null && !outgoing) {
			// blink the window
			if (blinkT.isAlive())
				blinkT.interrupt();
			newBlinkT();
			blinkT.start();
		}

	}

	// maintains the array list of sns in the chat and writes them to users
	public void usersChange(String inside, String users) {
		boolean add;
		if (inside.equals("T"))
			add = true;
		else
			add = false;

		int i = 0;
		while (i != -1) {

			i = users.indexOf(":");
			String user;
			if (i != -1) {
				user = users.substring(0, users.indexOf(':'));
				users = g.removeFirstColon(users);
			} else user = users;

			if (add) {
				// Joins append to the end without a duplicate check. A leave removes only the
				// first equal entry, and an unknown name changes nothing. Each join or leave also
				// posts a notice.
				usersList.add(usersList.size(), user);
				appendToPane(user + " joined the chat.", null, false);
			} else {
				usersList.remove(user);
				appendToPane(user + " left the chat.", null, false);
			}
		}
		// The list and label refresh once, after all names are processed. A count of 1 reads "1
		// user"; 0 or more than 1 reads "N users".
		userList.setListData(usersList.toArray());

		int num = usersList.size();
		if (num == 1) {
			usersLabel.setText("1 user");
		} else {
			usersLabel.setText(num + " users");
		}
	}

	/**
	 * Chat windows always use the online icon, both for the frame and for showItem.
	 */
	public void setStatusIcon() {
		setIconImage(buddyOnlineIcon);
		showItem.setIcon(buddyOnlineIconS);
	}

	// shows a dialog inviting a buddy
	private void showInviteBox() {

		// the dialog
		addB = new JDialog();
		addB.setTitle("Invite user");
		JComponent co = (JComponent)addB.getContentPane();
		co.setLayout(new BorderLayout());

		// create the labels
	    JLabel budL = new JLabel("User name: ");
	    JLabel grpL = new JLabel("Message: ");

	    // the actual fields
	    bud = new JTextField("");
	    bud.setPreferredSize(new Dimension(120, 20));

	    msg = new JTextField("");
	    msg.setPreferredSize(new Dimension(120, 20));

		// panel for the name
		JPanel buddy = new JPanel();
		buddy.setLayout(new BorderLayout());
		buddy.add(budL, BorderLayout.WEST);
		buddy.add(bud, BorderLayout.EAST);

		// panel for the message
		JPanel group = new JPanel();
		group.setLayout(new BorderLayout());
		group.add(grpL, BorderLayout.WEST);
		group.add(msg, BorderLayout.EAST);

		// panel with labels and text fields
		JPanel total = new JPanel();
		total.setLayout(new BorderLayout());
		total.add(buddy, BorderLayout.NORTH);
		total.add(Box.createVerticalStrut(2), BorderLayout.CENTER);
		total.add(group, BorderLayout.SOUTH);
		total.setBorder(BorderFactory.createTitledBorder(""));

		// panel for the buttons
		JPanel buts = new JPanel();
		buts.setLayout(new BorderLayout());
		buts.setBorder(BorderFactory.createTitledBorder(""));

		// the buttons themselves
		JButton addBut = new JButton("Invite");
		JButton canBut = new JButton("Cancel");

		// make the buttons nice and small
		addBut.setToolTipText("Invite user to this chat.");
		addBut.setMargin(new Insets(0, 5, 0, 5));
		canBut.setToolTipText("Close this window.");
		canBut.setMargin(new Insets(0, 5, 0, 5));

		// panels for the buttons so they don't extend horizontally
		JPanel addButP = new JPanel();
		addButP.setLayout(new BoxLayout(addButP, BoxLayout.X_AXIS));
		addButP.add(Box.createHorizontalStrut(15));
		addButP.add(addBut);

		addBut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// do nothing if empty
				if (bud.getText().equals("")) return;
				// basic code to write to the server
				try {
					// Sends "toc_chat_invite" with the chat ID, the encoded message and the
					// prepared user name. The dialog closes only if the write succeeds; on failure
					// an error is shown and the fields keep their text.
					c.writeFLAP(2, "toc_chat_invite " + thisPtr.ID + " " + c.encodeMsg(msg.getText()) + " " + c.prepareUser(bud.getText()));
					// dispose of the window it is satisfied
					addB.dispose();
				} catch (IOException e) {
					System.out.println("EXCEPTION");
					JOptionPane.showMessageDialog(addB,
							"Can't invite - " + e.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
					// debug
					if (c.OPTION_debug)
						c.logDebug("EXCEPTION WRITING FLAP in inviting buddy to chat: " + e.toString());
				}

			}
		});

		canBut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				addB.dispose();
			}
		});

		JPanel canButP = new JPanel();
		canButP.setLayout(new BoxLayout(canButP, BoxLayout.X_AXIS));
		canButP.add(canBut);
		canButP.add(Box.createHorizontalStrut(15));

		buts.add(addButP, BorderLayout.WEST);
		buts.add(canButP, BorderLayout.EAST);

		co.add(total, BorderLayout.NORTH);
		co.add(Box.createVerticalStrut(2), BorderLayout.CENTER);
		co.add(buts, BorderLayout.SOUTH);

		// Because the dialog is modal, the setVisible(true) below blocks the invite button's
		// handler until the dialog is disposed.
		addB.setModal(true);
		addB.setResizable(false);
		addB.pack();
		addB.setLocationRelativeTo(this);
		addB.setVisible(true);
	}

} // end ChatWindow
