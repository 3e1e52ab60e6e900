/*
 * Runs a timed DNS probe against up to three name servers and reports failure rates, query latency
 * and round-trip figures. runTest resolves the hosts and sizes per-server result arrays to
 * duration/interval rounds. Each round queries server one through DU, and servers two and three
 * through MGF and OGF when their host options are set; each query goes over UDP under a MyTimer,
 * optionally followed by RTT measurements. After each round it sends a message built from server
 * one to the engine, then sleeps for interval. The three query paths share queryType, lastReply
 * and the running flag, and each owns a socket field that XV can close from the timer's thread;
 * getResults and getDetailResults read the arrays that runTest filled.
 */
package weltavia.dnsns;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;

import myspeedserver.rta.AgentTest;
import myspeedserver.rta.ErrorCode;
import myspeedserver.rta.IP;
import myspeedserver.rta.RTAPluginTest;

/**
 * Implements IMyTimer so that the MyTimer created for each round can call back into XV with this
 * object.
 */
public class DnsTest extends RTAPluginTest implements IMyTimer {
    /**
     * Set by runTest and cleared by stopTest and XV; runTest checks it before each round, and the
     * sendQuery methods check it after sending and after receiving.
     */
    private boolean running;
    /**
     * One socket per server, kept in fields rather than locals so that XV can close them from
     * another thread while receive is blocked; each query makes a new socket, and DU, MGF or OGF
     * close it afterward.
     */
    private DatagramSocket socketOne = null;
    private DatagramSocket socketTwo = null;
    private DatagramSocket socketThree = null;
    /**
     * Overwritten by every sendQuery method, so it holds the most recent reply from whichever
     * server answered last.
     */
    private DnsReply lastReply = null;
    private MyTimer timer; 

    /**
     * Filled in runTest from host1..host3; when name resolution fails, each keeps the host text
     * itself.
     */
    private String host1Ip;
    private String host2Ip;
    private String host3Ip;

    private String host1;
    private String host2;
    private String host3;

    private String instanceId;
    private int testSpecId;

    /**
     * When qname parses as a dotted four-part number, the sendQuery methods send a reverse lookup
     * instead of a name lookup.
     */
    private String qname;
    /**
     * Only the exact text "true" turns on the TCP probe before each query.
     */
    private String check;
    private int interval;
    private int timeout;
    private long duration;
    private int rttNumTests;
    private int rttPort;

    /**
     * Per-round results for server one, indexed by round number and allocated by runTest with one
     * slot per round; reports replace a failed round's values with -1 or "-".
     */
    private float[] latencyOne = null;
    private int[] failureOne = null;
    private String[] nsResultOne = null;
    private String[] nsPacketOne = null;
    private int[] rttMinOne = null;
    private int[] rttMaxOne = null;
    private int[] rttAvgOne = null;

    private float[] latencyTwo = null;
    private int[] failureTwo = null;
    private String[] nsResultTwo = null;
    private String[] nsPacketTwo = null;
    private int[] rttMinTwo = null;
    private int[] rttMaxTwo = null;
    private int[] rttAvgTwo = null;

    private float[] latencyThree = null;
    private int[] failureThree = null;
    private String[] nsResultThree = null;
    private String[] nsPacketThree = null;
    private int[] rttMinThree = null;
    private int[] rttMaxThree = null;
    private int[] rttAvgThree = null;
    /**
     * Shared by all three sendQuery methods and passed to GGF along with the reply; 1 is the DNS A
     * record type and 12 the PTR type.
     */
    private int queryType = 1;

    /**
     * Kept as a double so the per-round fraction isn't rounded; getPercentComplete truncates it
     * only when read.
     */
    private double percentComplete;
    
    /**
     * Result codes stored in the failure arrays: MH after a reply has been parsed, CX when the TCP
     * probe finds no listener, OHF when a query returns false or throws; every report treats any
     * other value, including the initial 0, as a failure.
     */
    public static final int MH = 9000;
    public static final int CX = 9001;
    public static final int OHF = 9002;
    public static final int TV = 9003;

    public DnsTest(Hashtable globals, AgentTest spec) {
        super(globals, spec);
        instanceId = spec.getInstanceId();
        testSpecId = spec.getTestSpecId();
        host1 = getTestOption("host", "localhost");
        host2 = getTestOption("host2", "");
        host3 = getTestOption("host3", "");
        qname = getTestOption("name", null);
        check = getTestOption("check", "false");
        interval = getTestOption("interval", 10000);
        timeout = getTestOption("timeout", 8000);
        // The option is in minutes: the default 5 gives 60 × 1000 × 5 = 300000 ms.
        duration = 60 * 1000 * getTestOption("duration", 5);
        rttNumTests = getTestOption("rttnumtests", 4);
        rttPort = getTestOption("rttport", 0);
        // 0, which is also the default, selects port 53.
        rttPort = (rttPort == 0 ? 53 : rttPort);
    }

    public int getTestTimeout() {
        // The cast binds to duration before the division: 300000 ms gives 300000 / 1000 × 2 = 600.
        return (int) duration / 1000 * 2; // twice the test duration, in seconds
    }

    public void stopTest() {
        running = false;
    }

    public ErrorCode getErrorCode() {
        // Always null; outcomes are carried by the failure codes in the result strings instead.
        return null;
    }

