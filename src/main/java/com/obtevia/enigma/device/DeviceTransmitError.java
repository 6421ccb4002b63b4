/*
 * Carries the number that onErrored reports; the activity shows it after "Error".
 */
package com.obtevia.enigma.device;

public class DeviceTransmitError {
	private final int code;

	public DeviceTransmitError(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
