/*
 * Runs the activity against a FakeDevice that serves a random 0x0D40-byte image, and drives it
 * through AppStart.tap. The read test checks the first and last stored value of every area. The
 * verify test checks each of the three verify outcomes.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.obtevia.enigma.device.FakeDevice;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The image ends at 0x0D40, the end of the second value area. The fixed seed gives every run
	 * the same bytes.
	 */
	private final byte[] image = new byte[0x0D40];
	private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	public MainActivityTest() {
		new Random(7).nextBytes(image);
	}

	@Test
	public void readStoresWhatTheDeviceHolds() throws Exception {
		try (FakeDevice device = new FakeDevice(request -> FakeDevice.reply(image, request))) {
			activity.address.setText("127.0.0.1:" + device.port());
			assertEquals("Read completed", AppStart.tap(activity.readButton, activity.status));
		}
		assertEquals(value(0x0000), (int) activity.deviceData.getValueWithIndex(0));
		// Index 671 is 0x053E / 2, the last value of the first area. Index 672 jumps to 0x0800, so
		// the values array holds no dwell or byte data.
		assertEquals(value(0x053E), (int) activity.deviceData.getValueWithIndex(671));
		assertEquals(value(0x0800), (int) activity.deviceData.getValueWithIndex(672));
		assertEquals(value(0x0D3E), (int) activity.deviceData.getValueWithIndex(1343));
		assertEquals(value(0x0540), (int) activity.deviceData.getDwellValueWithIndex(0));
		assertEquals(value(0x05FE), (int) activity.deviceData.getDwellValueWithIndex(95));
		StringBuilder byteData = new StringBuilder();
		for (int i = 0x0600; i < 0x0800; i++) {
			byteData.append(String.format("%02x", image[i]));
		}
		// getByteValueWithOffset writes lowercase digits through Character.forDigit, so the
		// expected text uses %02x.
		assertArrayEquals(byteData.toString().getBytes(), activity.deviceData.getByteValueWithOffset(0, 512));
	}

	@Test
	public void verifyTellsWhetherTheDeviceHoldsTheDataRead() throws Exception {
		try (FakeDevice device = new FakeDevice(request -> FakeDevice.reply(image, request))) {
			activity.address.setText("127.0.0.1:" + device.port());
			assertEquals("Verify not started: nothing read yet", AppStart.tap(activity.verifyButton, activity.status));
			AppStart.tap(activity.readButton, activity.status);
			assertEquals("Verify completed: the device holds the same data", AppStart.tap(activity.verifyButton, activity.status));
			// 0x0C00 lies in the second value area. FakeDevice reads image on every request, so
			// the change shows without a restart.
			image[0x0C00]++;
			assertEquals("Verify completed: the device holds different data", AppStart.tap(activity.verifyButton, activity.status));
		}
	}

	private int value(int address) {
		// Big-endian pair: bytes 0x12 and 0x34 give 0x1234.
		return (image[address] & 0xFF) << 8 | image[address + 1] & 0xFF;
	}
}