    public int getPercentComplete() {
        // Truncates toward zero, so a progress of 3.33 reads as 3.
        return (int) percentComplete;
    }

    /**
     * Returns whether a TCP connection to ip:port opens within 2000 ms; any exception, whether
     * from the name lookup or from connect, gives false. The round methods call it only when check
     * is "true", and always with port 53.
     */
    public boolean TZ(String ip, int port) {
        boolean isAlive = false;
        Socket socket = null;

        OUT("DnsTest serverListening check ip=" + ip + " port=" + port);
        try {
            InetAddress addr = InetAddress.getByName(ip);
            socket = new Socket();
            // bind(null) lets the system pick an ephemeral local address and port.
            socket.bind(null);
            socket.connect(new InetSocketAddress(addr, port), 2000);
            // Reached only after connect succeeds; with linger on, close blocks for up to 2
            // seconds while unsent data drains.
            socket.setSoLinger(true, 2);
            isAlive = true;
        } catch (Exception e) {
        }
        // Runs on both the success and the failure path, so any socket that was created gets
        // closed.
        try {
            if (socket != null)
                socket.close();
        } catch (Exception ex1) {
        }
        return isAlive;
    }

/**
* Splits a dotted IPv4 address into its four parts.
* <p>
* @return               the four parts, or null if the string does not
*                       contain exactly three dots or a part is not a number.
*/
    public static String[] FGF(String in) {
        boolean allOkSoFar = true;
        int[] dotIndexes = {-1, -1, -1};
        String[] ipDigits = new String[4];
        int dotIndex = -1;
        int dotCount = 0;

        // The first pass records up to three dot positions; a fourth dot sets failure, so
        // "1.2.3.4.5" gives null, and fewer than three dots, as in "1.2.3", is rejected just
        // below.
        while (true) {
            dotIndex = in.indexOf('.', dotIndex + 1);
            if (dotIndex == -1) break;
            if (dotCount == 3) { allOkSoFar = false; break; }
            dotIndexes[dotCount] = dotIndex;
            dotCount++;
        }

        if (!allOkSoFar || dotCount < 3)
            return null;

        dotIndex = -1;
        for (int i = 0; i < 4; i++) {
            if (allOkSoFar == false) break;
            try {
                ipDigits[i] = (i < 3) ? in.substring(dotIndex + 1, dotIndexes[i]) : in.substring(dotIndex + 1);
                // The parsed value is discarded and serves only as a check; an empty part, as in
                // "1..2.3", or a letter throws and makes the result null.
                Integer.parseInt(ipDigits[i]);
                if (i < 3) dotIndex = dotIndexes[i];
            } catch (NumberFormatException e) {
                allOkSoFar = false;
            }
        }

        return ((!allOkSoFar) ? null : ipDigits);
    }

    private boolean sendQuery1(String ip, String qname, int timeout, int seqno) throws IOException {
        DnsQuery query = null;
        InetAddress addr;
        // null means qname is not a dotted four-part number, so it is queried as a name.
        String[] digitStrings = FGF(qname);
        String ptrQname;

/*
* If target is IP then prepare DnsQuery to ask for IN-ADDR.ARPA information, else
* ask target for IP address.
*/
        if (digitStrings == null) {
           queryType = 1;
           query = new DnsQuery(null, qname, queryType, null);
        } else {
           ptrQname = digitStrings[3] + "." + digitStrings[2] + "."
              + digitStrings[1] + "." + digitStrings[0] + ".IN-ADDR.ARPA";
           queryType = 12;
           query = new DnsQuery(null, ptrQname, queryType, null);
        }
        // Stored in the field before the blocking calls so that XV can close it; DU closes it
        // after this method returns.
        socketOne = new DatagramSocket();
        addr = InetAddress.getByName(ip);
        byte[] requestBuf = query.OW();
        // Queries always go to port 53, while the RTT measurements use rttPort.
        DatagramPacket request = new DatagramPacket(requestBuf, requestBuf.length, addr, 53);
        // 512 bytes is the classic limit for a DNS message over UDP; a longer reply is cut to the
        // buffer size.
        int dnsPacketLength = 512;
        DatagramPacket response = new DatagramPacket( new byte[dnsPacketLength], dnsPacketLength );
        long t1 = System.currentTimeMillis();

        // A reply that has not arrived within timeout ms makes receive throw
        // SocketTimeoutException, an IOException that DU catches and records as OHF.
        socketOne.setSoTimeout(timeout);
        socketOne.send(request);
        // Rechecked after each network step, so a stop from stopTest or XV makes the method return
        // false, which DU records as OHF, instead of storing a result.
        if (!running) return false;
        socketOne.receive( response );
        if (!running) return false;
        long t2 = System.currentTimeMillis();

        // Copies only the received bytes, so DnsReply gets the exact reply length rather than the
        // whole 512-byte buffer.
        byte[] buf = new byte[response.getLength()];
        nsPacketOne[seqno] = response.getLength() <= 0 ? "n" : "y";
        System.arraycopy(response.getData(), 0, buf, 0, buf.length);
        lastReply = new DnsReply(null, buf);

        StringBuffer sb = new StringBuffer();
        // GGF receives the queryType that built the query; when it returns true its text is
        // stored, otherwise "no dns entry" is.
        if (lastReply.GGF(queryType, sb))
            nsResultOne[seqno] = sb.toString();
        else nsResultOne[seqno] = "no dns entry";

        // Written last, so MH appears only after every other slot for this round has been filled.
        failureOne[seqno] = MH;
        // t2 - t1 spans both send and receive; a reply within the same millisecond is recorded as
        // 1 ms.
        latencyOne[seqno] = Math.max(1L, t2 - t1);
        return true;
    }

