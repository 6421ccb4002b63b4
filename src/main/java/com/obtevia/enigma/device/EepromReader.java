/*
 * Reads the device's EEPROM into the given DeviceData. It gives its superclass each address as 4
 * hex digits from the index, so 2016 is requested as "07E0".
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceData;

/**
 * Reads the device into the given device data.
 */
public class EepromReader extends DeviceDataReader {

	public EepromReader(SocketStringTransmit socket, DeviceTransmitCallback callback, String unitId, DeviceData deviceData) {
		super(socket, callback, unitId);
		setDeviceData(deviceData);
	}

	@Override
	protected String getAddress(int mIndex) {
		return getDeviceData().getEEpromAddress(mIndex);
	}
}
