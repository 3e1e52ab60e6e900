/*
 * Stand-in for the capacity server that weltavia.capacity.UDPSpeedClient talks to. The real server
 * is not part of this project; this one is written from the client's code and does the work for
 * real on loopback: handshake, download, upload, and the upload's results over HTTP and over UDP.
 *
 * Usage: java capacity.CapacityServer <udp port> <http port>
 */
package capacity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CapacityServer implements Runnable {

	// error codes of a 0x0203 packet
	public static final int UNKNOWN_SESSION = 1;
	public static final int UNKNOWN_KEY = 2;

	// slices in one page of UDP results: 38 header bytes and 8 a slice fit the client's 16 KiB buffer
	private static final int PAGE_SLICES = 512;
	private static final long SESSION_MILLIS = 60 * 1000;

	private DatagramSocket socket;
	private HttpServer httpServer;
	private Map<Long, byte[]> tokens = new ConcurrentHashMap<Long, byte[]>();
	private Map<Long, Upload> uploads = new ConcurrentHashMap<Long, Upload>();
	private SecureRandom random = new SecureRandom();


	public CapacityServer(int udpPort, int httpPort) throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		socket = new DatagramSocket(udpPort, loopback);
		socket.setReceiveBufferSize(1024 * 1024);
		httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		httpServer.createContext("/myspeed/plugin/capacity/getupstreamresult", this::handleResultRequest);
		httpServer.start();
		new Thread(this).start();
	}


	public static void main(String[] args) throws IOException {
		new CapacityServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		System.out.println("capacity server on 127.0.0.1: udp port " + args[0] + ", http port " + args[1]);
	}


	public void close() {
		socket.close();
		httpServer.stop(0);
	}


	public void run() {
		byte[] buffer = new byte[65535];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
				handlePacket(packet, System.currentTimeMillis());
			} catch (IOException e) {}
		}
	}


	private void handlePacket(DatagramPacket packet, long arrivalTime) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
		int type = in.readShort();
		long session = in.readLong();
		if (type == 0x0204) {
			byte[] token = new byte[20];
			random.nextBytes(token);
			tokens.put(session, token);
			long now = System.currentTimeMillis();
			send(ByteBuffer.allocate(50).putShort((short) 0x0205).putLong(session).put(token)
					.putLong(now).putLong(now + SESSION_MILLIS).putInt(socket.getReceiveBufferSize()), packet);
			return;
		}

		byte[] token = new byte[20];
		in.readFully(token);
		if (!Arrays.equals(token, tokens.get(session))) {
			send(error(session, UNKNOWN_SESSION), packet);
			return;
		}

		if (type == 0x0201) {
			int size = in.readInt();
			int rate = in.readUnsignedShort();
			int count = in.readInt();
			SocketAddress client = packet.getSocketAddress();
			new Thread(() -> sendDownload(client, session, size, rate, count)).start();
			return;
		}

		if (type == 0x0206) {
			in.skipBytes(6); // packet size and rate: the upload's packets tell them
			long key = random.nextLong();
			uploads.put(key, new Upload(session, in.readInt()));
			send(ByteBuffer.allocate(18).putShort((short) 0x0207).putLong(session).putLong(key), packet);
			return;
		}

		Upload upload = uploads.get(in.readLong());
		if (upload == null || upload.session != session) {
			send(error(session, UNKNOWN_KEY), packet);

		} else if (type == 0x0208) {
			upload.record(arrivalTime, packet.getLength());

		} else if (type == 0x0209) {
			int from = in.readByte() * PAGE_SLICES;
			ByteBuffer page = upload.results(0x020A, session, PAGE_SLICES, from);
			send(page, packet);
		}
	}


	private ByteBuffer error(long session, int code) {
		return ByteBuffer.allocate(14).putShort((short) 0x0203).putLong(session).putInt(code);
	}


	private void send(ByteBuffer data, DatagramPacket to) throws IOException {
		socket.send(new DatagramPacket(data.array(), data.position(), to.getSocketAddress()));
	}


	/**
	 * Sends count packets [0x0202][session], padded to size bytes, rate packets a second.
	 */
	private void sendDownload(SocketAddress client, long session, int size, int rate, int count) {
		byte[] data = new byte[Math.max(size, 10)];
		ByteBuffer.wrap(data).putShort((short) 0x0202).putLong(session);
		long start = System.nanoTime();
		try {
			for (int i = 0; i < count; i++) {
				long wait = start + i * 1000000000L / rate - System.nanoTime();
				if (wait > 0)
					Thread.sleep(wait / 1000000, (int) (wait % 1000000));
				socket.send(new DatagramPacket(data, data.length, client));
			}
		} catch (Exception e) {
			// the server was closed
		}
	}


	private void handleResultRequest(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		Upload upload = uploads.get(Long.parseLong(query.substring(query.indexOf("key=") + 4)));
		if (upload == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			upload.awaitEnd();
			ByteBuffer body = upload.results(-1, 0, Integer.MAX_VALUE, 0);
			exchange.sendResponseHeaders(200, body.position());
			exchange.getResponseBody().write(body.array(), 0, body.position());
		}
		exchange.close();
	}


	/**
	 * One upload: its packets' arrival, summed per millisecond after the first.
	 */
	private static class Upload {
		long session;
		int count;
		int received;
		long first;
		long last;
		long bytes;
		List<int[]> slices = new ArrayList<int[]>(); // {ms, bytes}

		Upload(long session, int count) {
			this.session = session;
			this.count = count;
		}

		synchronized void record(long arrivalTime, int length) {
			if (received == 0)
				first = arrivalTime;
			int elapsed = (int) (arrivalTime - first);
			if (slices.isEmpty() || slices.get(slices.size() - 1)[0] != elapsed)
				slices.add(new int[] {elapsed, 0});
			slices.get(slices.size() - 1)[1] += length;
			received++;
			last = arrivalTime;
			bytes += length;
		}

		/**
		 * The client asks for results right after its last packet: waits until all count packets
		 * are in, or none came for a second.
		 */
		synchronized void awaitEnd() {
			while (received < count && System.currentTimeMillis() - last < 1000) {
				try {
					wait(10);
				} catch (InterruptedException e) {}
			}
		}

		/**
		 * The results with up to pageSlices slices from slice from on. A type of -1 leaves out the
		 * UDP header (type, session) and the page count, as the HTTP answer has them.
		 */
		synchronized ByteBuffer results(int type, long session, int pageSlices, int from) {
			int to = (int) Math.min(slices.size(), (long) from + pageSlices);
			ByteBuffer b = ByteBuffer.allocate(38 + 8 * Math.max(0, to - from));
			if (type != -1)
				b.putShort((short) type).putLong(session);
			int pages = type == -1 ? 0 : Math.max(1, (slices.size() + pageSlices - 1) / pageSlices);
			b.putLong(last - first).putLong(bytes).putShort((short) ((count - received) * 10000L / count))
					.put((byte) 0).put((byte) pages).putInt(slices.size()).putInt(from);
			for (int i = from; i < to; i++)
				b.putInt(slices.get(i)[0]).putInt(slices.get(i)[1]);
			return b;
		}
	}
}