    /**
     * Same steps as sendQuery1, using socketTwo and the server-two arrays.
     */
    private boolean sendQuery2(String ip, String qname, int timeout, int seqno) throws IOException {
        DnsQuery query = null;
        InetAddress addr;
        String[] digitStrings = FGF(qname);
        String ptrQname;

/*
* If target is IP then prepare DnsQuery to ask for IN-ADDR.ARPA information, else
* ask target for IP address.
*/
        if (digitStrings == null) {
           queryType = 1;
           query = new DnsQuery(null, qname, queryType, null);
        } else {
           ptrQname = digitStrings[3] + "." + digitStrings[2] + "."
              + digitStrings[1] + "." + digitStrings[0] + ".IN-ADDR.ARPA";
           queryType = 12;
           query = new DnsQuery(null, ptrQname, queryType, null);
        }
        socketTwo = new DatagramSocket();
        addr = InetAddress.getByName(ip);
        byte[] requestBuf = query.OW();
        DatagramPacket request = new DatagramPacket(requestBuf, requestBuf.length, addr, 53);
        int dnsPacketLength = 512;
        DatagramPacket response = new DatagramPacket( new byte[dnsPacketLength], dnsPacketLength );
        long t1 = System.currentTimeMillis();

        socketTwo.setSoTimeout(timeout);
        socketTwo.send(request);
        if (!running) return false;
        socketTwo.receive( response );
        if (!running) return false;
        long t2 = System.currentTimeMillis();

        byte[] buf = new byte[response.getLength()];
        nsPacketTwo[seqno] = response.getLength() <= 0 ? "n" : "y";
        System.arraycopy(response.getData(), 0, buf, 0, buf.length);
        lastReply = new DnsReply(null, buf);

        StringBuffer sb = new StringBuffer();
        if (lastReply.GGF(queryType, sb))
            nsResultTwo[seqno] = sb.toString();
        else nsResultTwo[seqno] = "no dns entry";

        failureTwo[seqno] = MH;
        latencyTwo[seqno] = Math.max(1L, t2 - t1);
        return true;
    }

    /**
     * Same steps as sendQuery1, using socketThree and the server-three arrays.
     */
    private boolean sendQuery3(String ip, String qname, int timeout, int seqno) throws IOException {
        DnsQuery query = null;
        InetAddress addr;
        String[] digitStrings = FGF(qname);
        String ptrQname;

/*
* If target is IP then prepare DnsQuery to ask for IN-ADDR.ARPA information, else
* ask target for IP address.
*/
        if (digitStrings == null) {
           queryType = 1;
           query = new DnsQuery(null, qname, queryType, null);
        } else {
           ptrQname = digitStrings[3] + "." + digitStrings[2] + "."
              + digitStrings[1] + "." + digitStrings[0] + ".IN-ADDR.ARPA";
           queryType = 12;
           query = new DnsQuery(null, ptrQname, queryType, null);
        }
        socketThree = new DatagramSocket();
        addr = InetAddress.getByName(ip);
        byte[] requestBuf = query.OW();
        DatagramPacket request = new DatagramPacket(requestBuf, requestBuf.length, addr, 53);
        int dnsPacketLength = 512;
        DatagramPacket response = new DatagramPacket( new byte[dnsPacketLength], dnsPacketLength );
        long t1 = System.currentTimeMillis();

        socketThree.setSoTimeout(timeout);
        socketThree.send(request);
        if (!running) return false;
        socketThree.receive( response );
        if (!running) return false;
        long t2 = System.currentTimeMillis();

        byte[] buf = new byte[response.getLength()];
        nsPacketThree[seqno] = response.getLength() <= 0 ? "n" : "y";
        System.arraycopy(response.getData(), 0, buf, 0, buf.length);
        lastReply = new DnsReply(null, buf);

        StringBuffer sb = new StringBuffer();
        if (lastReply.GGF(queryType, sb))
            nsResultThree[seqno] = sb.toString();
        else nsResultThree[seqno] = "no dns entry";

        failureThree[seqno] = MH;
        latencyThree[seqno] = Math.max(1L, t2 - t1);
        return true;
    }

/*  
* invoked by timer thread when a timeout occurs
*/
    public void XV(MyTimer timer) {
        // Each close has its own try because a socket field can still be null, before any query to
        // that server, or already closed; closing a socket that is blocked in receive makes
        // receive throw, which ends the wait.
        try {
            socketOne.close();
        } catch (Exception e) {
        }
        try {
            socketTwo.close();
        } catch (Exception e) {
        }
        try {
            socketThree.close();
        } catch (Exception e) {
        }
        // Clearing running also makes runTest stop before its next round, and makes a sendQuery in
        // progress return false.
        running = false;
    }

    /**
     * Per-round engine message built from server one only: a round with MH and a latency of 23 ms
     * gives "&ttype=3&loss=0&ms=23.0", since latency is a float; any other code gives loss=100.
     */
    public String GH(int seqno) {
        return "&ttype=3"
            + "&loss=" + (failureOne[seqno] == MH ? "0" : "100")
            + "&ms=" + latencyOne[seqno];
    }

