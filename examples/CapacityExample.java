import java.net.URL;

import weltavia.capacity.UDPSpeedClient;

/**
 * Runs one capacity test with weltavia.capacity.UDPSpeedClient and prints what it measured.
 *
 * Arguments: host udpPort baseUrl mode packetSize rate count timeoutMillis, mode being 1 download,
 * 2 upload or 3 both, e.g. 127.0.0.1 9000 http://127.0.0.1:9080/ 1 1000 500 1000 5000
 */
public class CapacityExample {

	public static void main(String[] args) throws Exception {
		int mode = Integer.parseInt(args[3]);
		UDPSpeedClient client = new UDPSpeedClient(args[0], Integer.parseInt(args[1]), new URL(args[2]));
		if (!client.handshake()) {
			System.out.println("handshake failed: no answer from " + args[0] + ":" + args[1]);
			return;
		}
		System.out.println("handshake: server start=" + client.getServerStartTime() + " end="
				+ client.getServerEndTime() + " buffer=" + client.getServerBufferSize());

		client.setTestParameters(Integer.parseInt(args[4]), Integer.parseInt(args[5]),
				Integer.parseInt(args[6]), mode, Long.parseLong(args[7]));
		client.start();
		// the download has no timeout of its own: stop the test once its deadline has passed
		while (client.isRunning() && System.currentTimeMillis() < client.getTimeoutDeadline())
			Thread.sleep(20);
		client.stop();

		int[] byteCounts = client.getByteCounts();
		long bytes = 0;
		for (int i = 0; byteCounts != null && i < byteCounts.length; i++)
			bytes += byteCounts[i];
		System.out.println("loss=" + client.getLossPercent() + "% slices="
				+ (byteCounts == null ? 0 : byteCounts.length) + " bytes=" + bytes);
		if (mode != UDPSpeedClient.DOWNLOAD_MODE)
			System.out.println("server: elapsed=" + client.getServerElapsedTime() + " ms bytes="
					+ client.getServerBytesReceived());
		if (client.getServerErrorCode() != -1)
			System.out.println("server error code=" + client.getServerErrorCode());
	}
}
