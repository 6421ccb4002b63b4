package com.obtevia.android.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A string link over TCP: every string is sent as one line ended by CR LF, and every line read
 * is handed to the listener on the link's own reading thread.
 */
public class SocketStringTransmit {

	public interface Listener {
		void onStringArrived(String string);
	}

	private final String host;
	private final int port;
	private Socket socket;
	private Writer writer;
	private Listener listener;

	public SocketStringTransmit(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Connects and starts reading. Blocks, so it is not to be called on the main thread.
	 */
	public void connect() throws IOException {
		socket = new Socket(host, port);
		writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1);
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		new Thread(() -> {
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// under the write lock, so the listener sees all that was done before the write
					synchronized (this) {
						listener.onStringArrived(line);
					}
				}
			} catch (IOException e) {
				// closed
			}
		}, "SocketStringTransmit " + host + ":" + port).start();
	}

	public synchronized boolean write(String string) {
		try {
			writer.write(string + "\r\n");
			writer.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