    /**
     * Passes host1Ip, rttPort and rttNumTests to rtt.JN, then stores KN, LN and MN in this round's
     * min, max and avg slots and logs them with each value from NN. Runs whether or not the DNS
     * query succeeded; the reports hide the values of failed rounds.
     */
    private void doRttTest(int seqno) {

        U.ZN(250L);

        int times[];
        StringBuffer sb = new StringBuffer();
        sb.append("DnsTest.doRttTest " + host1Ip + " performing " + rttNumTests);
        RTT rtt = new RTT();
        rtt.JN(host1Ip, rttPort, rttNumTests);
        rttMinOne[seqno] = rtt.KN();
        rttMaxOne[seqno] = rtt.LN();
        rttAvgOne[seqno] = rtt.MN();
        sb.append(" max=" + rttMaxOne[seqno] + " ms, avg=" + rttAvgOne[seqno]
            + " ms, min=" + rttMinOne[seqno] + "ms");
        times = rtt.NN();
        for (int i = 0; i < times.length; i++)
            sb.append(" #" + i + "=" + times[i] + " ms");
        OUT(sb.toString());
    }

    /**
     * Same as doRttTest, for host2Ip and the server-two arrays.
     */
    private void doRttTest2(int seqno) {

        U.ZN(250L);

        int times[];
        StringBuffer sb = new StringBuffer();
        sb.append("DnsTest.doRttTest2 " + host2Ip + " performing " + rttNumTests);
        RTT rtt = new RTT();
        rtt.JN(host2Ip, rttPort, rttNumTests);
        rttMinTwo[seqno] = rtt.KN();
        rttMaxTwo[seqno] = rtt.LN();
        rttAvgTwo[seqno] = rtt.MN();
        sb.append(" max=" + rttMaxTwo[seqno] + " ms, avg=" + rttAvgTwo[seqno]
            + " ms, min=" + rttMinTwo[seqno] + "ms");
        times = rtt.NN();
        for (int i = 0; i < times.length; i++)
            sb.append(" #" + i + "=" + times[i] + " ms");
        OUT(sb.toString());
    }

    /**
     * Same as doRttTest, for host3Ip and the server-three arrays.
     */
    private void doRttTest3(int seqno) {

        U.ZN(250L);

        int times[];
        StringBuffer sb = new StringBuffer();
        sb.append("DnsTest.doRttTest3 " + host3Ip + " performing " + rttNumTests);
        RTT rtt = new RTT();
        rtt.JN(host3Ip, rttPort, rttNumTests);
        rttMinThree[seqno] = rtt.KN();
        rttMaxThree[seqno] = rtt.LN();
        rttAvgThree[seqno] = rtt.MN();
        sb.append(" max=" + rttMaxThree[seqno] + " ms, avg=" + rttAvgThree[seqno]
            + " ms, min=" + rttMinThree[seqno] + "ms");
        times = rtt.NN();
        for (int i = 0; i < times.length; i++)
            sb.append(" #" + i + "=" + times[i] + " ms");
        OUT(sb.toString());
    }

    /**
     * One round for server one: it starts a MyTimer with this object as callback, then either
     * stops at a failed TCP probe or sends the query. It leaves failureOne[seqno] as CX, as OHF,
     * or as the MH that sendQuery1 wrote.
     */
    public void DU(int seqno) {
        boolean ok = false;
        try {
            // A new timer is made each round, and timer.BU() is called on both the normal path and
            // the exception path.
            timer = new MyTimer(this, timeout);

            // A missing listener skips the query for this round entirely.
            if ("true".equals(check) && !TZ(host1Ip, 53)) {
                OUT("dns server not listening");
                failureOne[seqno] = CX;
            } else {
               ok = sendQuery1(host1Ip, qname, timeout, seqno);
               if (!ok) { OUT("dnsserver error"); failureOne[seqno] = OHF; }
            }
            timer.BU();
        } catch (Exception ioe) {
            failureOne[seqno] = OHF;
            OUT("dns runTest exception:" + ioe.getMessage());
            if (timer != null)
                timer.BU();
        }
        // When the probe skipped the query, socketOne may be null or an earlier round's socket;
        // the catch absorbs both cases.
        try {
            socketOne.close();
        } catch (Exception e) {
        }
    }

    /**
     * Server-two counterpart of DU, using host2Ip, sendQuery2, socketTwo and failureTwo.
     */
    public void MGF(int seqno) {
        boolean ok = false;
        try {
            timer = new MyTimer(this, timeout);

            if ("true".equals(check) && !TZ(host2Ip, 53)) {
                OUT("dns server two not listening");
                failureTwo[seqno] = CX;
            } else {
               ok = sendQuery2(host2Ip, qname, timeout, seqno);
               if (!ok) { OUT("dnsserver two error"); failureTwo[seqno] = OHF; }
            }
            timer.BU();
        } catch (Exception ioe) {
            failureTwo[seqno] = OHF;
            OUT("dns two runTest exception:" + ioe.getMessage());
            if (timer != null)
                timer.BU();
        }
        try {
            socketTwo.close();
        } catch (Exception e) {
        }
    }

