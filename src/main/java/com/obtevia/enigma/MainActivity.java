/*
 * Shows an address field, Read and Verify buttons and a status line. Each tap stops any running
 * transmit and then connects on a new thread. A read runs an EepromReader that fills fresh
 * DeviceData. A verify runs an EepromVerifyer that compares against deviceData. Callbacks arrive
 * on the socket's thread and post their text to the main thread, and only a completed read
 * replaces deviceData.
 */
package com.obtevia.enigma;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitCallback;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.EepromReader;
import com.obtevia.enigma.device.EepromVerifyer;
import com.obtevia.enigma.device.entity.DeviceData;

import java.io.IOException;
import java.net.URI;

/**
 * Reads the device at the address typed as host:port, and verifies it against the data last read.
 */
public class MainActivity extends Activity implements DeviceTransmitCallback {
	// the device's layout: values at 0x0000-0x0540 and 0x0800-0x0D40, dwell values at
	// 0x0540-0x0600, byte data at 0x0600-0x0800
	static final int VALUE_COUNT = 1344;
	/**
	 * The 1344 values fill the two value areas of 0x540 bytes each, at two bytes a value. The 96
	 * dwell values likewise fill the 0xC0 bytes from 0x0540.
	 */
	static final int DWELL_COUNT = 96;
	static final int BYTE_DATA_COUNT = 512;
	/**
	 * Sent as the connection number in each request, as in "r0:0000".
	 */
	static final String UNIT_ID = "0";

	EditText address;
	Button readButton;
	Button verifyButton;
	TextView status;

	DeviceData deviceData;     // the data last read, on the main thread
	/**
	 * Holds what the running transmit fills or compares. It becomes deviceData only when a read
	 * completes, so a failed or stopped read leaves deviceData unchanged.
	 */
	private DeviceData readingData;
	private volatile SocketStringTransmit socket;
	private volatile AbstractDeviceTransmit transmit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		address = new EditText(this);
		address.setHint("host:port");
		readButton = new Button(this);
		readButton.setText("Read");
		readButton.setOnClickListener(v -> startTransmit(true));
		verifyButton = new Button(this);
		verifyButton.setText("Verify");
		verifyButton.setOnClickListener(v -> startTransmit(false));
		status = new TextView(this);
		layout.addView(address);
		layout.addView(readButton);
		layout.addView(verifyButton);
		layout.addView(status);
		setContentView(layout);
	}

	@Override
	protected void onDestroy() {
		stopTransmit();
		super.onDestroy();
	}

	private void startTransmit(boolean read) {
		// Closing the old socket ends its reading thread, so an earlier connection does not stay
		// open beside the new one.
		stopTransmit();
		String text = address.getText().toString();
		// For Verify this is deviceData, which is null until the first read completes; start then
		// returns false, as MainActivityTest expects.
		DeviceData data = read ? new DeviceData(VALUE_COUNT, DWELL_COUNT, BYTE_DATA_COUNT) : deviceData;
		readingData = data;
		status.setText(read ? "Reading" : "Verifying");
		new Thread(() -> {
			SocketStringTransmit link;
			try {
				URI uri = URI.create("tcp://" + text);
				link = new SocketStringTransmit(uri.getHost(), uri.getPort());
				link.connect();
				// Published only after connect succeeds, so stopTransmit only ever closes a
				// connected link.
				socket = link;
			} catch (IOException | IllegalArgumentException e) {
				showStatus("Cannot connect to " + text + ": " + e.getMessage());
				return;
			}
			transmit = read ? new EepromReader(link, this, UNIT_ID, data) : new EepromVerifyer(link, this, UNIT_ID, data);
			if (!transmit.start()) {
				showStatus(read ? "Read not started" : "Verify not started: nothing read yet");
			}
		}).start();
	}

	private void stopTransmit() {
		if (transmit != null) {
			transmit.cancel();
		}
		if (socket != null) {
			socket.close();
		}
	}

	private void showStatus(String text) {
		runOnUiThread(() -> status.setText(text));
	}

	@Override
	public void onStatus(AbstractDeviceTransmit transmit, int percent) {
		showStatus(percent + "%");
	}

	@Override
	public void onCompleted(AbstractDeviceTransmit transmit) {
		if (transmit instanceof EepromReader) {
			// Posted from the same thread before the status below, so the main thread stores the
			// data before it shows "Read completed".
			runOnUiThread(() -> deviceData = readingData);
			showStatus("Read completed");
		} else {
			showStatus("Verify completed: the device holds the same data");
		}
	}

	@Override
	public void onInCompleted(AbstractDeviceTransmit transmit) {
		showStatus("Verify completed: the device holds different data");
	}

	@Override
	public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error) {
		showStatus("Error " + error.getCode());
	}
}
