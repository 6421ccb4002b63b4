package com.obtevia.enigma.device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * A device on loopback for the tests: answers each request line with what the answer function
 * gives for it, and keeps the requests.
 */
public class FakeDevice implements AutoCloseable {
	public final List<String> requests = new CopyOnWriteArrayList<>();
	private final ServerSocket server;

	public FakeDevice(Function<String, String> answer) throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket client = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
					Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.ISO_8859_1);
					String line;
					while ((line = in.readLine()) != null) {
						requests.add(line);
						out.write(answer.apply(line) + "\r\n");
						out.flush();
					}
				} catch (IOException e) {
					// closed
				}
			}
		}).start();
	}

	/** The reply of a device holding image: the 32 bytes at the requested address. */
	public static String reply(byte[] image, String request) {
		String address = request.substring(request.indexOf(':') + 1);
		StringBuilder reply = new StringBuilder("R" + address + ":");
		for (int i = Integer.parseInt(address, 16); reply.length() < 70; i++) {
			reply.append(String.format("%02X", image[i]));
		}
		return reply.toString();
	}

	public int port() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
