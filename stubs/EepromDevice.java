/*
 * Stand-in for the device, which these machines lack: answers EEPROM reads over TCP on loopback.
 *
 *   java stubs/EepromDevice.java PORT IMAGE
 *
 * IMAGE holds the EEPROM from address 0 and is loaded afresh for each connection. Each line
 * "r<no>:<AAAA>" is answered with "R" + AAAA + ":" + the 32 bytes from address 0xAAAA as 64 hex
 * digits, ended by CR LF.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class EepromDevice {
	public static void main(String[] args) throws Exception {
		Path image = Path.of(args[1]);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("EEPROM device on " + server.getLocalSocketAddress() + " with " + image);
		while (true) {
			Socket client = server.accept();
			new Thread(() -> serve(client, image)).start();
		}
	}

	private static void serve(Socket client, Path image) {
		try (client) {
			byte[] rom = Files.readAllBytes(image);
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.ISO_8859_1);
			String line;
			while ((line = in.readLine()) != null) {
				String address = line.substring(line.indexOf(':') + 1);
				int start = Integer.parseInt(address, 16);
				StringBuilder reply = new StringBuilder("R" + address + ":");
				for (int i = start; i < start + 32; i++) {
					reply.append(String.format("%02X", rom[i]));
				}
				out.write(reply + "\r\n");
				out.flush();
			}
		} catch (Exception e) {
			System.out.println("connection ended: " + e);
		}
	}
}
