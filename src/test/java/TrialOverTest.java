/*
 * Starts the emulator step by step so the trial store can be filled before the MIDlet runs. A
 * stored launch count of 10 makes the game show an alert instead of its canvas.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.junit.Test;

public class TrialOverTest extends GameDriver {
	@Test
	public void theGameDoesNotStartOnceTheLaunchesAreUsedUp() throws Exception {
		// Headless.main's own steps, with the trial's store filled before the MIDlet starts.
		java.lang.reflect.Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		// The emulator is a private field of a Headless instance, so reflection is needed to reach
		// it.
		Common emulator = (Common) f.get(new Headless());
		emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader",
				"system", "MainMid")), new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		// Written after initParams has set up the in-memory record store and before initMIDlet
		// starts the game that reads the count.
		writeRecord("trialLaunches", new byte[] { 0, 0, 0, 10 });
		emulator.initMIDlet(true);
		waitFor("the trial's alert", () -> current() instanceof Alert, 20000);
		// The pause gives any later display change time to show, so the checks confirm the alert
		// stayed.
		Thread.sleep(500);
		assertTrue(current() instanceof Alert);
		assertFalse(midlet.canvas.isShown());
	}
}
