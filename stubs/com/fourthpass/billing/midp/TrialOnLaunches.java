// Stand-in for the launch-limited trial of the com.fourthpass.billing.midp library, which no registry
// serves. The game is never bought here: after TRIAL_LAUNCHES launches it does not start again.
package com.fourthpass.billing.midp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches {
	/**
	 * Launches the trial allows.
	 */
	private static final int TRIAL_LAUNCHES = 10;
	/**
	 * Record 1 holds the launches counted so far as an int.
	 */
	private static final String STORE_NAME = "trialLaunches";
	private static boolean checked = false;

	/**
	 * Counts this launch, unless this process's launch was checked already, and answers true once
	 * the count is past TRIAL_LAUNCHES, with an alert on the MIDlet's display.
	 */
	public static boolean expirationOnLaunches(MIDlet midlet) {
		int launches;
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			try {
				launches = 0;
				if (store.getNumRecords() > 0)
					launches = new DataInputStream(new ByteArrayInputStream(
							store.getRecord(1))).readInt();
				if (!checked) {
					launches++;
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					new DataOutputStream(out).writeInt(launches);
					byte[] data = out.toByteArray();
					if (store.getNumRecords() == 0)
						store.addRecord(data, 0, data.length);
					else
						store.setRecord(1, data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			// A count that cannot be read or written ends the trial.
			launches = TRIAL_LAUNCHES + 1;
		}
		if (launches <= TRIAL_LAUNCHES)
			return false;
		Alert alert = new Alert("\u8bd5\u7528\u671f\u5df2\u7ed3\u675f",
				"\u672c\u6e38\u620f\u7684\u8bd5\u7528\u6b21\u6570\u5df2\u7528\u5b8c\u3002", null,
				AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(midlet).setCurrent(alert);
		return true;
	}

	/**
	 * Records that this process's launch was checked, so a later check counts no second launch.
	 */
	public static void setIsCheckedExpiration() {
		checked = true;
	}
}
