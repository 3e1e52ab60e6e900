package weltavia.dnsns;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Round trip times of TCP connects to a server.
 */
public class RTT {
    private int[] times = new int[0];
    private int min = -1;
    private int max = -1;
    private int avg = -1;

    /**
     * Times count TCP connects to ip:port, each given 2000 ms as DnsTest.TZ gives its check. A
     * connect that fails is kept as -1 and left out of min, max and average, which are -1 when
     * no connect succeeded.
     */
    public void JN(String ip, int port, int count) {
        times = new int[count];
        int sum = 0;
        int ok = 0;
        for (int i = 0; i < count; i++) {
            Socket socket = new Socket();
            try {
                InetSocketAddress address = new InetSocketAddress(ip, port);
                long t1 = System.currentTimeMillis();
                socket.connect(address, 2000);
                times[i] = (int) (System.currentTimeMillis() - t1);
            } catch (Exception e) {
                times[i] = -1;
            }
            try {
                socket.close();
            } catch (Exception e) {
            }
            if (times[i] < 0)
                continue;
            min = (ok == 0 || times[i] < min) ? times[i] : min;
            max = Math.max(max, times[i]);
            sum += times[i];
            ok++;
        }
        avg = (ok > 0 ? sum / ok : -1);
    }

    public int KN() {
        return min;
    }

    public int LN() {
        return max;
    }

    public int MN() {
        return avg;
    }

    public int[] NN() {
        return times;
    }
}
