/*
 * Runs DnsTest against a dnsmasq process shared by the class that knows a single host record, and
 * checks the engine records, results and detail strings the test produces. Each EngineRun runs the
 * whole test inside its constructor; its sendToEngine keeps every record, and at the stopAfter-th
 * record it stops the test and interrupts the thread. Slots a run never reaches count as failures.
 * The last tests send raw DnsQuery messages to dnsmasq, read the replies with DnsReply, and check
 * DnsTest.FGF and RTT on their own.
 */
package weltavia.dnsns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import myspeedserver.rta.AgentTest;

/**
 * DnsTest against dnsmasq on 127.0.0.1 and 127.0.0.2 (port 53, so run as root); nothing listens
 * on 127.0.0.3. duration is 1 minute, and the engine's part stops each run after a few slots.
 */
public class DnsPluginTest {
    private static Process dnsmasq;

    @BeforeClass
    public static void startDnsmasq() throws Exception {
        // With --no-resolv and --no-hosts, dnsmasq answers only from the host record, which the
        // tests also expect to yield the PTR answer for 192.0.2.10.
        dnsmasq = new ProcessBuilder("dnsmasq", "--keep-in-foreground", "--no-resolv", "--no-hosts",
            "--host-record=alpha.test,192.0.2.10", "--listen-address=127.0.0.1,127.0.0.2",
            "--bind-interfaces").inheritIO().start();
        for (int i = 0; i < 50 && !new DnsTest(new Hashtable(), spec()).TZ("127.0.0.2", 53); i++)
            Thread.sleep(100);
    }

    @AfterClass
    public static void stopDnsmasq() {
        dnsmasq.destroy();
    }

    private static AgentTest spec(String... options) {
        Map<String, String> map = new HashMap<String, String>();
        for (String option : options)
            map.put(option.split("=")[0], option.split("=")[1]);
        return new AgentTest("test", 7, map);
    }

    /**
     * The engine's part: takes each record and stops the test after stopAfter of them, waking it
     * from its sleep between slots.
     */
    static class EngineRun extends DnsTest {
        List<String> records = new ArrayList<String>();
        int stopAfter;

        EngineRun(int stopAfter, String... options) {
            super(new Hashtable(), spec(options));
            this.stopAfter = stopAfter;
            // runTest comes last because field initializers such as records run only after super
            // returns, and stopAfter must also be set before the first record arrives.
            runTest();
        }

