import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import myspeedserver.rta.AgentTest;
import weltavia.dnsns.DnsTest;

/**
 * Does the test engine's part for weltavia.dnsns.DnsTest: takes the test's options as key=value
 * arguments (host, host2, host3, name, check, interval, timeout, duration, rttnumtests, rttport),
 * runs the test and prints its results.
 */
public class DnsExample {
    public static void main(String[] args) {
        Map<String, String> options = new HashMap<String, String>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            options.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        DnsTest test = new DnsTest(new Hashtable(), new AgentTest("example", 1, options));
        test.runTest();
        System.out.println("results: " + test.getResults());
        System.out.println("detail: " + test.getDetailResults());
    }
}
