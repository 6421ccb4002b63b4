/*
 * Compares the device's EEPROM with the given DeviceData. It gives its superclass the same
 * 4-hex-digit addresses as EepromReader, so verify walks the same blocks that read filled.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceData;

/**
 * Compares the device with the given device data.
 */
public class EepromVerifyer extends DeviceDataVerifyer {

	public EepromVerifyer(SocketStringTransmit socket, DeviceTransmitCallback callback, String unitId, DeviceData deviceData) {
		super(socket, callback, unitId);
		setDeviceData(deviceData);
	}

	@Override
	protected String getAddress(int mIndex) {
		return getDeviceData().getEEpromAddress(mIndex);
	}
}
