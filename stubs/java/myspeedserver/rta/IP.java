/*
 * Stand-in for the test engine's address helper, handing on to java.net.InetAddress. The engine
 * is not part of this project.
 */
package myspeedserver.rta;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IP {
    private InetAddress address;

    private IP(InetAddress address) {
        this.address = address;
    }

    /**
     * True for an IPv4 literal such as "127.0.0.1" or an IPv6 literal; no lookup is made.
     */
    public static boolean isIP(String s) {
        return s.indexOf(':') >= 0 || s.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}");
    }

    public static IP[] getAllByName(String host) throws UnknownHostException {
        InetAddress[] all = InetAddress.getAllByName(host);
        IP[] ips = new IP[all.length];
        for (int i = 0; i < all.length; i++)
            ips[i] = new IP(all[i]);
        return ips;
    }

    public String toIP() {
        return address.getHostAddress();
    }
}
