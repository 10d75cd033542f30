import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class zhongkui extends MIDlet {

	private static boolean isMasTrialStarted = false;

	Thread thread;
	GameCanvas canvas = new GameCanvas(this);
	static zhongkui instance;

	protected void startApp() throws MIDletStateChangeException {
		// The launch-count trial check runs only on the first start.
		if (!isMasTrialStarted) {
			// When this returns true, startApp returns without showing the canvas, and the flag
			// stays false.
			if (TrialOnLaunches.expirationOnLaunches(this)) {
				return;
			}
			isMasTrialStarted = true;
			TrialOnLaunches.setIsCheckedExpiration();
		}
		showCanvas();
	}

	public void destroyApp(boolean unconditional) {
	}

	public void pauseApp() {
	}

	public void exitApp() {
		destroyApp(true);
		notifyDestroyed();
	}

	public static void terminate() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void showCanvas() {
		Display.getDisplay(this).setCurrent(canvas);
		// On a resume the game thread is already running.
		if (!thread.isAlive()) {
			thread.start();
		}
	}

	public zhongkui() {
		// Field initializers run before this body, so canvas already exists and the thread runs
		// that GameCanvas.
		thread = new Thread(canvas);
		// Stored so that the static terminate() can reach this MIDlet.
		instance = this;

	}

}
