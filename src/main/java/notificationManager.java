import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Shows buddy notices stacked in four screen corners, keeping one Vector per corner in stacking
 * order. It listens to each notice so a closed one leaves its Vector and the rest of that corner
 * close up.
 */
public class notificationManager implements WindowListener{
	private Icon buddyOnlineIcon;
	private Icon buddyOfflineIcon;
	private Icon buddyAwayIcon;
	private Icon buddyMobileIcon;
	private Icon buddyIdleIcon;
	private Icon buddyIdleAwayIcon;
	
	public static final int LOG_ON     = 0;
	public static final int LOG_OFF    = 1;
	public static final int AWAY       = 2;
	public static final int AWAY_OFF   = 3;
	public static final int IDLE       = 4;
	public static final int IDLE_OFF   = 5;
	public static final int MOBILE     = 6;
	public static final int MOBILE_OFF = 7;
	public static final int AWAY_BUT_IDLE_ON = 8;
	public static final int IDLE_BUT_AWAY_ON = 9;
	public static final int AWAY_BUT_IDLE_OFF = 10;
	public static final int IDLE_BUT_AWAY_OFF = 11;
	
	public static final int LOC_TOPLEFT   = 0;
	public static final int LOC_TOPRIGHT  = 1;
	public static final int LOC_BOTLEFT   = 2;
	public static final int LOC_BOTRIGHT  = 3;
	
	Vector notsTL; //top-left
	Vector notsTR; //top-right
	Vector notsBL; //bottom-left
	Vector notsBR; //bottom-right
	int height;

	boolean first = true; //true until the first notification has set the height
	boolean latest = false; //true if Java version is 1.5 or later

	GraphicsEnvironment ge;

	public notificationManager(){
		buddyOnlineIcon = new ImageIcon("images/buddyonline.jpg");
		buddyOfflineIcon = new ImageIcon("images/buddyoffline.jpg");
		buddyAwayIcon = new ImageIcon("images/buddyaway.jpg");
		buddyMobileIcon = new ImageIcon("images/buddymobile.jpg");
		buddyIdleIcon = new ImageIcon("images/buddyidle.jpg");
		buddyIdleAwayIcon = new ImageIcon("images/buddyidleaway.jpg");
		String version = System.getProperty("java.version");

		// Versions before 9 read "1.x", so those are compared as strings. Any other form, such as
		// "11", counts as 1.5 or later.
		if(!version.startsWith("1.") || version.compareTo("1.5") >= 0){
			latest = true;
		}

		notsTL = new Vector();
		notsTR = new Vector();
		notsBL = new Vector();
		notsBR = new Vector();
		ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
	}

	public void showNotification(String username, int type, int locType){
		notificationWindow nw = null; //handler for making a new notification.

		// A type outside the constants leaves nw null, so nothing is shown or stored.
		switch(type){
		case LOG_ON:     nw = new notificationWindow(username + " has logged on."     , buddyOnlineIcon     , locType); break;
		case LOG_OFF:    nw = new notificationWindow(username + " has logged off."    , buddyOfflineIcon    , locType); break;
		case AWAY:       nw = new notificationWindow(username + " has gone away."     , buddyAwayIcon       , locType); break;
		case AWAY_OFF:   nw = new notificationWindow(username + " is no longer away." , buddyOnlineIcon     , locType); break;
		case IDLE:       nw = new notificationWindow(username + " has become idle."   , buddyIdleIcon       , locType); break;
		case IDLE_OFF:   nw = new notificationWindow(username + " is no longer idle." , buddyOnlineIcon     , locType); break;
		case MOBILE:     nw = new notificationWindow(username + " has gone mobile."   , buddyMobileIcon     , locType); break;
		case MOBILE_OFF: nw = new notificationWindow(username + " is no longer mobile.", buddyOnlineIcon    , locType); break;
		case AWAY_BUT_IDLE_ON: nw = new notificationWindow(username + " has become idle.", buddyIdleAwayIcon, locType); break;
		case IDLE_BUT_AWAY_ON: nw = new notificationWindow(username + " has gone away." , buddyIdleAwayIcon, locType); break;
		case AWAY_BUT_IDLE_OFF: nw = new notificationWindow(username + " is no longer idle.", buddyAwayIcon, locType); break;
		case IDLE_BUT_AWAY_OFF: nw = new notificationWindow(username + " is no longer away.", buddyIdleIcon, locType); break;
		}

		int loc = 0; //keep track of y-coordinate
		int x = 0;   //keep track of x-coordinate

		// getMaximumWindowBounds leaves out taskbars and docks, so bottom corners sit above them.
		Rectangle screenRect = ge.getMaximumWindowBounds();

		if(nw != null){
			// Every slot is one first-window height tall. A later notice of another height still
			// steps by the stored value.
			if(first){
				height = nw.getHeight();
				first = false;
			}

			switch(locType){
			case LOC_TOPLEFT:  //TOP LEFT
				//x = 0
				x = 0;
				// Top corners grow downward. With two notices already here and height 60, y = 60*2
				// = 120.
				loc = height*notsTL.size();
				notsTL.add(nw);
				break;
			case LOC_TOPRIGHT: //TOP RIGHT
				//x = max - width of window
				x = (int)screenRect.getWidth() - nw.getWidth();
				loc = height*notsTR.size();
				notsTR.add(nw);
				break;
			case LOC_BOTLEFT:  //BOTTOM LEFT
				//x = 0, y = max
				x = 0;
				// Example: screen height 1000, height 60, one notice already here gives y = 1000 -
				// 60*2 = 880.
				loc = (int)screenRect.getHeight() - (height*(notsBL.size()+1)); //this math gets a little tricky
				notsBL.add(nw);          //the +1 is there because we add the notification AFTER we process it
				break;					//otherwise the loc would put it out of the window's clip region
			case LOC_BOTRIGHT: //BOTTOM RIGHT
				//x = max, y = max
				x = (int)screenRect.getWidth() - nw.getWidth();
				loc = (int)screenRect.getHeight() - (height*(notsBR.size()+1));
				notsBR.add(nw);
				break;	
			}

			// The manager listens only after the notice is stored, so windowClosed always finds it
			// in its Vector.
			nw.setNotLocationAndShow(x, loc); //at this point, loc is exactly where the new notification goes.
			nw.addWindowListener(this);
			
			// setAlwaysOnTop exists only from 1.5, so older runtimes skip it.
			if(latest){
				nw.setAlwaysOnTop(true);
			}
		}
		
	}

