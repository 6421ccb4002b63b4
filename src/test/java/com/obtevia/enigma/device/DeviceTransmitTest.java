/*
 * Runs EepromReader and EepromVerifyer directly over a SocketStringTransmit to a FakeDevice whose
 * answer function scripts every reply. Each run waits on Outcome's latch for the callback that
 * ends the transmit. The tests map scripted replies to the expected error codes and retry counts,
 * check the addresses that requests carry, and check that verify notices a change in each area.
 */
package com.obtevia.enigma.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceData;

import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTransmitTest {
	private final byte[] image = new byte[0x0D40];

	public DeviceTransmitTest() {
		new Random(3).nextBytes(image);
	}

	/** How a transmit ended, as its callback was told. */
	static class Outcome implements DeviceTransmitCallback {
		/**
		 * Counted down by the ending callback; run waits at most 20 seconds for it, and onStatus
		 * is ignored.
		 */
		final CountDownLatch ended = new CountDownLatch(1);
		volatile String outcome;

		public void onStatus(AbstractDeviceTransmit transmit, int percent) {
		}

		public void onCompleted(AbstractDeviceTransmit transmit) {
			end("completed");
		}

		public void onInCompleted(AbstractDeviceTransmit transmit) {
			end("incompleted");
		}

		public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error) {
			end("error " + error.getCode());
		}

		private void end(String how) {
			outcome = how;
			ended.countDown();
		}
	}

	private String run(FakeDevice device, BiFunction<SocketStringTransmit, DeviceTransmitCallback, AbstractDeviceTransmit> transmit) throws Exception {
		SocketStringTransmit socket = new SocketStringTransmit("127.0.0.1", device.port());
		socket.connect();
		Outcome outcome = new Outcome();
		assertTrue(transmit.apply(socket, outcome).start());
		assertTrue(outcome.ended.await(20, TimeUnit.SECONDS));
		// Closing ends the socket's reading thread before the next run.
		socket.close();
		return outcome.outcome;
	}

	private String run(Function<String, String> answer, BiFunction<SocketStringTransmit, DeviceTransmitCallback, AbstractDeviceTransmit> transmit) throws Exception {
		try (FakeDevice device = new FakeDevice(answer)) {
			return run(device, transmit);
		}
	}

	private DeviceData read(int count) throws Exception {
		DeviceData data = new DeviceData(count, 96, 512);
		assertEquals("completed", run(request -> FakeDevice.reply(image, request), (s, c) -> new EepromReader(s, c, "0", data)));
		return data;
	}

	@Test
	public void badRepliesEndBothTransmitsWithTheirErrors() throws Exception {
		DeviceData data = read(1344);
		for (boolean read : new boolean[] {true, false}) {
			BiFunction<SocketStringTransmit, DeviceTransmitCallback, AbstractDeviceTransmit> transmit =
					(s, c) -> read ? new EepromReader(s, c, "0", data) : new EepromVerifyer(s, c, "0", data);
			AtomicInteger reads = new AtomicInteger();
			// device errors end at once
			assertEquals("error 3", run(request -> "E2", transmit));
			assertEquals("error 4", run(request -> "E1", transmit));
			// three retries in all, then the error
			String[][] cases = {
				{"error 2", "X"},
				{"error 8", "R0000:00"},
				{"error 7", FakeDevice.reply(image, "r0:0020")},
			};
			// "X" is not an R line, and "R0000:00" has 2 hex digits instead of 64. The third case
			// answers every request with the block at 0x0020, so the first reply names another
			// address than the 0000 requested.
			for (String[] bad : cases) {
				try (FakeDevice device = new FakeDevice(request -> bad[1])) {
					assertEquals(bad[0], run(device, transmit));
					// Four requests for the first block: the first try plus the retries, after
					// which the error ends the run.
					assertEquals(4, device.requests.size());
				}
			}
			// Every reply, retries included, carries a different counter value as 64 hex digits;
			// the expected end is error 9.
			assertEquals("error 9", run(request -> String.format("R0000:%064X", reads.incrementAndGet()), transmit));
			// a bad hex digit is not retried
			try (FakeDevice device = new FakeDevice(request -> "R0000:G" + "0".repeat(63))) {
				assertEquals("error 2", run(device, transmit));
				assertEquals(2, device.requests.size());
			}
			// S lines are ignored
			assertEquals("completed", run(request -> "S1\r\n" + FakeDevice.reply(image, request), transmit));
		}
	}

	@Test
	public void retriesCountOverTheWholeRun() throws Exception {
		// each of the first four blocks fails once
		AtomicInteger requests = new AtomicInteger();
		// Requests 0, 3, 6 and 9 fail. Each retry succeeds, so these are the first tries of blocks
		// 0, 2, 4 and 6. The fourth failure gives error 2 although no block failed twice.
		assertEquals("error 2", run(request -> {
			int n = requests.getAndIncrement();
			return n % 3 == 0 && n < 12 ? "X" : FakeDevice.reply(image, request);
		}, (s, c) -> new EepromReader(s, c, "0", new DeviceData(1344, 96, 512))));
	}

	@Test
	public void requestsCarryTheUnitIdAndStopBelow0x0800ForUpTo672Values() throws Exception {
		try (FakeDevice device = new FakeDevice(request -> FakeDevice.reply(image, request))) {
			// 672 values take 0x540 bytes, the first value area. The dwell and byte areas follow
			// up to 0x0800, so the last 32-byte block starts at 0x07E0.
			assertEquals("completed", run(device, (s, c) -> new EepromReader(s, c, "5", new DeviceData(672, 96, 512))));
			assertEquals("r5:0000", device.requests.get(0));
			assertEquals("r5:07E0", device.requests.get(device.requests.size() - 1));
		}
	}

	@Test
	public void verifyFindsAChangeInEachArea() throws Exception {
		DeviceData data = read(1344);
		// One address in each area: first values, dwell values, byte data, second values.
		for (int address : new int[] {0x0010, 0x0550, 0x0610, 0x0900}) {
			image[address]++;
			assertEquals("incompleted", run(request -> FakeDevice.reply(image, request), (s, c) -> new EepromVerifyer(s, c, "0", data)));
			if (address == 0x0610) {
				// without checkNote the byte data is not compared
				assertEquals("completed", run(request -> FakeDevice.reply(image, request), (s, c) -> {
					EepromVerifyer verifyer = new EepromVerifyer(s, c, "0", data);
					verifyer.setCheckNote(false);
					return verifyer;
				}));
			}
			// Restoring the byte means each later address tests a single change.
			image[address]--;
		}
	}
}