    /**
     * Server-three counterpart of DU, using host3Ip, sendQuery3, socketThree and failureThree.
     */
    public void OGF(int seqno) {
        boolean ok = false;
        try {
            timer = new MyTimer(this, timeout);

            if ("true".equals(check) && !TZ(host3Ip, 53)) {
                OUT("dns server three not listening");
                failureThree[seqno] = CX;
            } else {
               ok = sendQuery3(host3Ip, qname, timeout, seqno);
               if (!ok) { OUT("dnsserver three error"); failureThree[seqno] = OHF; }
            }
            timer.BU();
        } catch (Exception ioe) {
            failureThree[seqno] = OHF;
            OUT("dns three runTest exception:" + ioe.getMessage());
            if (timer != null)
                timer.BU();
        }
        try {
            socketThree.close();
        } catch (Exception e) {
        }
    }

    public void runTest() {
        // Set before anything else so that stopTest or XV can end the run at any point.
        running = true;
        percentComplete = 0.0;
        IP addrs[];

        // If resolution fails, host1Ip is the name itself, so the query and RTT to it fail.
        if (!IP.isIP(host1)) {
            try {
                addrs = IP.getAllByName(host1);
                host1Ip = addrs[0].toIP();
            } catch (Exception e) { host1Ip = host1; }
        } else
            host1Ip = host1;

        if (!IP.isIP(host2)) {
            try {
                addrs = IP.getAllByName(host2);
                host2Ip = addrs[0].toIP();
            } catch (Exception e) { host2Ip = host2; }
        } else
            host2Ip = host2;

        if (!IP.isIP(host3)) {
            try {
                addrs = IP.getAllByName(host3);
                host3Ip = addrs[0].toIP();
            } catch (Exception e) { host3Ip = host3; }
        } else
            host3Ip = host3;

        // The cast applies to duration before the division: the defaults give 300000 / 10000 = 30
        // rounds, an interval longer than duration gives 0 rounds and empty arrays, and an
        // interval of 0 throws ArithmeticException.
        int numTests = (int) duration / interval;
        // Every run replaces all the arrays, and every report method reads them, so getResults,
        // getDetailResults and GH need runTest to have allocated them first.
        latencyOne = new float[numTests];
        failureOne = new int[numTests];
        nsResultOne = new String[numTests];
        nsPacketOne = new String[numTests];
        rttMinOne = new int[numTests];
        rttMaxOne = new int[numTests];
        rttAvgOne = new int[numTests];
        latencyTwo = new float[numTests];
        failureTwo = new int[numTests];
        nsResultTwo = new String[numTests];
        nsPacketTwo = new String[numTests];
        rttMinTwo = new int[numTests];
        rttMaxTwo = new int[numTests];
        rttAvgTwo = new int[numTests];
        latencyThree = new float[numTests];
        failureThree = new int[numTests];
        nsResultThree = new String[numTests];
        nsPacketThree = new String[numTests];
        rttMinThree = new int[numTests];
        rttMaxThree = new int[numTests];
        rttAvgThree = new int[numTests];

        // 0 is none of the result codes, so rounds never reached because the loop stopped early
        // count as failures in every report.
        for (int i = 0; i < numTests; i++) {
            failureOne[i] = 0;
            failureTwo[i] = 0;
            failureThree[i] = 0;
        }
        
        percentComplete = 0.0;
        // Each round runs server one's query and RTT, then servers two and three when their host
        // options are non-empty, then sends one engine message and sleeps; rounds are therefore
        // spaced by interval plus the time the queries and measurements took.
        for (int i = 0; i < numTests; i++) {
            if (!running) break;
            DU(i);
            if (rttNumTests > 0) {
                doRttTest(i);
            }
            if (host2 != null && host2.length() > 0) {
                MGF(i);
                if (rttNumTests > 0)
                    doRttTest2(i);
            }
            if (host3 != null && host3.length() > 0) {
                OGF(i);
                if (rttNumTests > 0)
                    doRttTest3(i);
            }
            sendToEngine(GH(i), instanceId, testSpecId);
            // After round index 0 of 30, for example, progress is 100 × 1 / 30 ≈ 3.33.
            percentComplete = 100.0 * (i + 1) / numTests;
            try {
                // An interrupted sleep only shortens this pause; the loop carries on.
                Thread.sleep(interval);
            } catch (Exception ioe) {
            }
        }
        // Set to 100 even when the loop ended early because running was cleared.
        percentComplete = 100.0;
    }

    /**
     * One comma-separated value per round: the latency printed as a float, such as 23.0, or -1
     * when that round's code is not MH.
     */
    private String latencyListOne() {
        StringBuffer sb = new StringBuffer();
        int max = latencyOne.length;
        for (int i = 0; i < max; i++)
            sb.append((i > 0 ? "," : "") + (failureOne[i] == MH ? "" + latencyOne[i] : "-1"));
        return sb.toString();
    }

    /**
     * Averages only the rounds marked MH; sum += float narrows back to int at each step, and the
     * final division is integer division, so 23.0 and 40.0 give 63 / 2 = 31. Returns -1 when no
     * round succeeded, including when there were no rounds.
     */
    private int averageLatencyOne() {
        int sum = 0;
        int count = 0;
        int max = latencyOne.length;
        for (int i = 0; i < max; i++) {
            if (failureOne[i] == MH) {
                sum += latencyOne[i];
                count++;
            }
        }
        return (count > 0 ? sum / count : -1);
    }