	/**
	 * Index i gets the same spot that showNotification gives a notice with i others before it.
	 * Restacking in Vector order keeps the corner gap-free and keeps the order of arrival.
	 */
	public void reshowOnScreen(int locType){
		//when a notification closes, we need to re-adjust each notification one up
		//in the stack to keep the notifications nice and neat. this makes it so 
		//new notifications don't get too scattered about on the screen all over
		//the place. this function acts on the vecotrs of notificationWindows
		//to re-adjust their locations on the screen.
		Rectangle screenRect = ge.getMaximumWindowBounds();

		notificationWindow note;

		switch(locType){
		case LOC_TOPLEFT:
			for(int i = 0; i < notsTL.size(); i++){
				note = (notificationWindow)notsTL.get(i);
				note.setLocation(0, i*height);
			}
			break;
		case LOC_TOPRIGHT:
			for(int i = 0; i < notsTR.size(); i++){
				note = (notificationWindow)notsTR.get(i);
				note.setLocation((int)screenRect.getWidth() - note.getWidth(), i*height);
			}
			break;
		case LOC_BOTLEFT:
			for(int i = 0; i < notsBL.size(); i++){
				note = (notificationWindow)notsBL.get(i);
				note.setLocation(0, (int)screenRect.getHeight() - (i+1)*height);
			}
			break;
		case LOC_BOTRIGHT:
			for(int i = 0; i < notsBR.size(); i++){
				note = (notificationWindow)notsBR.get(i);
				note.setLocation((int)screenRect.getWidth() - note.getWidth(), (int)screenRect.getHeight() - (i+1)*height);
			}
			break;
		}
	}

	/**
	 * Demo: three bottom-right notices a second apart, then two top-right ones. Each closes itself
	 * after four seconds, and the rest restack.
	 */
	public static void main(String args[]){
		notificationManager m = new notificationManager();
		m.showNotification("sampleuser", AWAY, LOC_BOTRIGHT);
		try{Thread.sleep(1000);} catch(Exception e){}
		m.showNotification("sampleuser", AWAY_OFF, LOC_BOTRIGHT);
		try{Thread.sleep(1000);} catch(Exception e){}
		m.showNotification("sampleuser", LOG_OFF, LOC_BOTRIGHT);
		try{Thread.sleep(1000);} catch(Exception e){}
		m.showNotification("sampleuser", LOG_ON, LOC_TOPRIGHT);
		try{Thread.sleep(1000);} catch(Exception e){}
		m.showNotification("sampleuser", AWAY, LOC_TOPRIGHT);
	}

	public void windowActivated(WindowEvent event){}

	/**
	 * The window's locType chooses both the Vector to drop it from and the corner to restack. An
	 * empty Vector returns without restacking.
	 */
	public void windowClosed(WindowEvent event){
		//check to make sure windows aren't disposed twice!
		notificationWindow nw = (notificationWindow)event.getWindow();
		int locType = nw.locType;
		
		switch(locType){
		case LOC_TOPLEFT:
			if(notsTL.size() == 0)
				return;
			else
				notsTL.remove(nw);
			break;
		case LOC_TOPRIGHT:
			if(notsTR.size() == 0)
				return;
			else
				notsTR.remove(nw);
			break;
		case LOC_BOTLEFT:
			if(notsBL.size() == 0)
				return;
			else
				notsBL.remove(nw);
			break;
		case LOC_BOTRIGHT:
			if(notsBR.size() == 0)
				return;
			else
				notsBR.remove(nw);
			break;
		}

		reshowOnScreen(locType);
	}

	public void windowClosing(WindowEvent event){}
	public void windowDeactivated(WindowEvent event){}
	public void windowDeiconified(WindowEvent event){}
	public void windowIconified(WindowEvent event){}
	public void windowOpened(WindowEvent event){}

}
