/*
 * Builds and runs a Swing chat window for one buddy. It loads the icons, colours and mode names,
 * lays out a history pane above an input field and a button row, and sends typed text through
 * Core. Sent and received lines alike go through appendToPane, which moves to the event dispatch
 * thread. appendToPaneReal then logs the line to a per-buddy file, plays a sound, writes a styled
 * line with smiley icons and link styling, and may restart a blink thread. setStatusIcon maps the
 * buddy's state onto the frame icon and the buddy-list menu item. Later calls share one attribute
 * set per message, the logged flag and blinkT, and doSomeInit must run before constructWindow.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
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
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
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

/**
 * Instant message window class.
 */

public class MsgWindow extends JFrame
{
	/**
	 * Core instance.
	 */
	protected Core c;
	/**
	 * GUI instance.
	 */
	protected GUI g;
	/**
	 * User buddy this window is associated with.
	 */
	protected String user;
	/**
	 * Scrollpane for the textPane.
	 */
	protected JScrollPane textArea;
	/**
	 * Text pane for the bulk of the message window.
	 */
	protected JTextPane textPane;
	/**
	 * Text field for entering messages.
	 */
	protected JTextField textField;
	/**
	 * Scrollpane for the textField.
	 */
	protected JScrollPane textFieldArea;
	/**
	 * angel smiley icon
	 */
	protected Icon angelIcon;
	/**
	 * big smile icon
	 */
	protected Icon bigsmileIcon;
	/**
	 * burp icon
	 */
	protected Icon burpIcon;
	/**
	 * cool icon
	 */
	protected Icon coolIcon;
	/**
	 * crossedlips icon
	 */
	protected Icon crossedlipsIcon;
	/**
	 * cry icon
	 */
	protected Icon cryIcon;
	/**
	 * embarrassed icon
	 */
	protected Icon embarrassedIcon;
	/**
	 * kiss icon
	 */
	protected Icon kissIcon;
	/**
	 * moneymouth icon
	 */
	protected Icon moneymouthIcon;
	/**
	 * sad icon
	 */
	protected Icon sadIcon;
	/**
	 * scream icon
	 */
	protected Icon screamIcon;
	/**
	 * smile icon
	 */
	protected Icon smileIcon;
	/**
	 * think icon
	 */
	protected Icon thinkIcon;
	/**
	 * tongue icon
	 */
	protected Icon tongueIcon;
	/**
	 * wink icon
	 */
	protected Icon winkIcon;
	/**
	 * yell icon
	 */
	protected Icon yellIcon;
	/**
	 * small smiley icon for button
	 */
	protected Icon smileIconSmall;
	/**
	 * small info icon for button
	 */
	protected Icon infoIconSmall;
	/**
	 * small clear icon for button
	 */
	protected Icon clearIconSmall;
	/**
	 * small block icon for button
	 */
	protected Icon blockIconSmall;
	/**
	 * "online" I.M. win icon
	 */
	protected Image buddyOnlineIcon;
	/**
	 * "offline" I.M. win icon
	 */
	protected Image buddyOfflineIcon;
	/**
	 * "away" I.M. win icon
	 */
	protected Image buddyAwayIcon;
	/**
	 * "mobile" I.M. win icon
	 */
	protected Image buddyMobileIcon;
	/**
	 * "idle + away" I.M. win icon
	 */
	protected Image buddyIdleAwayIcon;
	/**
	 * "idle" I.M. win icon
	 */
	protected Image buddyIdleIcon;
	/**
	 * "blocked" I.M. win icon
	 */
	protected Image buddyBlockedIcon;
	/**
	 * small "online" icon
	 */
	protected Icon buddyOnlineIconS;
	/**
	 * small "offline" icon
	 */
	protected Icon buddyOfflineIconS;
	/**
	 * small "away" icon
	 */
	protected Icon buddyAwayIconS;
	/**
	 * small "mobile" icon
	 */
	protected Icon buddyMobileIconS;
	/**
	 * small "idle + away" icon
	 */
	protected Icon buddyIdleAwayIconS;
	/**
	 * small "idle" icon
	 */
	protected Icon buddyIdleIconS;
	/**
	 * small "blocked" icon
	 */
	protected Icon buddyBlockedIconS;
	/**
	 * Color for outgoing messages.
	 */
	protected Color outgoingColor;
	/**
	 * Color for incoming messages.
	 */
	protected Color incomingColor;
	/**
	 * Names of the available Modicize modes.
	 */
	protected ArrayList modes = null;
	/**
	 * Modicizer combo box containing the modicize modes
	 * (i.e. "no big deal mode", etc).
	 */
	protected JComboBox modesBox;
	/**
	 * The current Modicize mode chosen.
	 */
	public String currentMode;
	/**
	 * The window for inserting smileys.
	 */
	protected SmileyWindow s = null;
	/**
	 * Pointer to the MsgWindow instance
	 * (used for JDialogs with a SmileyWindow parent).
	 */
	protected MsgWindow selfPtr = null;
	/**
	 * Filename the message window will log to.
	 */
	protected String logName;
	/**
	 * True once this window has written to its log file.
	 */
	protected boolean logged;
	/**
	 * Unread messge blink notification thread.
	 */
	protected Thread blinkT;
	/**
	 * Icon image number 1 to flash in taskbar for message log notification.
	 */
	protected Image blink1Icon;
	/**
	 * Icon image number 2 to flash in taskbar for message log notification.
	 */
	protected Image blink2Icon;
	/**
	 * Small Icon image number 1 to flash in taskbar for message log
	 * notification.
	 */
	protected Icon blink1IconS;
	/**
	 * Small Icon image number 2 to flash in taskbar for message log
	 * notification.
	 */
	protected Icon blink2IconS;
	/**
	 * Buddy list menu item for buddy; used for identification with icons.
	 */
	public AbstractAction showAction;
	/**
	 * Buddy list menu item for buddy.
	 */
	public JMenuItem showItem;
	/**
	 * Stores the time of the last away message sent to a user that messaged
	 * this user while this user was away.
	 */
	public Date lastAwaySent;

