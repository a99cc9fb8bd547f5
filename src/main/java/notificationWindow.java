/*
 * Builds a small borderless popup holding one bordered label with the message and icon, sized to
 * fit by pack. It closes itself with dispose either 4000 ms after construction, through a Timer,
 * or as soon as the mouse is pressed on it. Callers place and show it through
 * setNotLocationAndShow, and notificationManager reads locType on close to find the corner stack
 * it belongs to.
 */
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;

public class notificationWindow extends JWindow{
	JLabel  messageLabel;
	/**
	 * Auto-close delay in milliseconds, passed to Timer.schedule.
	 */
	long    time = 4000;
	notificationWindow selfPtr = this;
	Timer destruct = null;
	public int locType;
	
	public notificationWindow(String message, Icon icon, int type){
		JComponent comp = (JComponent)getContentPane();

		locType = type;
		messageLabel = new JLabel(message);
		messageLabel.setIcon(icon);
		JPanel p = new JPanel();
		messageLabel.setBorder(BorderFactory.createTitledBorder(""));
		p.add(messageLabel);
		comp.add(p);
		pack();
		
		addMouseListener(new MouseListener(){
			public void mouseClicked(MouseEvent event){}
			// Cancelling the timer here stops the scheduled task from disposing the window a
			// second time.
			public void mousePressed(MouseEvent event){
				selfPtr.dispose();
				if(destruct != null){
					destruct.cancel();
				}
			}
			public void mouseReleased(MouseEvent event){}
			public void mouseEntered(MouseEvent event){ }
			public void mouseExited(MouseEvent event){}
		});

		//closes the notification automatically once the time has passed
		TimerTask t = new TimerTask(){
			public void run(){
				selfPtr.dispose();
				// Cancelling after the single run ends the timer's background thread.
				destruct.cancel();
			}
		};

		destruct = new Timer();
		destruct.schedule(t, time);
	}

	public void setNotLocationAndShow(int x, int y){
		this.setLocation(x,y);
		this.setVisible(true);
	}

	public static void main(String args[]){
		notificationWindow n = new notificationWindow(" sampleuser has logged on. ", new ImageIcon("images/buddyonline.jpg"), notificationManager.LOC_TOPLEFT);
		n.setNotLocationAndShow(0,0);
	}

}
