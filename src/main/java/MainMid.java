/*
 * MIDlet entry point that runs a one-time launch-trial check in startApp, then shows the
 * GameCanvas and starts it on its own thread the first time it is displayed.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMid extends MIDlet {
	private static boolean isMasTrialStarted = false;
	boolean firstStart = true;
	GameCanvas canvas;

	public MainMid() {
		canvas = new GameCanvas(this); 
	}

	protected void startApp() throws MIDletStateChangeException {
		// The trial check runs only once per process; an expired trial stops startup here
		if (!isMasTrialStarted) {
			if (TrialOnLaunches.expirationOnLaunches(MainMid.this))
				return;
			isMasTrialStarted = true;
			TrialOnLaunches.setIsCheckedExpiration();
		}

		showCanvasAndStart();
	}

	protected void destroyApp(boolean arg0) {}

	protected void pauseApp() {}
	
	public void exitApp(){
		destroyApp(true);
		notifyDestroyed();
	}
	
	protected void showCanvasAndStart() {
		Display.getDisplay(this).setCurrent(canvas);

		// firstStart keeps later resumes from starting a second canvas thread, so they only put
		// the canvas back on screen.
		if (firstStart) {
			try {
				Thread t = new Thread(canvas);
				t.start();
			} catch (Error e) {
				destroyApp(false);
				notifyDestroyed();
			}
			firstStart = false;
		}
	}
}