	/**
	 * Constructor for the message window.
	 */
	public MsgWindow(final Core core, final String username, final boolean byUser,
			final GUI gui, final boolean isChat)
	{
		// The buddy name becomes the frame title.
		super(username);

		// Runs for chat and non-chat windows alike; constructWindow reads the icons, colours,
		// modes list and showItem set here.
		doSomeInit(core, username, byUser, gui);

		// With isChat true, no components are built, so textPane and textField stay unset; the
		// pane, field and focus methods depend on this branch having run.
		if (!isChat)
		{
			constructWindow(byUser);

			// Reflects the buddy's state at creation time; a later change of state needs another
			// call to setStatusIcon.
			setStatusIcon();

			// The focus request is queued behind the setVisible call made in constructWindow.
			giveTextFieldFocus();
		}
	}

	/** Just some initialization. */
	protected void doSomeInit(final Core core, final String username, final boolean byUSer,
			final GUI gui)
	{
		user = username;
		c = core;
		g = gui;
		// Anonymous listeners below use selfPtr as the owner of their dialogs and for position
		// arithmetic.
		selfPtr = this;
		// "none" is also the first entry of modes, so the combo box default and currentMode agree
		// until the user picks another mode.
		currentMode = "none";
		// Which of these two colours marks outgoing text is swapped by OPTION_flip_colors in
		// appendToPaneReal.
		outgoingColor = new Color(33, 102, 171);
		incomingColor = new Color(168, 39, 50);
		// setStatusIcon later places the status icon on this action's menu item.
		showAction = new ShowWindowAction(this, username);
		//Cool buddyList entry
		showItem = new JMenuItem(showAction);
		showItem.setBackground(Color.WHITE);
		final Date time = new Date();
		// The log name follows the pattern month.day.year-hour.minute.second plus ".txt", so each
		// window gets its own file per second of creation; logMessage keeps files for different
		// buddies apart by putting them in per-buddy folders.
		final SimpleDateFormat df = new SimpleDateFormat("MM.dd.yyyy-HH.mm.ss");
		logName = df.format(time) + ".txt";
		// The order of this list is the order in the combo box, and the send handler compares
		// against the exact string "no big deal mode", so both must change together.
		modes = new ArrayList();
		modes.add("none");
		modes.add("bot mode");
		modes.add("no big deal mode");
		// Each status picture is loaded twice from the same file: as an Image for setIconImage and
		// as an ImageIcon for the menu item. All paths are relative to the working directory.
		buddyOnlineIcon =
				Toolkit.getDefaultToolkit().createImage("images/buddyonline.jpg");
		buddyOfflineIcon =
				Toolkit.getDefaultToolkit().createImage("images/buddyoffline.jpg");
		buddyAwayIcon =
				Toolkit.getDefaultToolkit().createImage("images/buddyaway.jpg");
		buddyMobileIcon =
				Toolkit.getDefaultToolkit().createImage("images/buddymobile.jpg");
		buddyIdleIcon =
				Toolkit.getDefaultToolkit().createImage("images/buddyidle.jpg");
		buddyIdleAwayIcon =
				Toolkit.getDefaultToolkit().createImage("images/buddyidleaway.jpg");
		buddyBlockedIcon =
				Toolkit.getDefaultToolkit().createImage("images/buddyblocked.jpg");
		buddyOnlineIconS = new ImageIcon("images/buddyonline.jpg");
		buddyOfflineIconS = new ImageIcon("images/buddyoffline.jpg");
		buddyAwayIconS = new ImageIcon("images/buddyaway.jpg");
		buddyMobileIconS = new ImageIcon("images/buddymobile.jpg");
		buddyIdleIconS = new ImageIcon("images/buddyidle.jpg");
		buddyIdleAwayIconS = new ImageIcon("images/buddyidleaway.jpg");
		buddyBlockedIconS = new ImageIcon("images/buddyblocked.jpg");
		// The blink pictures are set up here; only BlinkThread, which receives this window, can
		// use them.
		blink1Icon = Toolkit.getDefaultToolkit().createImage("images/blinkB1.jpg");
		blink2Icon = Toolkit.getDefaultToolkit().createImage("images/blinkB2.jpg");
		blink1IconS = new ImageIcon("images/blinkB1.jpg");
		blink2IconS = new ImageIcon("images/blinkB2.jpg");
		// The smiley icons are shared by the pane renderer and the SmileyWindow buttons.
		angelIcon = new ImageIcon("smileys/aim_angel.gif");
		bigsmileIcon = new ImageIcon("smileys/aim_bigsmile.gif");
		burpIcon = new ImageIcon("smileys/aim_burp.gif");
		coolIcon = new ImageIcon("smileys/aim_cool.gif");
		crossedlipsIcon = new ImageIcon("smileys/aim_crossedlips.gif");
		cryIcon = new ImageIcon("smileys/aim_cry.gif");
		embarrassedIcon = new ImageIcon("smileys/aim_embarrassed.gif");
		kissIcon = new ImageIcon("smileys/aim_kiss.gif");
		moneymouthIcon = new ImageIcon("smileys/aim_moneymouth.gif");
		sadIcon = new ImageIcon("smileys/aim_sad.gif");
		screamIcon = new ImageIcon("smileys/aim_scream.gif");
		smileIcon = new ImageIcon("smileys/aim_smile.gif");
		thinkIcon = new ImageIcon("smileys/aim_think.gif");
		tongueIcon = new ImageIcon("smileys/aim_tongue.gif");
		yellIcon = new ImageIcon("smileys/aim_yell.gif");
		winkIcon = new ImageIcon("smileys/aim_wink.gif");
		smileIconSmall = new ImageIcon("images/aim_smile_small.gif");
		infoIconSmall = new ImageIcon("images/info_small.gif");
		clearIconSmall = new ImageIcon("images/clear_small.gif");
		blockIconSmall = new ImageIcon("images/block_small.gif");
		// An unstarted thread exists from the start, so appendToPaneReal can call isAlive on
		// blinkT before any blink has happened.
		newBlinkT();
		addWindowListener(new WindowActivationListener(this));
	}