        public void sendToEngine(String record, String instanceId, int testSpecId) {
            super.sendToEngine(record, instanceId, testSpecId);
            records.add(record);
            if (records.size() == stopAfter) {
                stopTest();
                // stopTest alone would leave the run asleep until the next slot; the interrupt
                // cuts that sleep short, which the 20 to 60 s intervals below rely on.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Test
    public void forwardLookupAsksEachHostAndHandsARecordPerSlot() {
        // 100 ms slots over a minute, stopped after two records; the second slot's record shows no
        // loss.
        EngineRun run = new EngineRun(2, "host=127.0.0.1", "host2=127.0.0.2", "name=alpha.test",
            "interval=100", "duration=1", "rttnumtests=0");
        assertEquals(2, run.records.size());
        assertTrue(run.records.get(1).startsWith("&ttype=3&loss=0&ms="));
        String results = run.getResults();
        assertTrue(results, results.contains("&dnsns.nsrslt=192.0.2.10&dnsns.nspckt=y"));
        assertTrue(results, results.contains("&dnsns.nsrslt2=192.0.2.10"));
        assertFalse(results, results.contains("failure3") || results.contains("rttmin"));
    }

    @Test
    public void hostsThatAnswerEverySlotHaveNoFailures() {
        // host3 repeats host; one 60 s slot fills the minute, so reaching that slot on each host
        // gives 0.0 failure for all three.
        EngineRun run = new EngineRun(1, "host=127.0.0.1", "host2=127.0.0.2", "host3=127.0.0.1",
            "name=alpha.test", "interval=60000", "duration=1", "rttnumtests=0");
        String results = run.getResults();
        assertTrue(results, results.contains("&dnsns.failure=0.0&"));
        assertTrue(results, results.contains("&dnsns.failure2=0.0&"));
        assertTrue(results, results.contains("&dnsns.failure3=0.0&"));
    }

    @Test
    public void reverseLookupAsksPtrForAnAddress() {
        // A dotted-quad name makes the test ask for PTR, and dnsmasq answers with the host
        // record's name.
        EngineRun run = new EngineRun(1, "host=127.0.0.1", "name=192.0.2.10", "interval=20000",
            "duration=1", "rttnumtests=0");
        assertTrue(run.getResults(), run.getResults().contains("&dnsns.nsrslt=alpha.test"));
    }

    @Test
    public void resultsCountUnreachedSlotsAsFailures() {
        // A minute of 30 s slots is two slots; stopped after the first, each configured host has
        // one answered and one unreached slot, giving 50.0 failure, while host2 is left out.
        EngineRun run = new EngineRun(1, "host=127.0.0.1", "host3=127.0.0.2", "name=alpha.test",
            "interval=30000", "duration=1", "rttnumtests=0");
        String results = run.getResults();
        assertTrue(results, results.matches("&dnsns.qname=alpha.test&dnsns.failure=50.0&dnsns.latency=\\d+"
            + "&dnsns.nsrslt=192.0.2.10&dnsns.nspckt=y&dnsns.failure3=50.0&dnsns.latency3=\\d+&.*"));
        String detail = run.getDetailResults();
        // Per slot, failure is 0 and then 100; the unreached slot's latency is -1 and its results
        // are '-'.
        assertTrue(detail, detail.matches("&detail.qname=alpha.test&detail.failure=0,100&detail.latency=\\d+.0,-1"
            + "&detail.nsrslt=192.0.2.10,-&detail.nspckt=y,-&detail.failure3=0,100&.*"));
    }

    @Test
    public void rttIsMeasuredAfterEachQuery() {
        // This gives three 20 s slots; RTT values come from the first slot only, so the detail
        // lists -1 for the other two.
        EngineRun run = new EngineRun(1, "host=127.0.0.1", "name=alpha.test", "interval=20000",
            "duration=1", "rttnumtests=2");
        assertTrue(run.getResults(), run.getResults().matches(".*&dnsns.rttmin=\\d+&dnsns.rttmax=\\d+&dnsns.rttavg=\\d+&.*"));
        assertTrue(run.getDetailResults(), run.getDetailResults().matches(".*&detail.rttmin=\\d+,-1,-1&.*"));
    }

    @Test
    public void portCheckFailsAServerThatTakesNoConnection() {
        EngineRun run = new EngineRun(2, "host=127.0.0.1", "host2=127.0.0.3", "check=true",
            "name=alpha.test", "interval=100", "duration=1", "rttnumtests=0");
        // without the check the query to 127.0.0.3 would wait for the timeout and end the run
        assertEquals(2, run.records.size());
        // Of the 600 slots of 100 ms, host answered the first two, and the third was never
        // reached.
        assertTrue(run.getDetailResults(), run.getDetailResults().contains("&detail.failure=0,0,100,"));
        assertTrue(run.getDetailResults(), run.getDetailResults().contains("&detail.failure2=100,100,100,"));
    }

    @Test
    public void queryThatOutlastsTimeoutEndsTheRun() {
        long t1 = System.currentTimeMillis();
        EngineRun run = new EngineRun(3, "host=127.0.0.3", "name=alpha.test", "timeout=500",
            "interval=100", "duration=1", "rttnumtests=0");
        assertEquals(1, run.records.size());
        assertTrue(System.currentTimeMillis() - t1 < 5000);
        assertEquals("&ttype=3&loss=100&ms=0.0", run.records.get(0));
        assertEquals(100, run.getPercentComplete());
        assertEquals(120, run.getTestTimeout());
    }

    @Test
    public void queryAndReplyFormatsAgainstDnsmasq() throws Exception {
        assertEquals("192.0.2.10", ask("alpha.test", 1, 1));
        assertNull(ask("alpha.test", 1, 12));
        assertNull(ask("nothere.test", 1, 1));
        assertEquals("alpha.test", ask("10.2.0.192.IN-ADDR.ARPA", 12, 12));
    }

    private static String ask(String qname, int qtype, int answerType) throws Exception {
        byte[] query = new DnsQuery(null, qname, qtype, null).OW();
        DatagramSocket socket = new DatagramSocket();
        socket.setSoTimeout(2000);
        socket.send(new DatagramPacket(query, query.length, InetAddress.getByName("127.0.0.1"), 53));
        DatagramPacket response = new DatagramPacket(new byte[512], 512);
        socket.receive(response);
        socket.close();
        byte[] reply = new byte[response.getLength()];
        System.arraycopy(response.getData(), 0, reply, 0, reply.length);
        StringBuffer sb = new StringBuffer();
        // Returns null when the reply holds no answer of answerType, as for the PTR read of an A
        // reply.
        return new DnsReply(null, reply).GGF(answerType, sb) ? sb.toString() : null;
    }

    @Test
    public void fgfSplitsOnlyDottedQuads() {
        assertArrayEquals(new String[] {"192", "0", "2", "10"}, DnsTest.FGF("192.0.2.10"));
        assertNull(DnsTest.FGF("1.2.3.4."));
        assertNull(DnsTest.FGF("1.2.3"));
        assertNull(DnsTest.FGF("alpha.b.c.test"));
    }

    @Test
    public void failedConnectsGiveNoRtt() {
        RTT rtt = new RTT();
        rtt.JN("127.0.0.3", 53, 2);
        assertArrayEquals(new int[] {-1, -1}, rtt.NN());
        assertEquals(-1, rtt.KN());
        assertEquals(-1, rtt.LN());
        assertEquals(-1, rtt.MN());
    }
}
