package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;

/**
 * A request and reply exchange with the device over a socket. Each line that the socket reads
 * arrives at onDataArrived.
 */
public abstract class AbstractDeviceTransmit {
	protected final DeviceTransmitCallback callback;
	// the connection number that every request carries
	protected final String connectionSocketNo;
	private final SocketStringTransmit socket;
	private volatile boolean canceled = false;

	public AbstractDeviceTransmit(SocketStringTransmit socket, DeviceTransmitCallback callback, String unitId) {
		this.socket = socket;
		this.callback = callback;
		this.connectionSocketNo = unitId;
		socket.setListener(this::onDataArrived);
	}

	abstract public boolean start();

	abstract public void onDataArrived(String receiveString);

	protected boolean write(String command) {
		return socket.write(command);
	}

	public void cancel() {
		canceled = true;
	}

	public boolean isCanceled() {
		return canceled;
	}

	/**
	 * The 4 hex digits at offset as a number.
	 */
	protected int intValueFrom4HexString(String s, int offset) {
		int value = 0;
		for (int i = offset; i < offset + 4; i++) {
			int digit = Character.digit(s.charAt(i), 16);
			if (digit < 0) {
				throw new NumberFormatException("not a hex digit: " + s.charAt(i));
			}
			value = value * 16 + digit;
		}
		return value;
	}
}
