package com.obtevia.enigma;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric against the device at -Ddevice=host:port and does what a user
 * does: types the address, taps Read, waits for the end, taps Verify, waits for the end, and
 * prints the status line after each. -Dpause=SECONDS waits that long before tapping Verify, so that
 * the device can be changed meanwhile. The README's test command does not run it:
 *
 *   mvn -B test -Dtest=AppStart -Ddevice=127.0.0.1:7070 -Dpause=20
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.address.setText(System.getProperty("device"));
		System.out.println("Read: " + tap(activity.readButton, activity.status));
		Thread.sleep(1000L * Integer.getInteger("pause", 0));
		System.out.println("Verify: " + tap(activity.verifyButton, activity.status));
	}

	/** Taps the button and runs the main thread until the status line tells the end. */
	static String tap(Button button, TextView status) throws InterruptedException {
		button.performClick();
		for (int waited = 0; waited < 60000; waited += 10) {
			shadowOf(Looper.getMainLooper()).idle();
			String text = status.getText().toString();
			if (!text.equals("Reading") && !text.equals("Verifying") && !text.endsWith("%")) {
				return text;
			}
			Thread.sleep(10);
		}
		return "no end after a minute: " + status.getText();
	}
}
