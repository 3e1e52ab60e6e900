/*
 * Runs a UDP capacity test against a server for one of three modes: download, upload, or both. The
 * caller must call handshake() first; it stores the server's token, start and end times and buffer
 * size. start() then runs run() on a worker thread. In download mode the thread requests a packet
 * stream and buckets arrivals by millisecond. In upload and both modes it sends paced packets,
 * then fetches the server's measurements over HTTP, falling back to UDP pages. Results go into the
 * shared arrays, resultIndex and lossPercent, which the getters read while the thread runs or
 * after it has finished.
 */
package weltavia.capacity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

public class UDPSpeedClient implements Runnable {

	/**
	 * Values for testMode; run() sends only DOWNLOAD_MODE down the receive path, and UPLOAD_MODE
	 * and BOTH_MODE differ only in the flag byte of the begin-upstream request.
	 */
	public static final int DOWNLOAD_MODE = 1;
	public static final int UPLOAD_MODE = 2;
	public static final int BOTH_MODE = 3;
	
	/**
	 * Set by start() and cleared in run()'s finally block, so isRunning() reports whether a worker
	 * is still alive.
	 */
	private Thread workerThread;
	/**
	 * Cleared by stop(); the send and receive loops check it so they end early.
	 */
	private boolean running;
	/**
	 * Opened by run() for the test itself; stop() closes it, which also unblocks a pending
	 * receive.
	 */
	private DatagramSocket socket;
	private String host;
	private InetAddress address;
	private int port;
	/**
	 * Becomes true after the HTTP result fetch fails, so later upstream runs on this object go
	 * straight to UDP paging.
	 */
	private boolean useUdpResults;
	private URL baseUrl;
	
	/**
	 * Random-ish 64-bit id sent in every request; replies whose echoed id differs are ignored
	 * during download.
	 */
	private long sessionId;
	/**
	 * The 20-byte token taken from the handshake reply; null means no handshake has succeeded, and
	 * run() then does nothing.
	 */
	private byte[] token;
	/**
	 * Key returned in the begin-upstream reply; it names this upload's results in the data packets
	 * and in both result requests.
	 */
	private long resultKey;
	private long serverEndTime;
	private long serverStartTime;
	private int serverBufferSize;

	// test parameters
	private int packetSize;
	private int packetRate;
	private int packetCount;
	private int testMode;
	
	/**
	 * Arrival times in milliseconds since the first counted packet, one entry per distinct
	 * millisecond slot.
	 */
	private long[] arrivalTimes;
	/**
	 * Bytes received in the matching arrivalTimes slot.
	 */
	private int[] byteCounts;
	/**
	 * Percentage from 0 to 100; upstream sets it to 100 until the server's figure, sent in
	 * hundredths, is read.
	 */
	private float lossPercent;
	private long firstArrivalTime;
	private long serverElapsedTime;
	private long serverBytesReceived;
	private DatagramPacket lastReceivedPacket;
	/**
	 * Index of the last slot in use, so the getters expose resultIndex + 1 entries.
	 */
	private int resultIndex;
	
	/**
	 * Stays -1 unless the server answers with a 0x0203 error packet.
	 */
	private int serverErrorCode = -1;
	/**
	 * Reset to now plus timeoutMillis at start and at each upstream phase; in this class only its
	 * getter reads it.
	 */
	private long timeoutDeadline = 0;
	private long timeoutMillis = 0;
	
	
	public UDPSpeedClient(String host, int port, URL baseUrl) {
		this.host = host;
		this.port = port;
		this.baseUrl = baseUrl;
		sessionId = generateSessionId();
	}
	
	
	/**
	 * Same as the three-argument constructor, but also stores the test parameters in one step.
	 */
	public UDPSpeedClient(String host, int port, URL baseUrl, int packetSize,
			int packetRate, int packetCount, int testMode, long timeoutMillis) {
		
		this(host, port, baseUrl);
		
		setTestParameters(packetSize, packetRate, packetCount, testMode, timeoutMillis);
	}


