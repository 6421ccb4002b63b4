package com.obtevia.enigma.device;

/**
 * Told of a transmit's progress and end, on the thread of its socket.
 */
public interface DeviceTransmitCallback {
	void onStatus(AbstractDeviceTransmit transmit, int percent);

	/** the transmit ended well: the read is complete, or the device holds the same data */
	void onCompleted(AbstractDeviceTransmit transmit);

	/** the verify ended: the device holds other data */
	void onInCompleted(AbstractDeviceTransmit transmit);

	void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error);
}