    /**
     * Server-two counterpart of latencyListOne.
     */
    private String latencyListTwo() {
        StringBuffer sb = new StringBuffer();
        int max = latencyTwo.length;
        for (int i = 0; i < max; i++)
            sb.append((i > 0 ? "," : "") + (failureTwo[i] == MH ? "" + latencyTwo[i] : "-1"));
        return sb.toString();
    }

    /**
     * Server-two counterpart of averageLatencyOne, also -1 when nothing succeeded.
     */
    private int averageLatencyTwo() {
        int sum = 0;
        int count = 0;
        int max = latencyTwo.length;
        for (int i = 0; i < max; i++) {
            if (failureTwo[i] == MH) {
                sum += latencyTwo[i];
                count++;
            }
        }
        return (count > 0 ? sum / count : -1);
    }

    /**
     * Server-three counterpart of latencyListOne.
     */
    private String latencyListThree() {
        StringBuffer sb = new StringBuffer();
        int max = latencyThree.length;
        for (int i = 0; i < max; i++)
            sb.append((i > 0 ? "," : "") + (failureThree[i] == MH ? "" + latencyThree[i] : "-1"));
        return sb.toString();
    }

    /**
     * Server-three counterpart of averageLatencyOne.
     */
    private int averageLatencyThree() {
        int sum = 0;
        int count = 0;
        int max = latencyThree.length;
        for (int i = 0; i < max; i++) {
            if (failureThree[i] == MH) {
                sum += latencyThree[i];
                count++;
            }
        }
        return (count > 0 ? sum / count : -1);
    }

    /**
     * A round's "y" or "n" is shown only when its code is MH, otherwise "-", giving lists such as
     * y,-,y.
     */
    private String nsPacketListOne() {
        StringBuffer sb = new StringBuffer();
        int max = nsPacketOne.length;
        for (int i = 0; i < max; i++)
            sb.append((i > 0 ? "," : "") + (failureOne[i] == MH ? "" + nsPacketOne[i] : "-"));
        return sb.toString();
    }

    /**
     * Lookup text for each successful round; a failed round shows "-" even if a string was stored
     * for it.
     */
    private String nsResultListOne() {
        StringBuffer sb = new StringBuffer();
        int max = nsResultOne.length;
        for (int i = 0; i < max; i++)
            sb.append((i > 0 ? "," : "") + (failureOne[i] == MH ? "" + nsResultOne[i] : "-"));
        return sb.toString();
    }

    private String nsPacketListTwo() {
        StringBuffer sb = new StringBuffer();
        int max = nsPacketTwo.length;
        for (int i = 0; i < max; i++)
            sb.append((i > 0 ? "," : "") + (failureTwo[i] == MH ? "" + nsPacketTwo[i] : "-"));
        return sb.toString();
    }

    private String nsResultListTwo() {
        StringBuffer sb = new StringBuffer();
        int max = nsResultTwo.length;
        for (int i = 0; i < max; i++)
            sb.append((i > 0 ? "," : "") + (failureTwo[i] == MH ? "" + nsResultTwo[i] : "-"));
        return sb.toString();
    }

    private String nsPacketListThree() {
        StringBuffer sb = new StringBuffer();
        int max = nsPacketThree.length;
        for (int i = 0; i < max; i++)
            sb.append((i > 0 ? "," : "") + (failureThree[i] == MH ? "" + nsPacketThree[i] : "-"));
        return sb.toString();
    }

    private String nsResultListThree() {
        StringBuffer sb = new StringBuffer();
        int max = nsResultThree.length;
        for (int i = 0; i < max; i++)
            sb.append((i > 0 ? "," : "") + (failureThree[i] == MH ? "" + nsResultThree[i] : "-"));
        return sb.toString();
    }

    /**
     * 0 for a round marked MH and 100 for any other code, so 30 rounds in which only round 2
     * failed read 0,0,100,0,…
     */
    private String failureListOne() {
        StringBuffer sb = new StringBuffer();
        int max = failureOne.length;
        for (int i = 0; i < max; i++)
            sb.append((i > 0 ? "," : "") + (failureOne[i] == MH ? "0" : "100"));
        return sb.toString();
    }

    /**
     * Percentage of rounds not marked MH: 3 of 30 gives 10.0; with no rounds it returns -1.
     */
    private float failureRateOne() {
        int count = 0;
        int max = failureOne.length;
        for (int i = 0; i < max; i++)
            if (failureOne[i] != MH) count++;
        return (max > 0 ? (((float) count / max) * 100f) : -1f);
    }

    private String failureListTwo() {
        StringBuffer sb = new StringBuffer();
        int max = failureTwo.length;
        for (int i = 0; i < max; i++)
            sb.append((i > 0 ? "," : "") + (failureTwo[i] == MH ? "0" : "100"));
        return sb.toString();
    }

    private float failureRateTwo() {
        int count = 0;
        int max = failureTwo.length;
        for (int i = 0; i < max; i++)
            if (failureTwo[i] != MH) count++;
        return max > 0 ? (((float) count / max) * 100f) : -1f;
    }

    private String failureListThree() {
        StringBuffer sb = new StringBuffer();
        int max = failureThree.length;
        for (int i = 0; i < max; i++)
            sb.append((i > 0 ? "," : "") + (failureThree[i] == MH ? "0" : "100"));
        return sb.toString();
    }

    private float failureRateThree() {
        int count = 0;
        int max = failureThree.length;
        for (int i = 0; i < max; i++)
            if (failureThree[i] != MH) count++;
        return max > 0 ? (((float) count / max) * 100f) : -1f;
    }

