package com.obtevia.enigma.device.entity;

import java.util.Locale;

/**
 * One device's data: its values, dwell values and byte data.
 */
public class DeviceData {
	private final int[] values;
	private final int[] dwellValues;
	private final byte[] byteData;

	public DeviceData(int count, int dwellCount, int byteDataCount) {
		values = new int[count];
		dwellValues = new int[dwellCount];
		byteData = new byte[byteDataCount];
	}

	public int getCount() {
		return values.length;
	}

	public int getDwellCount() {
		return dwellValues.length;
	}

	public int getByteDataCount() {
		return byteData.length;
	}

	/**
	 * The EEPROM byte address as the 4 hex digits that a request sends.
	 */
	public String getEEpromAddress(int index) {
		return String.format(Locale.ROOT, "%04X", index);
	}

	public Integer getValueWithIndex(int index) {
		return values[index];
	}

	public void setValueWithIndex(int value, int index) {
		values[index] = value;
	}

	public Integer getDwellValueWithIndex(int index) {
		return dwellValues[index];
	}

	public void setDwellValueWithIndex(int value, int index) {
		dwellValues[index] = value;
	}

	/**
	 * Stores the length bytes that the hex digits in chars, two a byte, stand for at offset.
	 */
	public void setByteValueWithOffset(byte[] chars, int offset, int length) {
		for (int i = 0; i < length; i++) {
			byteData[offset + i] = (byte) (Character.digit(chars[2 * i], 16) << 4 | Character.digit(chars[2 * i + 1], 16));
		}
	}

	/**
	 * The length bytes at offset as hex digits, two a byte.
	 */
	public byte[] getByteValueWithOffset(int offset, int length) {
		byte[] chars = new byte[2 * length];
		for (int i = 0; i < length; i++) {
			chars[2 * i] = (byte) Character.forDigit((byteData[offset + i] >> 4) & 0xF, 16);
			chars[2 * i + 1] = (byte) Character.forDigit(byteData[offset + i] & 0xF, 16);
		}
		return chars;
	}

	public void afterReadingFromDevice() {
		// every value was stored as its block arrived: nothing is left to do
	}

	/**
	 * @return whether the verify may end as the same data; every area was compared as it arrived
	 */
	public boolean afterVerifyingFromDevice() {
		return true;
	}
}
