/*
 * Runs UDPSpeedClient against one CapacityServer on loopback that lives for the whole class, with
 * a fresh client per test that is stopped after it. Most tests go through runTest, which drives
 * handshake, parameters, start and a poll until the client stops or its deadline passes. They then
 * check loss, the per-millisecond byte counts and the server's figures. Byte totals are expected
 * to equal count times packet size exactly.
 */
package weltavia.capacity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import capacity.CapacityServer;

/**
 * UDPSpeedClient against the stand-in capacity server on loopback.
 */
public class UDPSpeedClientTest {
	/**
	 * Tests below also take the next two ports above each of these, so those must be free too.
	 */
	private static final int UDP_PORT = 47100;
	private static final int HTTP_PORT = 47180;
	private static CapacityServer server;
	private UDPSpeedClient client;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new CapacityServer(UDP_PORT, HTTP_PORT);
	}

	@AfterClass
	public static void stopServer() {
		server.close();
	}

	@Before
	public void createClient() throws Exception {
		client = new UDPSpeedClient("127.0.0.1", UDP_PORT, new URL("http://127.0.0.1:" + HTTP_PORT + "/"));
	}

	@After
	public void stopClient() {
		client.stop();
	}

	/**
	 * As a caller runs a test: start, then stop once it ends or its deadline has passed.
	 */
	private void runTest(int mode, int size, int rate, int count, long timeoutMillis) throws Exception {
		assertTrue(client.handshake());
		client.setTestParameters(size, rate, count, mode, timeoutMillis);
		client.start();
		// The deadline ends the wait even while the client still reports running, and stop then
		// ends the test.
		while (client.isRunning() && System.currentTimeMillis() < client.getTimeoutDeadline())
			Thread.sleep(10);
		client.stop();
	}

	private long sum(int[] byteCounts) {
		long bytes = 0;
		for (int b : byteCounts)
			bytes += b;
		return bytes;
	}

	@Test
	public void handshakeGetsTheServersSessionAndNoAnswerGivesFalse() throws Exception {
		long before = System.currentTimeMillis();
		assertTrue(client.handshake());
		assertTrue(client.getServerStartTime() >= before && client.getServerEndTime() > client.getServerStartTime());
		assertTrue(client.getServerBufferSize() > 0);

		// No server answers on UDP_PORT + 1, so the handshake fails and a later start yields no
		// arrival times.
		UDPSpeedClient lonely = new UDPSpeedClient("127.0.0.1", UDP_PORT + 1, new URL("http://127.0.0.1:1/"),
				100, 100, 10, UDPSpeedClient.DOWNLOAD_MODE, 1000);
		assertFalse(lonely.handshake());
		assertFalse(lonely.hasToken());
		lonely.start();
		Thread.sleep(200);
		assertNull(lonely.getArrivalTimes());
	}

	@Test
	public void downloadCountsBytesPerMillisecond() throws Exception {
		runTest(UDPSpeedClient.DOWNLOAD_MODE, 500, 1000, 300, 10000);
		assertEquals(0f, client.getLossPercent(), 0f);
		long[] times = client.getArrivalTimes();
		assertEquals(times.length, client.getByteCounts().length);
		// 300 packets at 1000 a second span about 300 ms, so the last slice should start at least
		// 250 ms after the first.
		assertTrue(times.length > 1 && times[times.length - 1] >= 250);
		assertEquals(300 * 500, sum(client.getByteCounts()));
	}

	@Test
	public void uploadResultsComeOverHttp() throws Exception {
		runTest(UDPSpeedClient.UPLOAD_MODE, 200, 1000, 200, 5000);
		assertEquals(0f, client.getLossPercent(), 0f);
		assertEquals(200 * 200, client.getServerBytesReceived());
		assertEquals(200 * 200, sum(client.getByteCounts()));
		// 200 packets 1 ms apart put about 199 ms between the first and last arrival, hence the
		// 150 ms floor.
		assertTrue(client.getServerElapsedTime() >= 150);
	}

	@Test
	public void uploadResultsComeOverUdpInPagesWhenHttpFails() throws Exception {
		// Nothing listens on HTTP_PORT + 1, so the upload's results have to come over UDP; this
		// client replaces the one from createClient, and only this one is stopped afterwards.
		client = new UDPSpeedClient("127.0.0.1", UDP_PORT, new URL("http://127.0.0.1:" + (HTTP_PORT + 1) + "/"));
		runTest(UDPSpeedClient.BOTH_MODE, 100, 1000, 1200, 5000);
		assertEquals(0f, client.getLossPercent(), 0f);
		// 1200 packets at 1000 a second fill about 1200 one-millisecond slices, more than one UDP
		// page of 512, so several pages are needed.
		assertTrue(client.getByteCounts().length > 512);
		assertEquals(1200 * 100, sum(client.getByteCounts()));
		assertEquals(1200 * 100, client.getServerBytesReceived());
	}

	@Test
	public void serverThatKnowsNoSessionRefusesIt() throws Exception {
		CapacityServer before = new CapacityServer(UDP_PORT + 2, HTTP_PORT + 2);
		client = new UDPSpeedClient("127.0.0.1", UDP_PORT + 2, new URL("http://127.0.0.1:" + (HTTP_PORT + 2) + "/"));
		assertTrue(client.handshake());
		before.close();
		// The new server on the same ports holds no token from the handshake, so it answers the
		// upload with UNKNOWN_SESSION and nothing counts as received.
		CapacityServer afresh = new CapacityServer(UDP_PORT + 2, HTTP_PORT + 2);
		client.setTestParameters(100, 100, 10, UDPSpeedClient.UPLOAD_MODE, 5000);
		client.start();
		while (client.isRunning())
			Thread.sleep(10);
		afresh.close();
		assertEquals(CapacityServer.UNKNOWN_SESSION, client.getServerErrorCode());
		assertEquals(100f, client.getLossPercent(), 0f);
	}

	@Test
	public void stopEndsARunningDownloadOrUpload() throws Exception {
		long t1 = System.currentTimeMillis();
		// 100000 packets at 1000 a second would take 100 s; the 500 ms timeout stops it with most,
		// but not all, packets lost.
		runTest(UDPSpeedClient.DOWNLOAD_MODE, 100, 1000, 100000, 500);
		assertFalse(client.isRunning());
		assertTrue(System.currentTimeMillis() - t1 < 3000);
		assertTrue(client.getLossPercent() > 90f && client.getLossPercent() < 100f);

		// the upload's schedule would take 10 s
		t1 = System.currentTimeMillis();
		runTest(UDPSpeedClient.UPLOAD_MODE, 100, 100, 1000, 500);
		assertFalse(client.isRunning());
		assertTrue(System.currentTimeMillis() - t1 < 3000);
	}
}