    /**
     * RTT minimum for each round, or -1 when that round's DNS query failed, even though the RTT
     * measurement itself ran.
     */
    private String rttMinListOne() {
        StringBuffer sb = new StringBuffer();
        int max = rttMinOne.length;
        for (int i = 0; i < max; i++)
            sb.append((i > 0 ? "," : "") + (failureOne[i] == MH ? "" + rttMinOne[i] : "-1"));
        return sb.toString();
    }

    /**
     * Unlike averageLatencyOne, this returns 0 rather than -1 when no round succeeded; integer
     * division means 10 and 15 average to 12.
     */
    private int averageRttMinOne() {
        int sum = 0;
        int count = 0;
        int max = rttMinOne.length;
        for (int i = 0; i < max; i++) {
            if (failureOne[i] == MH) {
                sum += rttMinOne[i];
                count++;
            }
        }
        return (count > 0 ? sum / count : 0);
    }

    private String rttMinListTwo() {
        StringBuffer sb = new StringBuffer();
        int max = rttMinTwo.length;
        for (int i = 0; i < max; i++)
            sb.append((i > 0 ? "," : "") + (failureTwo[i] == MH ? "" + rttMinTwo[i] : "-1"));
        return sb.toString();
    }

    private int averageRttMinTwo() {
        int sum = 0;
        int count = 0;
        int max = rttMinTwo.length;
        for (int i = 0; i < max; i++) {
            if (failureTwo[i] == MH) {
                sum += rttMinTwo[i];
                count++;
            }
        }
        return (count > 0 ? sum / count : 0);
    }

    private String rttMinListThree() {
        StringBuffer sb = new StringBuffer();
        int max = rttMinThree.length;
        for (int i = 0; i < max; i++)
            sb.append((i > 0 ? "," : "") + (failureThree[i] == MH ? "" + rttMinThree[i] : "-1"));
        return sb.toString();
    }

    private int averageRttMinThree() {
        int sum = 0;
        int count = 0;
        int max = rttMinThree.length;
        for (int i = 0; i < max; i++) {
            if (failureThree[i] == MH) {
                sum += rttMinThree[i];
                count++;
            }
        }
        return (count > 0 ? sum / count : 0);
    }

    /**
     * Same form as rttMinListOne, using the maximum values.
     */
    private String rttMaxListOne() {
        StringBuffer sb = new StringBuffer();
        int max = rttMaxOne.length;
        for (int i = 0; i < max; i++)
            sb.append((i > 0 ? "," : "") + (failureOne[i] == MH ? "" + rttMaxOne[i] : "-1"));
        return sb.toString();
    }

    private int averageRttMaxOne() {
        int sum = 0;
        int count = 0;
        int max = rttMaxOne.length;
        for (int i = 0; i < max; i++) {
            if (failureOne[i] == MH) {
                sum += rttMaxOne[i];
                count++;
            }
        }
        return (count > 0 ? sum / count : 0);
    }

    private String rttMaxListTwo() {
        StringBuffer sb = new StringBuffer();
        int max = rttMaxTwo.length;
        for (int i = 0; i < max; i++)
            sb.append((i > 0 ? "," : "") + (failureTwo[i] == MH ? "" + rttMaxTwo[i] : "-1"));
        return sb.toString();
    }

    private int averageRttMaxTwo() {
        int sum = 0;
        int count = 0;
        int max = rttMaxTwo.length;
        for (int i = 0; i < max; i++) {
            if (failureTwo[i] == MH) {
                sum += rttMaxTwo[i];
                count++;
            }
        }
        return (count > 0 ? sum / count : 0);
    }

    private String rttMaxListThree() {
        StringBuffer sb = new StringBuffer();
        int max = rttMaxThree.length;
        for (int i = 0; i < max; i++)
            sb.append((i > 0 ? "," : "") + (failureThree[i] == MH ? "" + rttMaxThree[i] : "-1"));
        return sb.toString();
    }

    private int averageRttMaxThree() {
        int sum = 0;
        int count = 0;
        int max = rttMaxThree.length;
        for (int i = 0; i < max; i++) {
            if (failureThree[i] == MH) {
                sum += rttMaxThree[i];
                count++;
            }
        }
        return (count > 0 ? sum / count : 0);
    }

    /**
     * Same form as rttMinListOne, using the per-round average values.
     */
    private String rttAvgListOne() {
        StringBuffer sb = new StringBuffer();
        int max = rttAvgOne.length;
        for (int i = 0; i < max; i++)
            sb.append((i > 0 ? "," : "") + (failureOne[i] == MH ? "" + rttAvgOne[i] : "-1"));
        return sb.toString();
    }

    private int averageRttAvgOne() {
        int sum = 0;
        int count = 0;
        int max = rttAvgOne.length;
        for (int i = 0; i < max; i++) {
            if (failureOne[i] == MH) {
                sum += rttAvgOne[i];
                count++;
            }
        }
        return (count > 0 ? sum / count : 0);
    }

    private String rttAvgListTwo() {
        StringBuffer sb = new StringBuffer();
        int max = rttAvgTwo.length;
        for (int i = 0; i < max; i++)
            sb.append((i > 0 ? "," : "") + (failureTwo[i] == MH ? "" + rttAvgTwo[i] : "-1"));
        return sb.toString();
    }

