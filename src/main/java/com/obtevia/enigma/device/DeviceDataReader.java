package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceData;

import java.io.UnsupportedEncodingException;

/**
 * Reads the device EEPROM block by block.
 *
 *   request: "r" + connection no + ":" + 4 character address
 *   reply:   "R" + 4 character address + 1 character + 16 values of 4 hex digits
 *
 * Every block is read twice and accepted only if both replies are equal.
 */
public abstract class DeviceDataReader extends AbstractDeviceTransmit {
  
  private final String LOG_TAG = "DeviceDataReader";
  
  /**
   * Retries are counted over the whole run. retry is reset only in start, so three failed checks
   * in total end the read.
   */
	static final int MAX_RETRY = 3;

	// The maximum size a string can accept at a time.
    static final int MAX_ELEMENT_IN_BUFFER = 16;
    /**
     * One request covers 32 address bytes, which is 16 values of 2 bytes each. This is why the
     * index advances by 32 per block.
     */
    static final int MAX_BYTE_IN_BUFFER = 32;
    
	// read from eeprom
	static final String REQUEST_READ_ROM = "r";
	static final String RESULT_READ_ROM = "R";
	/**
	 * 1 + 4 + 1 + 64 = 70 characters. Data starts at offset 6, and 6 + 16 * 4 = 70, so each value
	 * loop consumes the reply exactly.
	 */
	static final int RESULT_READ_ROM_COUNT = 1 + 4 + 1 + (4 * MAX_ELEMENT_IN_BUFFER);
  
  // data address
  static final int valueDataAddress = 0x0000; 
  /**
   * Values occupy 0x0000 to 0x0540: 1344 bytes, or 672 two-byte values. This is the limit tested
   * after each block.
   */
  static final int dwellDataAddress = 0x0540;  
  /**
   * Dwell values run from 0x0540 to 0x0600, which is 192 bytes, so indices 0 to 95.
   */
  static final int parameterDataAddress = 0x0600;
  /**
   * Byte data runs from 0x0600 to 0x0800, which is sixteen 32-byte blocks.
   */
  static final int endDataAddress = 0x0800;    
  // further values are stored from endDataAddress up to here
  static final int end2ndDataAddress = 0x0D40;
  
	private DeviceData deviceData;
	private int currentIndex = 0;
	private int retry = 0;
	private String pendingResponse;
	private String lastWriten;

	abstract protected String getAddress(int mIndex);
	protected String getByteDataAddress(int mIndex){
		return null;
	}

	protected void setDeviceData(DeviceData deviceData) {
		this.deviceData = deviceData;
	}

	protected DeviceData getDeviceData() {
		return deviceData;
	}

	public DeviceDataReader(SocketStringTransmit socket, DeviceTransmitCallback callback, String unitId) {
		super(socket, callback, unitId);
	}

	@Override
	public boolean start() {
		// Device data must be set before start; without it nothing is sent and false is returned.
		if (deviceData == null) {
			return false;
		}

		pendingResponse = null;
		retry = 0;
		return requestToRom(valueDataAddress);
	}

	private boolean requestToRom(int i) {
		currentIndex = i;
		// The reply must echo this exact address string at characters 1 to 4.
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

		// The length is checked before the address, so substring(1, 5) always has enough
		// characters.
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

		// A good first read does not count as a retry. Any failed check clears pendingResponse, so
		// both reads start over.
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

		// Cleared so the next block starts with a fresh pair of reads.
		pendingResponse = null;

		if (currentIndex >= valueDataAddress && currentIndex < dwellDataAddress) {
			int elementCount = 0;
			int i = 6; // data starts after 'R', the address and one character
			// Prepare data
			elementCount = currentIndex / 2;
			if (elementCount < deviceData.getCount()) {
				for (int j = elementCount; j < elementCount + MAX_ELEMENT_IN_BUFFER; j++) {
					try {
						deviceData.setValueWithIndex(intValueFrom4HexString(receiveString, i), j);
						i += 4;
					} catch (NumberFormatException e) {
						// A parse failure ends the read with error 2, without a retry.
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
						deviceData.setDwellValueWithIndex(intValueFrom4HexString(receiveString, i), j);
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
			if (elementCount < deviceData.getByteDataCount() ) {
				try {
					// data after 'R', the address and one character
					deviceData.setByteValueWithOffset(receiveString.substring(6).getBytes("ISO8859_1"), elementCount, MAX_BYTE_IN_BUFFER);
				} catch (UnsupportedEncodingException e) {
					// ISO8859_1 is always available
				}
			}
		} else if (currentIndex >= endDataAddress && currentIndex < end2ndDataAddress) {
			int elementCount = 0;
			// Prepare data
			elementCount = (currentIndex - endDataAddress + dwellDataAddress) / 2;
			int i = 6; // data starts after 'R', the address and one character
			if (elementCount < deviceData.getCount()) {
				for (int j = elementCount; j < elementCount + MAX_ELEMENT_IN_BUFFER; j++) {
					try {
						deviceData.setValueWithIndex(intValueFrom4HexString(receiveString, i), j);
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
			/** complete */
			onComplete();
			return;
		}

		currentIndex += MAX_BYTE_IN_BUFFER;
		// Up to 672 values fit below 0x0540, so the area from 0x0800 is read only when getCount()
		// exceeds 672.
		if (currentIndex < endDataAddress) {
			requestToRom(currentIndex);
		} else if (deviceData.getCount() > 672) {
			// values beyond the first area are read from endDataAddress on
			if (currentIndex < end2ndDataAddress) {
				requestToRom(currentIndex);
			} else {
				onComplete();
			}
		} else {
			onComplete();
		}
	}

	/**
	 * afterReadingFromDevice runs before onCompleted, so listeners see completion only after it.
	 */
	private void onComplete() {
		callback.onStatus(this, 100);
		deviceData.afterReadingFromDevice();

		if (callback != null && !isCanceled()) {
			callback.onCompleted(this);
		}
	}

	// Progress counts the addresses read: every block up to endDataAddress, and up to
	// end2ndDataAddress when more than 672 values are held.
	private int getTotalCount() {
		return deviceData.getCount() > 672 ? end2ndDataAddress : endDataAddress;
	}
}
