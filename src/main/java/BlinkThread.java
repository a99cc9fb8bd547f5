/**
 * Thread that swaps a message window's frame icon and menu item icon between two blink images
 * every 500 ms until interrupted, then restores the status icon and lowers the core's blink count.
 */
final class BlinkThread extends Thread {
  final MsgWindow msgWindow;

	BlinkThread(MsgWindow window) {
    msgWindow = window;
  }

	public void run() {
		msgWindow.c.incBlinks();
		try {
			while (true) {
				msgWindow.selfPtr.setIconImage(msgWindow.blink1Icon);
				msgWindow.showItem.setIcon(msgWindow.blink1IconS);
				sleep(500);

				msgWindow.selfPtr.setIconImage(msgWindow.blink2Icon);
				msgWindow.showItem.setIcon(msgWindow.blink2IconS);
				sleep(500);
			}
		} catch (InterruptedException e) {
			msgWindow.setStatusIcon();
			msgWindow.c.decBlinks();
		}
	}
}