    private int averageRttAvgTwo() {
        int sum = 0;
        int count = 0;
        int max = rttAvgTwo.length;
        for (int i = 0; i < max; i++) {
            if (failureTwo[i] == MH) {
                sum += rttAvgTwo[i];
                count++;
            }
        }
        return (count > 0 ? sum / count : 0);
    }

    private String rttAvgListThree() {
        StringBuffer sb = new StringBuffer();
        int max = rttAvgThree.length;
        for (int i = 0; i < max; i++)
            sb.append((i > 0 ? "," : "") + (failureThree[i] == MH ? "" + rttAvgThree[i] : "-1"));
        return sb.toString();
    }

    private int averageRttAvgThree() {
        int sum = 0;
        int count = 0;
        int max = rttAvgThree.length;
        for (int i = 0; i < max; i++) {
            if (failureThree[i] == MH) {
                sum += rttAvgThree[i];
                count++;
            }
        }
        return (count > 0 ? sum / count : 0);
    }

    /**
     * Per-round detail as &key=value pairs, each value a comma-joined list with one entry per
     * round. RTT keys appear only when rttNumTests > 0, and the server-two and server-three keys,
     * suffixed 2 and 3, only when that host option is non-empty; qname is appended as given,
     * without encoding.
     */
    public String getDetailResults() {
        return "&detail.qname=" + qname
            + "&detail.failure=" + failureListOne()
            + "&detail.latency=" + latencyListOne()
            + (rttNumTests > 0 ? "&detail.rttmin=" + rttMinListOne() + "&detail.rttmax=" + rttMaxListOne() + "&detail.rttavg=" + rttAvgListOne() : "")
            + (nsResultOne.length > 0 ? "&detail.nsrslt=" + nsResultListOne() : "")
            + (nsPacketOne.length > 0 ? "&detail.nspckt=" + nsPacketListOne() : "")
            + (host2 != null && host2.length() >= 1 ? "&detail.failure2=" + failureListTwo()
                + "&detail.latency2=" + latencyListTwo()
                + (rttNumTests > 0 ? "&detail.rttmin2=" + rttMinListTwo() + "&detail.rttmax2=" + rttMaxListTwo() + "&detail.rttavg2=" + rttAvgListTwo() : "")
                + (nsResultTwo.length > 0 ? "&detail.nsrslt2=" + nsResultListTwo() : "")
                + (nsPacketTwo.length > 0 ? "&detail.nspckt2=" + nsPacketListTwo() : "")
            : "")
            + (host3 != null && host3.length() >= 1 ? "&detail.failure3=" + failureListThree()
                + "&detail.latency3=" + latencyListThree()
                + (rttNumTests > 0 ? "&detail.rttmin3=" + rttMinListThree() + "&detail.rttmax3=" + rttMaxListThree() + "&detail.rttavg3=" + rttAvgListThree() : "")
                + (nsResultThree.length > 0 ? "&detail.nsrslt3=" + nsResultListThree() : "")
                + (nsPacketThree.length > 0 ? "&detail.nspckt3=" + nsPacketListThree() : "")
            : "");
    }

    /**
     * Summary pairs under the dnsns prefix: failure rate, average latency and RTT averages. nsrslt
     * and nspckt come from the first round only, not from all rounds; if that round failed before
     * storing them, the entry is null and string concatenation writes the text null.
     */
    public String getResults() {
        return "&dnsns.qname=" + qname
            + "&dnsns.failure=" + failureRateOne()
            + "&dnsns.latency=" + averageLatencyOne()
            + (rttNumTests > 0 ? "&dnsns.rttmin=" + averageRttMinOne() + "&dnsns.rttmax=" + averageRttMaxOne() + "&dnsns.rttavg=" + averageRttAvgOne() : "")
            + (nsResultOne.length > 0 ? "&dnsns.nsrslt=" + nsResultOne[0] : "")
            + (nsPacketOne.length > 0 ? "&dnsns.nspckt=" + nsPacketOne[0] : "")
            + (host2 != null && host2.length() >= 1 ? "&dnsns.failure2=" + failureRateTwo()
                + "&dnsns.latency2=" + averageLatencyTwo()
                + (rttNumTests > 0 ? "&dnsns.rttmin2=" + averageRttMinTwo() + "&dnsns.rttmax2=" + averageRttMaxTwo() + "&dnsns.rttavg2=" + averageRttAvgTwo() : "")
                + (nsResultTwo.length > 0 ? "&dnsns.nsrslt2=" + nsResultTwo[0] : "")
                + (nsPacketTwo.length > 0 ? "&dnsns.nspckt2=" + nsPacketTwo[0] : "")
            : "")
            + (host3 != null && host3.length() >= 1 ? "&dnsns.failure3=" + failureRateThree()
                + "&dnsns.latency3=" + averageLatencyThree()
                + (rttNumTests > 0 ? "&dnsns.rttmin3=" + averageRttMinThree() + "&dnsns.rttmax3=" + averageRttMaxThree() + "&dnsns.rttavg3=" + averageRttAvgThree() : "")
                + (nsResultThree.length > 0 ? "&dnsns.nsrslt3=" + nsResultThree[0] : "")
                + (nsPacketThree.length > 0 ? "&dnsns.nspckt3=" + nsPacketThree[0] : "")
            : "");
    }

}