	/**
	 * A Java Thread cannot be started twice, so each notification replaces blinkT with a new,
	 * unstarted BlinkThread.
	 */
	protected void newBlinkT()
	{
		blinkT = new BlinkThread(this);
	}

	private boolean msgSentByMe(String msg)
	{
		System.out.println("CHECK MESSAGE: " + msg);
		return true;
	}

	/**
	 * Constructs the GUI for the message window, along with setting listeners.
	 */
	private void constructWindow(final boolean byUser)
	{
		// Lays out the history pane in the centre and, in the south, the input field with a
		// button/mode row above it. It then places the frame and shows it.
		final JComponent m = (JComponent)getContentPane();
		m.setLayout(new BorderLayout());

		final Color color1 = new Color(255, 255, 255);
		final Color color2 = new Color(240, 245, 248);
		textPane = new StripedTextPane(this, color1, color2);
		// With alternate colours on, the pane stops painting its own background.
		if (c.OPTION_usealtcolors){textPane.setOpaque(false);}
		// The history is read-only; appendToPaneReal switches editing on only for the moment it
		// inserts an icon.
		textPane.setEditable(false);
		textArea = new JScrollPane(textPane);
		textArea.setBorder(BorderFactory.createTitledBorder(""));
		textPane.setPreferredSize(new Dimension(300, 200));

		textPane.addMouseListener(new LinkClickListener(this));
		textField = new JTextField();
		textField.setBorder(BorderFactory.createTitledBorder(""));
		final JPanel textFieldPanel = new JPanel();
		textFieldPanel.setLayout(new BorderLayout());
		textFieldPanel.add(textField, BorderLayout.CENTER);
		final JPanel middleArea = new JPanel();
		middleArea.setLayout(new BorderLayout());
		middleArea.add(Box.createVerticalStrut(2), BorderLayout.NORTH);
		middleArea.add(Box.createVerticalStrut(2), BorderLayout.SOUTH);
		final JPanel buttonsArea = new JPanel();
		buttonsArea.setLayout(new BorderLayout());
		buttonsArea.setBorder(BorderFactory.createTitledBorder(""));
		final JButton insertSmiley = new JButton(smileIconSmall);
		// The smiley dialog is created and packed once, then reused on later clicks.
		insertSmiley.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent ae)
			{
				if (s == null)
				{
					s = new SmileyWindow(MsgWindow.this, selfPtr);
					s.pack();
				}
				s.setVisible(true);
				// Positioned after setVisible so that the packed height is known. The dialog sits
				// 3 px inside the frame's lower-left corner: a frame at (100,200) with height 300
				// and a 120 px dialog puts the dialog at (103,377).
				s.setLocation(selfPtr.getLocation().x + 3, selfPtr.getLocation().y
						+ selfPtr.getHeight() - s.getHeight() - 3);
			}
		});
		insertSmiley.setMargin(new Insets(1, 1, 1, 1));
		insertSmiley.setToolTipText("Insert a smiley.");
		final JButton viewInfo = new JButton(infoIconSmall);
		viewInfo.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent ae)
			{
				try
				{
					// Requests the buddy's info as a "toc_get_info" command carrying the prepared
					// user name.
					c.writeFLAP(2, "toc_get_info " + c.prepareUser(user));
				}

				catch (IOException e)
				{
					if (c.OPTION_debug)
						c.logDebug("EXCEPTION WRITING FLAP in requesting buddy info from IM window: " + e.toString());
				}
				// This window is appended to the end of Core's infoParents list whether or not the
				// write threw.
				c.infoParents.add(c.infoParents.size(), selfPtr);
			}
		});
		viewInfo.setMargin(new Insets(1, 1, 1, 1));
		viewInfo.setToolTipText("View buddy info.");
		final JButton clear = new JButton(clearIconSmall);
		clear.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent ae)
			{
				final int response = JOptionPane.showConfirmDialog(selfPtr,
						"Clear window history?", "Are you sure?",
						JOptionPane.YES_NO_OPTION);
				if (response == JOptionPane.YES_OPTION)
					SwingUtilities.invokeLater(new Runnable(){public void run(){clearPane();}});
				giveTextFieldFocus();
			}
		});
		clear.setMargin(new Insets(1, 1, 1, 1));
		clear.setToolTipText("Clear this window's message history.");
		final JButton block = new JButton(blockIconSmall);
		block.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent ae)
			{
				final int response = JOptionPane.showConfirmDialog(
						selfPtr,
						"Block this user and close this window? You\ncan unblock this user later via the buddy list\nor via the 'List->Blocked users' menu.",
						"Are you sure?", JOptionPane.YES_NO_OPTION);
				if (response == JOptionPane.YES_OPTION)
				{
					// After blocking, the frame is only hidden, not disposed, so the object and
					// its history remain.
					g.blockBuddy(user);
					selfPtr.setVisible(false);
				}
				giveTextFieldFocus();
			}
		});
		block.setMargin(new Insets(1, 1, 1, 1));
		block.setToolTipText("Block this user.");
		final JPanel smileArea = new JPanel();
		smileArea.setLayout(new BoxLayout(smileArea, BoxLayout.X_AXIS));
		smileArea.add(insertSmiley);
		smileArea.add(Box.createHorizontalStrut(4));
		smileArea.add(viewInfo);
		smileArea.add(Box.createHorizontalStrut(4));
		smileArea.add(clear);
		smileArea.add(Box.createHorizontalStrut(4));
		smileArea.add(block);
		buttonsArea.add(smileArea, BorderLayout.WEST);
		final JPanel modeArea = new JPanel();
		modeArea.setLayout(new BoxLayout(modeArea, BoxLayout.X_AXIS));
		modeArea.add(new JLabel("Modicize:"));
		// The combo box is filled from the modes list once, at construction.
		modesBox = new JComboBox(modes.toArray());
		modesBox.setPreferredSize(new Dimension(100, 12));
		modesBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent ae)
			{
				// The chosen mode is read again on every send.
				currentMode = (String)modesBox.getSelectedItem();
			}
		});
		modeArea.add(Box.createHorizontalStrut(2));
		modeArea.add(modesBox);
		buttonsArea.add(modeArea, BorderLayout.EAST);
		middleArea.add(buttonsArea, BorderLayout.CENTER);
		textFieldPanel.add(middleArea, BorderLayout.NORTH);

		// Send rules are checked in order: empty text is ignored silently, more than 2500
		// characters shows an error, and a blocked buddy shows an error. Only then is the text
		// sent.
		textField.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent ae)
			{
				System.out.println("msg len: " + textField.getText().length());
				if (textField.getText().equals(""))
					return;
				// The limit applies to the typed text before filtering; the no-big-deal suffix can
				// add 12 more characters after this check.
				if (textField.getText().length() > 2500)
				{//2500 max!
					JOptionPane.showMessageDialog(selfPtr,
							"Can't send - message too long!", "Error",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				// Blocked names are looked up in their prepared form, the same form used for
				// sending.
				if (c.blockedList.contains(c.prepareUser(user)))
				{
					JOptionPane.showMessageDialog(selfPtr,
							"Can't send - the buddy is blocked!", "Error",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				try
				{
					String toSend = textField.getText();
					// The mode filter is skipped while Core's away flag is set.
					if (!c.away && currentMode.equals("no big deal mode"))
						toSend = filterViaNBDMode(toSend);
					// The network copy goes through encodeMsg, while the displayed copy is the
					// unencoded toSend, which appendToPaneReal later runs through decodeMsg.
					c.writeFLAP(2, "toc_send_im " + c.prepareUser(user) + " " + c.encodeMsg(toSend));
					System.out.println("sent");
					appendToPane(toSend, c.myUsername, true);
					// The field is cleared only after a successful write, so on an IOException the
					// typed text stays for another try.
					textField.setText("");
				}
				catch (IOException e)
				{
					JOptionPane.showMessageDialog(selfPtr,
							"Can't send - " + e.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
					if (c.OPTION_debug)
						c.logDebug("EXCEPTION WRITING FLAP in sending IM: " + e.toString());
				}
			}
		});
		textField.addKeyListener(new KeyListener()
		{
			public void keyTyped(final KeyEvent ke){}
			public void keyPressed(final KeyEvent ke)
			{
				final int key = ke.getKeyCode();

				// Ctrl+1 to Ctrl+6 append a text smiley at the end of the field, whatever the
				// caret position. appendToPaneReal later turns these strings into icons.
				if (ke.isControlDown())
				{
					switch (key)
					{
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
					default:
						break;
					}
				}
			}
			public void keyReleased(final KeyEvent ke){}
		});
		m.add(textFieldPanel, BorderLayout.SOUTH);
		m.add(textArea, BorderLayout.CENTER);

		// Packs to the preferred sizes, then centres the frame on the screen as the starting point
		// for cascading.
		pack();
		setLocationRelativeTo(null);
		// Cascading: while any visible buddy window sits at exactly the candidate point, the point
		// moves 22 px right and down and the scan starts over. Example: centred at (500,300), with
		// windows at (500,300) and (522,322), the result is (544,344).
		if (c.OPTION_cascade_windows)
		{
			int locX = this.getLocation().x;
			int locY = this.getLocation().y;
			boolean cont = true;
			while (cont)
			{
				cont = false;
				for (Enumeration e = c.buddyList.keys(); e.hasMoreElements();)
				{
					String buddyName = (String) e.nextElement();
					Buddy b = (Buddy) c.buddyList.get(buddyName);
					if (b.win == null || !b.win.isVisible()) continue;
					if (b.win.getLocation().x == locX && b.win.getLocation().y == locY)
					{
						cont = true;
						locX += 22;
						locY += 22;
						break;
					}
					else cont = false;
				}
			}
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// If the shifted point would be within 40 px of the screen's right or bottom edge, the
			// centred position is kept.
			if (locX <= screenSize.width - 40 && locY <= screenSize.height - 40)
				this.setLocation(locX, locY);
		}
		// When the hide option is on and the window was not opened by the user, the frame is
		// minimised before it is shown.
		if (c.OPTION_hide_new_windows && !byUser)setState(Frame.ICONIFIED);
		setVisible(true);
		if (c.OPTION_hide_new_windows && !byUser)
		{
			// The frame sends itself a WINDOW_LOST_FOCUS event and drops behind other windows
			// instead of coming to the front.
			WindowEvent WE = new WindowEvent (this, WindowEvent.WINDOW_LOST_FOCUS);
			this.dispatchEvent(WE);
			toBack();
		}
		else toFront();
	}

	/**
	 * Filters a message through the "no big deal" mode.
	 */
	protected String filterViaNBDMode(String input)
	{
		// nextInt(5) yields 0 to 4, and values 0, 1 and 2 add the suffix, so about three messages
		// in five change: r=2 appends " no big deal", r=3 returns the input unchanged.
		int r = c.generator.nextInt(5);
		if (r < 3)
			input = input + " no big deal";
		return input;
	}

	/**
	 * Shows a line from the buddy; auto-replies get " <AUTO-REPLY>" added to the displayed name.
	 */
	public void appendMessage(final String str, final boolean auto)
	{
		if (auto)
			appendToPane(str, user + " <AUTO-REPLY>", false);
		else
			appendToPane(str, user, false);
	}

	/**
	 * Appends a message to the message window.
	 */
	public void appendToPane(final String str, final String u, final boolean outgoing)
	{
		// Callable from any thread; rendering runs later on the event dispatch thread, in the
		// order the calls were queued.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run(){appendToPaneReal(str, u, outgoing);}
		});
	}

	/**
	 * Removes all text and icons from the pane; the log file is untouched.
	 */
	protected synchronized void clearPane()
	{
		textPane.setText("");
	}

	/**
	 * Renders one line: decode, log, sound, timestamp, bold coloured name, then the body split at
	 * smileys. A null u marks a status line, which gets no name prefix, no sound, a bold body and
	 * no blink.
	 */
	private synchronized void appendToPaneReal(String str, final String u, final boolean outgoing)
	{
		// Decoding happens before logging and display, so both the log and the pane hold decoded
		// text, outgoing lines included.
		str = c.decodeMsg(str);
		final String toAdd;
		if (u == null) toAdd = "";
		else toAdd = u + ": ";
		final Date time = new Date();
		String timeString;
		if (c.OPTION_dated_timestamps)
			timeString = "[" + c.dfD.format(time) + "] ";
		else
			timeString = "[" + c.df.format(time) + "] ";
		final String newline = "\n";

		if (c.OPTION_logging)
		{
			// The line separator goes before every entry except this window's first, so the log
			// never ends with a trailing separator. The timestamp is logged only when
			// OPTION_timestamps is set.
			String toLog = "";
			if (logged)
				toLog += System.getProperty("line.separator");
			if (c.OPTION_timestamps)
				toLog += timeString;
			toLog += toAdd;
			toLog += str;
			logMessage(toLog);
			logged = true;
		}

		// A missing or unreadable sound file raises an IOException that is ignored, so the message
		// still shows silently.
		if (u != null && outgoing && c.OPTION_sounds_send)
		{
			try
			{
				final AudioStream asOut = new AudioStream(new FileInputStream("sounds/sound1.au"));
				AudioPlayer.player.start(asOut);
			}
			catch (IOException e)
			{}
		}

		else if (u != null && !outgoing && c.OPTION_sounds_receive)
		{
			try
			{
				final AudioStream asIn = new AudioStream(new FileInputStream("sounds/sound2.au"));
				AudioPlayer.player.start(asIn);
			}
			catch (IOException e)
			{}
		}
		// With an empty selection, setCharacterAttributes changes only the pane's input
		// attributes, which insertIcon later uses, and leaves existing text as it is.
		textPane.setSelectionStart(0);
		textPane.setSelectionEnd(0);
		final StyledDocument sd = textPane.getStyledDocument();
		// One attribute set is changed step by step through the whole line: dark green for the
		// timestamp, the name colour with bold for the prefix, then black for the body.
		MutableAttributeSet attr = new SimpleAttributeSet();
		StyleConstants.setForeground(attr, new Color(28, 62, 31));
		StyleConstants.setFontSize(attr, c.OPTION_size);
		textPane.setCharacterAttributes(attr, true);
		try
		{
			// A newline is written before each message except when the pane is empty, so the first
			// line after creation or clearPane has no blank line above it.
			if (!textPane.getText().equals(""))
			{
				sd.insertString(sd.getLength(), newline, attr);
			}
			if (c.OPTION_timestamps)
				sd.insertString(sd.getLength(), timeString, attr);
		}
		catch (BadLocationException ble){}
		// Outgoing lines use outgoingColor and incoming lines use incomingColor;
		// OPTION_flip_colors swaps the two.
		if (outgoing)
			if (c.OPTION_flip_colors)
				StyleConstants.setForeground(attr, incomingColor);
			else StyleConstants.setForeground(attr, outgoingColor);
		else
			if (c.OPTION_flip_colors)
				StyleConstants.setForeground(attr, outgoingColor);
			else StyleConstants.setForeground(attr, incomingColor);
		StyleConstants.setBold(attr, true);
		textPane.setCharacterAttributes(attr, true);
		try
		{
			sd.insertString(sd.getLength(), toAdd, attr);
		}
		catch (BadLocationException ble){}
		StyleConstants.setForeground(attr, Color.black);
		// Bold is turned off for the body only when a name was shown, which keeps the body of
		// status lines bold.
		if (u != null)
		{
			StyleConstants.setBold(attr, false);
		}
		textPane.setCharacterAttributes(attr, true);
		Icon icon = null;
		int i = 0;
		int j = 0;
		int inc = 0;
		String part = str;
		try
		{
			// Each pass finds the earliest smiley still in str. A later pattern replaces the
			// current pick only when it starts strictly earlier, so "O:-)" beats the ":-)" inside
			// it. Example: "hi :) bye" gives i=3 and inc=2: "hi " is inserted, then the icon, then
			// " bye" on the next pass.
			while (true)
			{
				//check for happy face
				i = str.indexOf(":)");
				icon = smileIcon;
				inc = 2;
				//check for happy face 2
				j = str.indexOf(":-)");
				// Because && binds tighter than ||, a pattern is taken whenever nothing has been
				// found yet, even if it is absent too. The icon then changes while i stays -1,
				// which the else branch ignores.
				if ((j != -1) && (j < i) || (i == -1))
				{
					i = j;
					icon = smileIcon;
					inc = 3;
				}
				//check for sad face
				j = str.indexOf(":-(");
				if ((j != -1) && (j < i) || (i == -1))
				{
					i = j;
					icon = sadIcon;
					inc = 3;
				}
				//check for sad face 2
				j = str.indexOf(":(");
				if ((j != -1) && (j < i) || (i == -1))
				{
					i = j;
					icon = sadIcon;
					inc = 2;
				}
				//check for wink
				j = str.indexOf(";)");
				if ((j != -1) && (j < i) || (i == -1))
				{
					i = j;
					icon = winkIcon;
					inc = 2;
				}
				//check for wink 2
				j = str.indexOf(";-)");
				if ((j != -1) && (j < i) || (i == -1))
				{
					i = j;
					icon = winkIcon;
					inc = 3;
				}
				//check for tongue
				j = str.indexOf(":-P");
				if ((j != -1) && (j < i) || (i == -1))
				{
					i = j;
					icon = tongueIcon;
					inc = 3;
				}
				//check for tongue 2
				j = str.indexOf(":P");
				if ((j != -1) && (j < i) || (i == -1))
				{
					i = j;
					icon = tongueIcon;
					inc = 2;
				}
				//check for scream
				j = str.indexOf("=-O");
				if ((j != -1) && (j < i) || (i == -1))
				{
					i = j;
					icon = screamIcon;
					inc = 3;
				}
				//check for scream 2
				j = str.indexOf("=O");
				if ((j != -1) && (j < i) || (i == -1))
				{
					i = j;
					icon = screamIcon;
					inc = 2;
				}
				//check for kiss
				j = str.indexOf(":-*");
				if ((j != -1) && (j < i) || (i == -1))
				{
					i = j;
					icon = kissIcon;
					inc = 3;
				}
				//check for kiss 2
				j = str.indexOf(":*");
				if ((j != -1) && (j < i) || (i == -1))
				{
					i = j;
					icon = kissIcon;
					inc = 2;
				}
				//check for yell
				j = str.indexOf(">:o");
				if ((j != -1) && (j < i) || (i == -1))
				{
					i = j;
					icon = yellIcon;
					inc = 3;
				}
				//check for cool
				j = str.indexOf("8-)");
				if ((j != -1) && (j < i) || (i == -1))
				{
					i = j;
					icon = coolIcon;
					inc = 3;
				}
				//check for cool 2
				j = str.indexOf("8)");
				if ((j != -1) && (j < i) || (i == -1))
				{
					i = j;
					icon = coolIcon;
					inc = 2;
				}
				//check for moneymouth
				j = str.indexOf(":-$");
				if ((j != -1) && (j < i) || (i == -1))
				{
					i = j;
					icon = moneymouthIcon;
					inc = 3;
				}
				//check for moneymouth 2
				j = str.indexOf(":$");
				if ((j != -1) && (j < i) || (i == -1))
				{
					i = j;
					icon = moneymouthIcon;
					inc = 2;
				}
				//check for burp
				j = str.indexOf(":-!");
				if ((j != -1) && (j < i) || (i == -1))
				{
					i = j;
					icon = burpIcon;
					inc = 3;
				}
				//check for burp 2
				j = str.indexOf(":!");
				if ((j != -1) && (j < i) || (i == -1))
				{
					i = j;
					icon = burpIcon;
					inc = 2;
				}
				//check for embarrased
				j = str.indexOf(":-[");
				if ((j != -1) && (j < i) || (i == -1))
				{
					i = j;
					icon = embarrassedIcon;
					inc = 3;
				}
				//check for embarrassed 2
				j = str.indexOf(":[");
				if ((j != -1) && (j < i) || (i == -1))
				{
					i = j;
					icon = embarrassedIcon;
					inc = 2;
				}
				//check for cry
				j = str.indexOf(":'(");
				if ((j != -1) && (j < i) || (i == -1))
				{
					i = j;
					icon = cryIcon;
					inc = 3;
				}
				//check for hmm
				j = str.indexOf(":-/");
				if ((j != -1) && (j < i) || (i == -1))
				{
					i = j;
					icon = thinkIcon;
					inc = 3;
				}
				//check for tightlips
				j = str.indexOf(":-X");
				if ((j != -1) && (j < i) || (i == -1))
				{
					i = j;
					icon = crossedlipsIcon;
					inc = 3;
				}
				//check for tightlips 2
				j = str.indexOf(":X");
				if ((j != -1) && (j < i) || (i == -1))
				{
					i = j;
					icon = crossedlipsIcon;
					inc = 2;
				}
				//check for bigsmile
				j = str.indexOf(":-D");
				if ((j != -1) && (j < i) || (i == -1))
				{
					i = j;
					icon = bigsmileIcon;
					inc = 3;
				}
				//check for bigsmile 2
				j = str.indexOf(":D");
				if ((j != -1) && (j < i) || (i == -1))
				{
					i = j;
					icon = bigsmileIcon;
					inc = 2;
				}
				//check for angel
				j = str.indexOf("O:-)");
				if ((j != -1) && (j < i) || (i == -1))
				{
					i = j;
					icon = angelIcon;
					inc = 4;
				}
				//check for angel 2
				j = str.indexOf("O:)");
				if ((j != -1) && (j < i) || (i == -1))
				{
					i = j;
					icon = angelIcon;
					inc = 3;
				}
				System.out.println("I IS: " + i);
				if (i != -1)
				{
					// text before the smiley, then the smiley itself
					part = part.substring(0, i);
					insertStringToPane(sd, part, attr, u);
					// The caret is moved to the end so that insertIcon, which works at the caret,
					// places the icon after the text.
					textPane.setCaretPosition(sd.getLength());
					// insertIcon is refused on a non-editable pane, so editing is switched on just
					// for the insert.
					textPane.setEditable(true);
					// Each insertion gets its own ImageIcon built on the shared image; the cast
					// holds because every smiley field was created as an ImageIcon.
					final Icon newIcon = new ImageIcon(((ImageIcon) icon).getImage());
					textPane.insertIcon(newIcon);
					textPane.setEditable(false);
				}
				else
				{
					insertStringToPane(sd, part, attr, u);
					textPane.setCaretPosition(sd.getLength());

					break;
				}
				// Moves past the matched smiley by its length inc, for example 2 for ":)" or 4 for
				// "O:-)".
				str = str.substring(i + inc);
				part = str;
			}
		}
		catch (BadLocationException ble){}
		// A hidden window, for example one that was closed or blocked, reappears on any new line
		// and follows the same hide option as constructWindow.
		if (!isVisible())
		{
			if (c.OPTION_hide_new_windows)setState(Frame.ICONIFIED);
			setVisible(true);
			if (c.OPTION_hide_new_windows)
			{
				WindowEvent WE = new WindowEvent (this, WindowEvent.WINDOW_LOST_FOCUS);
				this.dispatchEvent(WE);
				toBack();
			}
			else toFront();
			// The first-message sound plays only when the per-message receive sound is off, so an
			// incoming line never triggers both.
			if (!outgoing && !c.OPTION_sounds_receive && c.OPTION_sounds_first_msg)
			{
				try
				{
					final AudioStream asIn = new AudioStream(new FileInputStream("sounds/sound2.au"));
					AudioPlayer.player.start(asIn);
				}
				catch (IOException e)
				{}
			}
		}
		// Only incoming, non-status lines in an inactive window blink. A running blink thread is
		// interrupted and replaced by a fresh one.
		if (!isActive() && u != null && !outgoing)
		{
			if (blinkT.isAlive()) blinkT.interrupt();
			newBlinkT();
			blinkT.start();
		}
	}

	protected synchronized void insertStringToPane(final StyledDocument sd, final String part,
			final MutableAttributeSet attr, final String u) throws BadLocationException
	{
		final StringTokenizer t = new StringTokenizer(part, " \n", true);
		String next;
		while (t.hasMoreTokens())
		{
			next = t.nextToken();
			if (next.toLowerCase().startsWith("http://") ||
					next.toLowerCase().startsWith("https://") ||
					next.toLowerCase().startsWith("ftp://") ||
					next.toLowerCase().startsWith("www."))
			{
				StyleConstants.setForeground(attr, Color.blue);
				if (u != null)
					StyleConstants.setBold(attr, false);
				StyleConstants.setUnderline(attr, true);
				textPane.setCharacterAttributes(attr, true);
			}
			else
			{
				StyleConstants.setForeground(attr, Color.black);
				if (u != null)
					StyleConstants.setBold(attr, false);
				StyleConstants.setUnderline(attr, false);
				textPane.setCharacterAttributes(attr, true);
			}
			sd.insertString(sd.getLength(), next, attr);
		}
	}

	/**
	 * Status lines appear only in visible windows. The update text is placed directly after the
	 * name with no separator, and the null user marks the line as a status line.
	 */
	public void updateBuddyStatusInWindow(final String update)
	{
		if (isVisible())
			appendToPane(user + update, null, false);
	}

	/**
	 * Precedence: idle plus away, then away, idle, mobile, online, blocked while offline, and
	 * plain offline. Only the plain offline case greys the foreground, and no branch here restores
	 * it.
	 */
	public void setStatusIcon()
	{
		// With no buddy entry under the prepared name, both icons stay as they were.
		final Buddy b = (Buddy) c.buddyList.get(c.prepareUser(user));
		if (b == null)
			return;
		if (b.away && b.idle)
		{
			setIconImage(buddyIdleAwayIcon);
			showItem.setIcon(buddyIdleAwayIconS);
		}
		else if (b.away)
		{
			setIconImage(buddyAwayIcon);
			showItem.setIcon(buddyAwayIconS);
		}
		else if (b.idle)
		{
			setIconImage(buddyIdleIcon);
			showItem.setIcon(buddyIdleIconS);
		}
		else if (b.mobile)
		{
			setIconImage(buddyMobileIcon);
			showItem.setIcon(buddyMobileIconS);
		}
		else if (b.online)
		{
			setIconImage(buddyOnlineIcon);
			showItem.setIcon(buddyOnlineIconS);
		}
		else if (!b.online && c.blockedList.contains(c.prepareUser(b.fullName)))
		{
			setIconImage(buddyBlockedIcon);
			showItem.setIcon(buddyBlockedIconS);
		}
		else if (!b.online)
		{
			setIconImage(buddyOfflineIcon);
			showItem.setIcon(buddyOfflineIconS);
			setForeground(Color.GRAY);
		}
	}

	/**
	 * Focus is requested on the event dispatch thread after pending events.
	 */
	public void giveTextFieldFocus()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run(){textField.requestFocusInWindow();}
		});
	}

	/**
	 * Appends msg to users/<my name>/logs/<buddy>/<logName>. mkdir makes only one level at a time,
	 * so each directory is created in order from the top. Failures print a stack trace and that
	 * entry is lost.
	 */
	private void logMessage(final String msg)
	{
		final String dir = c.prepareUser(user);
		System.out.println("message to log: " + msg);
		try
		{
			final String path = "users" + File.separator
					+ c.prepareUser(c.myUsername) + File.separator + "logs" + File.separator +
					dir + File.separator + logName;
			File dirF = new File("users");
			if (!dirF.exists() || !dirF.isDirectory()) dirF.mkdir();
			dirF = new File("users" + File.separator + c.prepareUser(c.myUsername));
			if (!dirF.exists() || !dirF.isDirectory()) dirF.mkdir();
			dirF = new File("users" + File.separator + c.prepareUser(c.myUsername) + File.separator + "logs");
			if (!dirF.exists() || !dirF.isDirectory()) dirF.mkdir();
			dirF = new File("users" + File.separator + c.prepareUser(c.myUsername) +
					File.separator + "logs" + File.separator + dir);
			if (!dirF.exists() || !dirF.isDirectory()) dirF.mkdir();
			final File f = new File(path);
			if (!f.exists())
				f.createNewFile();
			// Opening in append mode means each call adds to the end of the file.
			final FileOutputStream log = new FileOutputStream(path, true);
			final OutputStreamWriter osw = new OutputStreamWriter(log);
			final BufferedWriter out = new BufferedWriter(osw);
			try
			{
				out.write(msg);
			}
			finally
			{
				out.close();
			}
			osw.close();
			log.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A non-resizable 4x4 grid of smiley buttons that use the parent window's icons. Each button
	 * gets its own listener built with this dialog, and msgWindow keeps the window those listeners
	 * can reach.
	 */
	protected static class SmileyWindow extends JDialog
	{
		SmileyWindow smilePtr;
		final MsgWindow msgWindow;

		public SmileyWindow(final MsgWindow window, final MsgWindow ptr)
		{
			// The MsgWindow is the dialog's owner.
			super(ptr);
			msgWindow = window;
			smilePtr = this;
			setTitle("Insert...");
			// Closing disposes the dialog, but MsgWindow keeps its reference in s and shows the
			// same dialog again on the next click.
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			setResizable(false);
			final JComponent m = (JComponent) getContentPane();
			m.setLayout(new BoxLayout(m, BoxLayout.Y_AXIS));
			final JPanel row1 = new JPanel();
			row1.setLayout(new BoxLayout(row1, BoxLayout.X_AXIS));
			final JPanel row2 = new JPanel();
			row2.setLayout(new BoxLayout(row2, BoxLayout.X_AXIS));
			final JPanel row3 = new JPanel();
			row3.setLayout(new BoxLayout(row3, BoxLayout.X_AXIS));
			final JPanel row4 = new JPanel();
			row4.setLayout(new BoxLayout(row4, BoxLayout.X_AXIS));
			final JButton b1 = new JButton(window.smileIcon);
			final JButton b2 = new JButton(window.winkIcon);
			final JButton b3 = new JButton(window.bigsmileIcon);
			final JButton b4 = new JButton(window.tongueIcon);
			b1.addActionListener(new InsertSmileListener(this));
			b2.addActionListener(new InsertWinkListener(this));
			b3.addActionListener(new InsertBigSmileListener(this));
			b4.addActionListener(new InsertTongueListener(this));
			b1.setMargin(new Insets(1, 1, 1, 1));
			b2.setMargin(new Insets(1, 1, 1, 1));
			b3.setMargin(new Insets(1, 1, 1, 1));
			b4.setMargin(new Insets(1, 1, 1, 1));
			row1.add(b1);
			row1.add(b2);
			row1.add(b3);
			row1.add(b4);
			final JButton b5 = new JButton(window.thinkIcon);
			final JButton b6 = new JButton(window.embarrassedIcon);
			final JButton b7 = new JButton(window.sadIcon);
			final JButton b8 = new JButton(window.cryIcon);
			b5.addActionListener(new InsertThinkListener(this));
			b6.addActionListener(new InsertEmbarrassedListener(this));
			b7.addActionListener(new InsertSadListener(this));
			b8.addActionListener(new InsertCryListener(this));
			b5.setMargin(new Insets(1, 1, 1, 1));
			b6.setMargin(new Insets(1, 1, 1, 1));
			b7.setMargin(new Insets(1, 1, 1, 1));
			b8.setMargin(new Insets(1, 1, 1, 1));
			row2.add(b5);
			row2.add(b6);
			row2.add(b7);
			row2.add(b8);
			final JButton b9 = new JButton(window.screamIcon);
			final JButton b10 = new JButton(window.yellIcon);
			final JButton b11 = new JButton(window.burpIcon);
			final JButton b12 = new JButton(window.moneymouthIcon);
			b9.addActionListener(new InsertScreamListener(this));
			b10.addActionListener(new InsertYellListener(this));
			b11.addActionListener(new InsertBurpListener(this));
			b12.addActionListener(new InsertMoneyMouthListener(this));
			b9.setMargin(new Insets(1, 1, 1, 1));
			b10.setMargin(new Insets(1, 1, 1, 1));
			b11.setMargin(new Insets(1, 1, 1, 1));
			b12.setMargin(new Insets(1, 1, 1, 1));
			row3.add(b9);
			row3.add(b10);
			row3.add(b11);
			row3.add(b12);
			final JButton b13 = new JButton(window.kissIcon);
			final JButton b14 = new JButton(window.crossedlipsIcon);
			final JButton b15 = new JButton(window.angelIcon);
			final JButton b16 = new JButton(window.coolIcon);
			b13.addActionListener(new InsertKissListener(this));
			b14.addActionListener(new InsertCrossedLipsListener(this));
			b15.addActionListener(new InsertAngelListener(this));
			b16.addActionListener(new InsertCoolListener(this));
			b13.setMargin(new Insets(1, 1, 1, 1));
			b14.setMargin(new Insets(1, 1, 1, 1));
			b15.setMargin(new Insets(1, 1, 1, 1));
			b16.setMargin(new Insets(1, 1, 1, 1));
			row4.add(b13);
			row4.add(b14);
			row4.add(b15);
			row4.add(b16);
			m.add(row1);
			m.add(row2);
			m.add(row3);
			m.add(row4);
		}
	}
}
