package com.obtevia.enigma.device;

import android.util.Log;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceData;

/**
 * Reads the device EEPROM block by block (same protocol as the reader) and
 * compares it with the stored device data.
 */
public abstract class DeviceDataVerifyer extends AbstractDeviceTransmit {
  private final String LOG_TAG = "DeviceDataVerifyer";
  
	/**
	 * As in the reader, retries are shared by all blocks and reset only in start.
	 */
	static final int MAX_RETRY = 3;

	// The maximum size a string can accept at a time.
	static final int MAX_ELEMENT_IN_BUFFER = 16;
	static final int MAX_BYTE_IN_BUFFER = 32;
    
	// read from eeprom
	static final String REQUEST_READ_ROM = "r";
	static final String RESULT_READ_ROM = "R";
	/**
	 * 70 characters: 'R', 4 address characters, one more character, then 64 hex digits.
	 */
	static final int RESULT_READ_ROM_COUNT = 1 + 4 + 1 + (4 * MAX_ELEMENT_IN_BUFFER);

  // data address
  static final int valueDataAddress = 0x0000; 
  /**
   * Value area 0x0000 to 0x0540 holds 672 two-byte values. Dwell area 0x0540 to 0x0600 holds 96.
   */
  static final int dwellDataAddress = 0x0540;
  static final int parameterDataAddress = 0x0600;
  static final int endDataAddress = 0x0800;    
  // further values are stored from endDataAddress up to here
  static final int end2ndDataAddress = 0x0D40;

	private DeviceData deviceData;
	private int currentIndex = 0;
	private int retry = 0;
	private String pendingResponse;
	private String lastWriten;
	/**
	 * When false, the byte area 0x0600 to 0x0800 is not compared and afterVerifyingFromDevice is
	 * never called.
	 */
	private boolean checkNote = true;

	abstract protected String getAddress(int mIndex);
	protected String getByteDataAddress(int mIndex){
		return null;
	}

	protected void setDeviceData(DeviceData deviceData) {
		this.deviceData = deviceData;
	}

	protected void setCheckNote(boolean checkNote) {
		this.checkNote = checkNote;
	}

	protected DeviceData getDeviceData() {
		return deviceData;
	}

	public DeviceDataVerifyer(SocketStringTransmit socket, DeviceTransmitCallback callback, String unitId) {
		super(socket, callback, unitId);
	}

	@Override
	public boolean start() {
		// Device data must be set first; without it nothing is sent and false is returned.
		if (deviceData == null) {
			return false;
		}

		pendingResponse = null;
		retry = 0;
		return requestToRom(valueDataAddress);
	}

	private boolean requestToRom(int i) {
		currentIndex = i;
		lastWriten = deviceData.getEEpromAddress(currentIndex);

		callback.onStatus(this, currentIndex * 100 / getTotalCount());
		return write(REQUEST_READ_ROM + connectionSocketNo + ":" + lastWriten);
	}