	public void setTestParameters(int packetSize, int packetRate, int packetCount, int testMode, long timeoutMillis) {
		this.packetSize = packetSize;
		this.packetRate = packetRate;
		this.packetCount = packetCount;
		this.testMode = testMode;
		this.timeoutMillis = timeoutMillis;
	}

	
	public long getServerEndTime() {
		return serverEndTime;
	}
	
	
	public long getServerStartTime() {
		return serverStartTime;
	}
	
	
	public int getServerBufferSize() {
		return serverBufferSize;
	}
	
	
	public long getTimeoutDeadline() {
		return timeoutDeadline;
	}
	
	
	/**
	 * Builds eight bytes, each a random value XORed with the current low byte of t. t is shifted
	 * right four bits after each byte, so successive bytes mix in overlapping time bits.
	 */
	private static long generateSessionId() {
		
		// milliseconds within the current hour
		int t = (int) (System.currentTimeMillis() % (1000*60*60));
		
		long r = 0;
		for (int i = 0; i < 8; i++) {
			
			// combine one random byte with the low byte of the time
			r = (r << 8) | (((int) (Math.random() * 0xff) ^ t) & 0xff);
			
			// advance to next hex digit
			t >>= 4;
		}
		// Eight shifts of 8 bits fill all 64 bits, and the first byte ends up as the most
		// significant.
		return r;
	}
	
	
	/**
	 * Sends a 10-byte init request (type 0x0204 plus the session id) from a short-lived socket. It
	 * accepts the first reply of at least 50 bytes with type 0x0205 and the same id. That size is
	 * 2 + 8 + 20 token + 8 + 8 + 4. Returns false if none arrives.
	 */
	public boolean handshake() {
     
		DataOutputStream outstream = null;
        DataInputStream instream = null;
        DatagramSocket sock = null;
		try {
	        // build 'init packet' packet
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			outstream = new DataOutputStream(baos);
	        outstream.writeShort(0x0204);
	        outstream.writeLong(sessionId);

	        address = InetAddress.getByName(host);
	        DatagramPacket packet = new DatagramPacket(baos.toByteArray(), baos.size(), address, port);
	        
	        // try each timeout value until successful
	        sock = new DatagramSocket();
	        DatagramPacket response = new DatagramPacket(new byte[1024], 1024);
	        byte[] buffer;
	        // Three attempts with receive timeouts of 1, 2 and 3 seconds, so the request is sent
	        // again after each silent wait; any exception just moves to the next attempt.
	        for (int i = 0; i < 3; i++) {
	        	try {
	        		sock.setSoTimeout((i + 1) * 1000);
	        		
	        		// dispatch the packet
	        		sock.send(packet);
	        		
	        		// wait for response
	        		sock.receive(response);
	            		
	        		// check for correct type of packet to init stream
	        		buffer = response.getData();
	        		// Short or wrong-type replies leave instream null, which both continues the
	        		// retry loop and makes the code below report failure.
	        		instream = response.getLength() >= 50 ? new DataInputStream(new ByteArrayInputStream(buffer)) : null;
	        		if (instream != null && instream.readShort() == 0x0205 && instream.readLong() == sessionId)
	        			break;
        			else {
	        			try {
	        				instream.close();
	        			} catch (Exception e) {}
						instream = null;
        			}
	
	        	} catch (Exception e) {}
	        }
	        
	        if (instream != null) {
			
				// parse token
				byte[] token = new byte[20];
		        // The fields below are read in this order only after the type and id have already
		        // been consumed from the same stream.
		        instream.read(token, 0, 20);

		        serverStartTime = instream.readLong();
		        serverEndTime = instream.readLong();
		        serverBufferSize = instream.readInt();
		        this.token = token;
				return true;
			} else {
				return false;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		
		} finally {
        	try { sock.close(); } catch (Exception e) {}
			try { outstream.close(); } catch (Exception e) {}
			try { instream.close(); } catch (Exception e) {}
		}
	}

	
	public boolean hasToken() {
		return token != null;
	}
	
	
	/**
	 * Stops any previous worker first so two threads never share the socket and result fields,
	 * then clears results before the new thread starts.
	 */
	public void start() {
		stop();
		
		// reset results data
		arrivalTimes = null;
		byteCounts = null;
		lossPercent = 0;
		firstArrivalTime = 0;
		resultIndex = 0;
		serverErrorCode = -1;
		// Restarted again by each upstream phase and by each UDP result page.
		timeoutDeadline = System.currentTimeMillis() + timeoutMillis;

		// start the thread
		running = true;
		workerThread = new Thread(this);
		workerThread.setPriority(Thread.MAX_PRIORITY);
		workerThread.start();
	}
	
	/**
	 * Closing the socket makes a blocked receive throw, and the interrupt wakes a sleeping sender,
	 * so join() can return promptly.
	 */
	public void stop() {
		running = false;
		try { socket.close(); } catch (Exception e) {}
		try { workerThread.interrupt(); } catch (Exception e) {}
		try { workerThread.join(); } catch (Exception e) {}
	}
	
	
	/**
	 * While slots remain unused, returns a copy of the first resultIndex + 1 entries. For example,
	 * a 100-slot array with resultIndex 9 gives 10 values. Once the worker has finished, the copy
	 * replaces the stored array so later calls skip the copying.
	 */
	public long[] getArrivalTimes() {

		// slightly costly - if array contains extra entries (empties  
		// from before) truncate duplicates to get clean array
		if (arrivalTimes != null 
        	&& arrivalTimes.length != (resultIndex + 1)) {

			// truncate and update main array if finished
			long[] truncated = new long[Math.min(arrivalTimes.length, resultIndex + 1)];
			System.arraycopy(arrivalTimes, 0,	truncated, 0, truncated.length);
			if (!isRunning())
				arrivalTimes = truncated;
			return truncated;
		}
		
		return arrivalTimes;
	}
	
	public int[] getByteCounts() {

		// slightly costly - if array contains extra entries (empties  
		// from before) truncate duplicates to get clean array
		if (byteCounts != null 
        	&& byteCounts.length != (resultIndex + 1)) {

			// truncate and update main array if finished
			int[] truncated = new int[Math.min(arrivalTimes.length, resultIndex + 1)];
			System.arraycopy(byteCounts, 0,	truncated, 0, truncated.length);
			if (!isRunning())
				byteCounts = truncated;
			return truncated;
		}
		
		return byteCounts;
	}
	
	public float getLossPercent() {
		return lossPercent;
	}
	public long getServerElapsedTime() {
		return serverElapsedTime;
	}
	public long getServerBytesReceived() {
		return serverBytesReceived;
	}
	public int getServerErrorCode() {
		return serverErrorCode;
	}
	
	/**
	 * Relies on run() clearing workerThread when it exits, whether it ends normally or with an
	 * exception.
	 */
	public boolean isRunning() {
		return workerThread != null;
	}
	
	
	/**
	 * Opens a fresh socket with 128 KB buffers and picks the direction from testMode. The finally
	 * block always closes the socket and marks the worker as finished.
	 */
	public void run() {
		if (token == null) {
			return;
		}
		
		try {
			socket = new DatagramSocket();
			
			// make sure we have big buffers
			socket.setReceiveBufferSize(128 * 1024);
			socket.setSendBufferSize(128 * 1024);

			if (testMode == DOWNLOAD_MODE) {
			
				// downstream
				runDownstream(); 
			   
		    } else {
			
			  // upstream or both mode
			  runUpstream();
		    }
			
		} catch (Exception e) {
			e.printStackTrace();
			
		} finally {
			try { socket.close(); } catch (Exception e) {}
			workerThread = null;
		}
	}
	
	
	/**
	 * Runs three phases in order, resetting the deadline before each one: request, paced send,
	 * fetch results. The later phases run only if the server accepted the begin request, because
	 * they need resultKey.
	 */
	private void runUpstream() throws IOException {
		
		// full loss until the results are known
		lossPercent = 100;
		
		// tell the server to expect upstream packets
		timeoutDeadline = System.currentTimeMillis() + timeoutMillis;
		if (sendBeginUpstream()) {
		
			// send the upstream packets
			timeoutDeadline = System.currentTimeMillis() + timeoutMillis;
			sendUpstreamData();
			
			// get results of upstream test
			timeoutDeadline = System.currentTimeMillis() + timeoutMillis;
			fetchUpstreamResults();
		}
	}
	
	
	/**
	 * Sends type 0x0206 with the id, token, packet size (int), rate (only its low 16 bits), count
	 * (int) and a flag byte. The flag is 1 for both mode and 0 for upload only. Each of up to
	 * three attempts resends the request and waits 4 seconds per receive.
	 */
	private boolean sendBeginUpstream() throws IOException {
		
		byte[] buffer = null;
		
		DataOutputStream outstream = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			outstream = new DataOutputStream(baos);
	        outstream.writeShort(0x0206);
	        outstream.writeLong(sessionId);
	        outstream.write(token);
	        
	        outstream.writeInt(packetSize);
	        outstream.writeShort(packetRate);
	        outstream.writeInt(packetCount);
	        // Any mode other than UPLOAD_MODE, in practice BOTH_MODE, sets the flag to 1.
	        outstream.writeByte(testMode != UPLOAD_MODE ? 1 : 0);
	        
	        buffer = baos.toByteArray();
			
		} finally {
			try { outstream.close(); } catch (Exception e) {}
		}
		
		
		// send packet (try three times)
		for (int i = 0; buffer != null && i < 3; i++) {
			
			// send begin upstream packet
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length, address, port);
			socket.send(packet);
		
			// listen for response. key + timeout
			socket.setSoTimeout(4 * 1000);
			
			// prep response packet
			DatagramPacket response = new DatagramPacket(new byte[1024], 1024);
			DataInputStream instream = null;
			try {
				
				// read response info (skip if wrong packet type)
				while(true) {
					socket.receive(response); 
					// Saved so echoPacket() sends the upload to whatever address and port this
					// reply came from.
					lastReceivedPacket = response;
					instream = new DataInputStream(new ByteArrayInputStream(response.getData()));
					int type = instream.readShort();
					instream.readLong(); // session id
					// An error packet ends all attempts at once; other unknown types are skipped
					// without resending, and a receive timeout drops to the catch block and the
					// next attempt.
					if (type == 0x0203) {
						serverErrorCode  = instream.readInt();
						System.out.println("server error: " + serverErrorCode);
						return false;					
					}
					if (type == 0x0207) {
						break;
					}
				}
				
				resultKey = instream.readLong();
				return true;
        	
        	} catch (Exception e) {
        		System.out.println("ERROR Sending 'begin upstream' packet");
        		e.printStackTrace();
        		
        	} finally {
        		try { instream.close(); } catch (Exception e) {}
			}
		}
		
		return false;
	}
	
	
	/**
	 * Builds one packet and sends it packetCount times on an absolute schedule. The packet is type
	 * 0x0208, id, token, result key and zero padding, 10 + 20 + 8 = 38 header bytes, so packetSize
	 * 1000 adds 962 padding bytes.
	 */
	private void sendUpstreamData() throws IOException {
	
		// build the base packet data
		DataOutputStream outstream = null;
		byte[] padding = new byte[128 * 1024];
		int paddingPos = 0;
		long start = System.currentTimeMillis();
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			outstream = new DataOutputStream(baos);
	        outstream.writeShort(0x0208);
	        outstream.writeLong(sessionId);
	        outstream.write(token);
	        outstream.writeLong(resultKey);
	        
	        // prepare padding data
	        int remaining = packetSize - 10 /*header*/ - 20 /*token*/ - 8 /*result key*/;
			// Padding is split only when remaining exceeds what is left of the 128 KB array;
			// smaller sizes take the else branch, and a packetSize under 38 adds no padding.
			if (remaining > 0 && (padding.length - paddingPos - 1) < remaining) {
				int len1 = padding.length - paddingPos - 1; // - 1 accounts for pos 0 offset
				outstream.write(padding, paddingPos, len1);
				outstream.write(padding,  paddingPos = 0, remaining - len1);
				
			} else if (remaining >= 0) {
				outstream.write(padding, paddingPos, remaining);
				paddingPos += remaining;
			}

			// calculate size and sleep timing
			byte[] buffer = baos.toByteArray();
			
            // draw packets from as high-res a timer as possible
            int seqno = 0;
            long waitNanos = 0;
            long nanostarttime = System.nanoTime();
            
            // Interval between packets: at a rate of 100 this is 10,000,000 ns, so packet n is due
            // 10n ms after the first.
            long nanosPerPacket = 1000 * 1000000 / packetRate;
			// Ends early when stop() clears running; if sending falls behind, waitNanos is
			// negative and packets go out back to back until the schedule catches up.
			for (; running && seqno < packetCount; seqno++) {
				
            	// calculate sleep time (calculated as absolute so small errors don't drift the whole sequence off)
            	waitNanos = seqno * nanosPerPacket - (System.nanoTime() - nanostarttime);
            	
            	// only sleep if we need to
            	if (waitNanos > 0) {
                	try {
						sleepNanos(waitNanos);
					} catch (Exception e) {}
                }

            	// send the packet
                echoPacket(buffer);
			}
			
			System.out.println("finished sending " + seqno + " of " + packetCount + " upstream packets in "
					+ (System.currentTimeMillis() - start) + " ms" + (running ? "" : " thread terminate"));
			
		} finally {
			try { outstream.close(); } catch (Exception e) {}
		}
	}
	

	/**
	 * Loops on short sleeps until System.nanoTime() passes the end time, so an early wake-up or an
	 * interrupt does not cut the wait short.
	 */
	private static void sleepNanos(long nanoDuration) {
		long end = System.nanoTime() + nanoDuration;
	    int sleepSliceNanos = (int)(end / 10);
		do {
			try {
				Thread.sleep(0, sleepSliceNanos);
			} catch (Exception e) {				
			}
		} while(System.nanoTime() < end);
	}
	
	
	/**
	 * Reads the server's upload results over HTTP using resultKey. The reply holds elapsed time,
	 * bytes, loss in hundredths, two skipped bytes, a result count and a start index, then 8-byte
	 * pairs of arrival time and byte count. On any error it marks UDP mode and fetches over UDP
	 * instead.
	 */
	private boolean fetchUpstreamResults() throws IOException {
	
		// see if we want to fetch via UDP
		if (useUdpResults)
			return fetchResultsOverUdp();
		
		long[] arrivalTimes = null;
		int[] byteCounts = null;
		int len = 0;
		int pagestart = 0;
		
		System.out.println("started downloading upstream results...");
		
		DataInputStream instr = null;
		try {
			
	        // build url and open connection
			URL url = new URL(baseUrl, "/myspeed/plugin/capacity/getupstreamresult?key=" + resultKey);
			URLConnection urlConn = url.openConnection();
			instr = new DataInputStream(url.openStream());
			
			// read in values in the correct order as defined by the protocol
			long elapsedtime		= instr.readLong();
			long bytes				= instr.readLong(); 
			short lossHundredths 		= instr.readShort(); 
			instr.readByte();	// skipped
			instr.readByte();	// skipped
			int results				= instr.readInt();
			pagestart				= instr.readInt();
			
			// The rest is array data. from content length, calculate number of
			// available bytes for array data
			len = urlConn.getContentLength() - 34;
			// Caps the array at the number of packets sent; with zero results the arrays stay null
			// and the fill loop does nothing.
			results = Math.min(results, packetCount);
			if (arrivalTimes == null && results > 0) {
				arrivalTimes = new long[results];
				byteCounts = new int[results];
			}
			
			// fill values in
			for (int j = 0; arrivalTimes != null && pagestart < arrivalTimes.length && j < len; pagestart++, j += 8) {
				arrivalTimes[pagestart] = instr.readInt();
				byteCounts[pagestart] = instr.readInt();
			}
			
			this.serverElapsedTime = elapsedtime;
			this.serverBytesReceived = bytes;
			this.arrivalTimes = arrivalTimes; 
			this.byteCounts = byteCounts;
			// Points resultIndex at the last slot so the getters return the whole array without
			// copying.
			this.resultIndex = this.arrivalTimes == null ? 0 : this.arrivalTimes.length - 1;
			this.lossPercent = lossHundredths / 100.0F;
			
			System.out.println("result: elapsed=" + elapsedtime + ", bytes=" + bytes + ", loss=" + lossHundredths + ", results=" + results + ", pagestart=" + pagestart + ", remain=" + len + ", timeslen=" + (arrivalTimes == null ? -1 : arrivalTimes.length));
						
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
			// Sticky switch: later upstream runs on this object skip HTTP entirely.
			useUdpResults = true;
			return fetchResultsOverUdp();
		
		} finally {
			try { instr.close(); } catch (Exception e) {}
		}
	}
	
	
	/**
	 * Requests result pages with type 0x0209 carrying the page number. The first reply's page
	 * count sets how many pages to fetch. Each page gets up to three 4-second tries. Pairs are
	 * written into the arrays starting at the reply's start index.
	 */
	private boolean fetchResultsOverUdp() throws IOException {
         
		// Starts at 1 so the first request goes out; each 0x020A reply overwrites it with the
		// server's page total, which can extend the loop.
		int totalPages = 1;
		long[] arrivalTimes = null;
		int[] byteCounts = null;
		long elapsedtime = 0;
		long bytes = 0;
		int len;
		short loss = 0;
		int pagestart;
		
		for (int i = 0; i < totalPages; i++) {
			
			// reset timer
			timeoutDeadline = System.currentTimeMillis() + timeoutMillis;
			
			// prepare get packet info request
			byte[] buffer = null;
			DataOutputStream outstream = null;
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				outstream = new DataOutputStream(baos);
				outstream.writeShort(0x0209);
		        outstream.writeLong(sessionId);
		        outstream.write(token);
		        outstream.writeLong(resultKey);
		        outstream.writeByte(i);
		        buffer = baos.toByteArray();
			
			} finally {
				try { outstream.close(); } catch (Exception e) {}
			}
			
	        // try up to three times until successful
			for (int j = 0; buffer != null && j < 3; j++) {
	
	        	// send the request packet
        		DatagramPacket packet = new DatagramPacket(buffer, buffer.length, address, port);
        		// After three failed tries the loop moves on to the next page, so missing pages
        		// just leave zero entries in the arrays.
        		socket.send(packet);
        		socket.setSoTimeout(4 * 1000);
        		
				// prep response packet
				DatagramPacket response = new DatagramPacket(new byte[16 * 1024], 16 * 1024);
				
				DataInputStream instream = null;
		        try {
					
        			// wait for response. skip if wrong packet type
		        	while(true) {
		        		socket.receive(response); 
		        		instream = new DataInputStream(new ByteArrayInputStream(response.getData()));
						int type = instream.readShort();
						instream.readLong(); // session id
						if (type == 0x0203) {
							serverErrorCode  = instream.readInt();
							return false;					
						}
						if (type == 0x020A)
							break;
        			}
					
		        	elapsedtime = instream.readLong();
		        	bytes = instream.readLong(); 
		        	loss = instream.readShort(); 
		        	instream.readByte();	// skipped
			        totalPages = instream.readByte();	
		        	int results = instream.readInt();
		        	pagestart = instream.readInt();
		        	// The number of bytes after a 34-byte offset sets how many 8-byte pairs the
		        	// loop below reads, and filling also stops at the end of the arrays.
		        	len = response.getLength() - 34;
		        	results = Math.min(results, packetCount);
		        	if (arrivalTimes == null && results > 0) {
						arrivalTimes = new long[results];
						byteCounts = new int[results];
					}
		        	
					// fill values in
					for (int q = 0; arrivalTimes != null && pagestart < arrivalTimes.length && q < len; pagestart++, q += 8) {
						arrivalTimes[pagestart] = instream.readInt();
						byteCounts[pagestart] = instream.readInt();
					}
					
          
		        } catch (Exception e) {
					e.printStackTrace();
					// A parse or timeout error retries the same page by resending the request.
					continue;
		        
		        } finally {
		        	try { instream.close(); } catch (Exception e) {}
		        }
		        
		        // Reached only after a page has been parsed, so no further tries are made for it.
		        break;
			}
		}
		
		// Stores whatever was collected and reports success, even when some pages were never
		// received.
		serverElapsedTime = elapsedtime;
		serverBytesReceived = bytes;
		this.arrivalTimes = arrivalTimes; 
		this.byteCounts = byteCounts;
		this.resultIndex = this.arrivalTimes == null ? 0 : this.arrivalTimes.length - 1;
		this.lossPercent = loss / 100.0F;
		
		return true;
	}
	
	
	/**
	 * Sends to the source of the begin-upstream reply rather than to the configured port. Nothing
	 * is sent if no reply was recorded, and send errors are ignored so one failure does not stop
	 * the schedule.
	 */
	private void echoPacket(byte[] buffer) {
		if (lastReceivedPacket != null) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length, 
				lastReceivedPacket.getAddress(), lastReceivedPacket.getPort());
			try {
				socket.send(packet);
			} catch (Exception e) {}
		}
	}
	
	
	/**
	 * Asks the server to start sending, then counts matching packets until packetCount arrive,
	 * stop() clears running, or an error ends the receive. Loss is computed in the finally block,
	 * so a cut-short run still reports it: 95 of 100 packets gives 5.0; a packetCount of zero
	 * gives NaN.
	 */
	private void runDownstream() throws IOException{
		
		int packetsReceived = 0;
		try {
		
			// send the initial 'begin downstream' packet
			if (!sendBeginDownstream())
				return;

			// stop() may have run while the request was being sent; checking here avoids blocking
			// on receive.
			if (!running)
				return;
			
			// prepare packet buffer
			byte[] buffer = new byte[65535];
			// One 65535-byte buffer is reused for each datagram, which covers the largest UDP
			// payload; each packet is handled before the next receive overwrites it.
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

			// prepare array for arrival times of packets
			arrivalTimes = new long[packetCount]; 
			byteCounts = new int[packetCount];
			
        	// wait for expected packets
        	while (running && packetsReceived < packetCount) {
				socket.receive(packet);
				if (handleDownstreamPacket(System.currentTimeMillis(), packet))
					packetsReceived++;
        	}

		} finally {	
        	this.lossPercent = ((packetCount - packetsReceived) * 100f) / packetCount;
		}
	}

	
	/**
	 * Accepts only type 0x0202 packets with this session id. It groups them by whole milliseconds
	 * since the first accepted one. Packets at +0, +0 and +3 ms give slot 0 (elapsed 0, both
	 * lengths summed) and slot 1 (elapsed 3). A matching 0x0203 packet stores the error code and
	 * throws, which ends the download.
	 */
	private boolean handleDownstreamPacket(long arrivalTime, 
			DatagramPacket packet) throws IOException {
		
		DataInputStream instream = null;
		try {
			// check for valid server packet
			instream = new DataInputStream(new ByteArrayInputStream(packet.getData()));
			// The stream reads from the shared receive buffer, which is overwritten by the next
			// receive, so parsing must finish first.
			int type = instream.readShort();
			long sid = instream.readLong();
			
			// check for server error
			if (sid == sessionId && type == 0x0203) {
				serverErrorCode  = instream.readInt();
				throw new IOException();
			}
			
			if (sid != sessionId || type != 0x0202)
				return false;

			// record base arrival time?
			if (this.firstArrivalTime == 0)
				firstArrivalTime = arrivalTime;			
			
			// record arrival time
			int elapsed = (int)(arrivalTime - firstArrivalTime);

			// see if we entering new result time slice
			if (arrivalTimes[resultIndex] != elapsed) {
				// The first packet has elapsed 0, which matches the zeroed slot 0, so it stays at
				// index 0; only a new millisecond moves to a new slot.
				resultIndex++;
			}

			// append info to results
			if (resultIndex < arrivalTimes.length) {
				
				// record arrival time (relative to start)
				arrivalTimes[resultIndex] = elapsed;
				// Packets after the last slot are still counted as received but no longer
				// recorded.
				byteCounts[resultIndex] += packet.getLength();
			}

			return true;
			
		} finally {
			try { instream.close(); } catch (Exception e) {}
		}
	}

	
	/**
	 * Sends type 0x0201 with the id, token, packet size, rate (low 16 bits) and count once,
	 * without waiting for a reply. The data stream that follows arrives on the same socket.
	 * Returns false if building or sending fails.
	 */
	private boolean sendBeginDownstream() {
		
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			DataOutputStream outstream = new DataOutputStream(baos);
            outstream.writeShort(0x0201);
            outstream.writeLong(sessionId);
            outstream.write(token);
            
            outstream.writeInt(packetSize);
            outstream.writeShort(packetRate);
            outstream.writeInt(packetCount);
            
            byte[] baosBytes = baos.toByteArray();
			DatagramPacket packet = new DatagramPacket(baosBytes, baosBytes.length, address, port);
			socket.send(packet);
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
	
		} finally {
			try { baos.close(); } catch (Exception e) {}
		}
		
		// Success means only that the request was sent; runDownstream() learns of server errors
		// from the packets that follow.
		return true;
	}
	
}