	/**
	 * Reply Report of Data
	 */
	@Override
	public void onDataArrived(String receiveString) {
		// An empty reply passes these prefix checks and is retried as unknown data.
		if (receiveString.startsWith("E2")) {
			if (callback != null && !isCanceled()) {
				callback.onErrored(this, new DeviceTransmitError(3));
			}
			return;
		} else if (receiveString.startsWith("E1")) {
			if (callback != null && !isCanceled()) {
				callback.onErrored(this, new DeviceTransmitError(4));
			}
			return;
		} else if (receiveString.startsWith("S")) {
			/** messages starting with 'S' are ignored */
			return;
		}

		if (!receiveString.startsWith(RESULT_READ_ROM)) {
			/** receive unknown data */
			if (retry < MAX_RETRY) { // retry
				retry++;
				pendingResponse = null;
				requestToRom(currentIndex);
			} else {
				/** Errored */
				if (callback != null && !isCanceled()) {
					callback.onErrored(this, new DeviceTransmitError(2));
				}
			}
			return;
		}

		// The length is checked before the address, so substring(1, 5) is always in range.
		if (receiveString.length() != RESULT_READ_ROM_COUNT) {
			if (retry < MAX_RETRY) { // retry
				retry++;
				pendingResponse = null;
				requestToRom(currentIndex);
			} else {
				/**
				 * this received data is strange, it means the protocol error
				 */
				if (callback != null && !isCanceled()) {
					callback.onErrored(this, new DeviceTransmitError(8));
				}
			}
			return;
		}

		// Characters 1 to 4 must equal the address string sent for this block.
		if (!receiveString.substring(1, 5).equals(lastWriten)) {
			/**
			 * this received data belongs to another address.
			 */
			if (retry < MAX_RETRY) { // retry
				retry++;
				pendingResponse = null;
				requestToRom(currentIndex);
			} else {
				if (callback != null && !isCanceled()) {
					callback.onErrored(this, new DeviceTransmitError(7));
				}
			}
			return;
		}

		// Each block must read the same twice before it is compared. A good first read does not
		// use up a retry.
		if (pendingResponse == null) {
			// read the same block a second time to compare
			pendingResponse = receiveString;
			requestToRom(currentIndex);
			return;
		}

		if (!receiveString.equals(pendingResponse)) {
			/** the two replies differ */
			if (retry < MAX_RETRY) { // retry
				retry++;
				pendingResponse = null;
				requestToRom(currentIndex);
			} else {
				if (callback != null && !isCanceled()) {
					callback.onErrored(this, new DeviceTransmitError(9));
				}
			}
			return;
		}

		pendingResponse = null;

		if (currentIndex >= valueDataAddress && currentIndex < dwellDataAddress) {
			int elementCount = 0;
			int i = 6; // data starts after 'R', the address and one character
			// Prepare data
			elementCount = currentIndex / 2;
			if (elementCount < deviceData.getCount()) {
				for (int j = elementCount; j < elementCount + MAX_ELEMENT_IN_BUFFER; j++) {
					try {
						if (!deviceData.getValueWithIndex(j).equals(intValueFrom4HexString(receiveString, i))) {
							if (callback != null && !isCanceled()) {
								// onComplete(false) runs only while a callback exists and the run
								// is not canceled.
								onComplete(false);
							}
							return;
						}
						i += 4;
					} catch (NumberFormatException e) {
						// A parse failure is reported as error 2, not as a mismatch, and is not
						// retried.
						if (callback != null && !isCanceled()) {
							callback.onErrored(this, new DeviceTransmitError(2));
						}
						return;
					}
				}                    
			}
		} else if (currentIndex >= dwellDataAddress && currentIndex < parameterDataAddress) {
			int elementCount = 0;
			// Prepare data
			elementCount = (currentIndex - dwellDataAddress) / 2;
			int i = 6; // data starts after 'R', the address and one character
			if (elementCount < deviceData.getDwellCount()) {
				for (int j = elementCount; j < elementCount + MAX_ELEMENT_IN_BUFFER; j++) {
					try {
						if (!deviceData.getDwellValueWithIndex(j).equals(intValueFrom4HexString(receiveString, i))) {
							if (callback != null && !isCanceled()) {
								onComplete(false);
							}
							return;
						}
						i += 4;
					} catch (NumberFormatException e) {
						if (callback != null && !isCanceled()) {
							callback.onErrored(this, new DeviceTransmitError(2));
						}
						return;
					}
				}                    
			}
		} else if (currentIndex >= parameterDataAddress && currentIndex < (endDataAddress)) {
			int elementCount = 0;
			// Prepare data
			elementCount = currentIndex - parameterDataAddress;
			// Byte blocks are compared only inside getByteDataCount() and only with checkNote set.
			if (elementCount < deviceData.getByteDataCount() && checkNote) {
				try {
					// Characters 6 to 69 are the 64 characters after the header, the same slice
					// the reader stores.
					String receiveData = receiveString.substring(6, RESULT_READ_ROM_COUNT); // data after 'R', the address and one character
					// Stored bytes are decoded with the platform default charset. The comparison
					// below ignores case.
					String storedData = new String(deviceData.getByteValueWithOffset(elementCount, MAX_BYTE_IN_BUFFER));
					if (!receiveData.equalsIgnoreCase(storedData)) {
						Log.e(LOG_TAG, "currentIndex = " + currentIndex + " deviceData = " + storedData
						+ " receiveData = " +receiveData);
						if (callback != null && !isCanceled()) {
							onComplete(false);
						}
						return;
					}
				} catch (NullPointerException e) {
					// missing note data is not treated as a mismatch
				}
			}
		} else if (currentIndex >= endDataAddress && currentIndex < (end2ndDataAddress)) {
			int elementCount = 0;
			// Prepare data
			elementCount = (currentIndex - endDataAddress + dwellDataAddress) / 2;
			int i = 6; // data starts after 'R', the address and one character
			if (elementCount < deviceData.getCount()) {
				for (int j = elementCount; j < elementCount + MAX_ELEMENT_IN_BUFFER; j++) {
					try {
						if (!deviceData.getValueWithIndex(j).equals(intValueFrom4HexString(receiveString, i))) {
							if (callback != null && !isCanceled()) {
								onComplete(false);
							}
							return;
						}
						i += 4;
					} catch (NumberFormatException e) {
						if (callback != null && !isCanceled()) {
							callback.onErrored(this, new DeviceTransmitError(2));
						}
						return;
					}
				}                    
			}
		} else {
			/** completed */
			onComplete(true);
			return;
		}

		currentIndex += MAX_BYTE_IN_BUFFER;
		// The area from 0x0800 is read only when more than the 672 values below 0x0540 are stored.
		if (currentIndex < endDataAddress) {
			requestToRom(currentIndex);
		} else if (deviceData.getCount() > 672) {
			// values beyond the first area are read from endDataAddress on
			if (currentIndex < end2ndDataAddress) {
				requestToRom(currentIndex);
			} else {
				onComplete(true);
			}
		} else {
			onComplete(true);
		}
	}

	/**
	 * isSame false always reports onInCompleted. With checkNote set, afterVerifyingFromDevice must
	 * also return true, and && skips it when isSame is false.
	 */
	private void onComplete(boolean isSame) {
		if (checkNote ? isSame && deviceData.afterVerifyingFromDevice() : isSame) {
			// Progress is set to 100 only on a full match.
			callback.onStatus(this, 100);

			if (callback != null && !isCanceled()) {
				callback.onCompleted(this);
			}
		} else {
			if (callback != null && !isCanceled()) {
				callback.onInCompleted(this);
			}
		}
	}

	// Progress counts the addresses read, as in the reader.
	private int getTotalCount() {
    return deviceData.getCount() > 672 ? end2ndDataAddress : endDataAddress;
	}
}
