package weltavia.dnsns;

import java.nio.charset.StandardCharsets;

/**
 * A DNS reply message (RFC 1035) as received, read for its first answer of a type.
 */
public class DnsReply {
    private byte[] message;

    /**
     * owner is not used by the reply; DnsTest passes null.
     */
    public DnsReply(Object owner, byte[] message) {
        this.message = message;
    }

    /**
     * Appends the first answer of type qtype to sb: the dotted address for an A record (1), the
     * domain name for a PTR record (12). False when the reply holds no answer of that type.
     */
    public boolean GGF(int qtype, StringBuffer sb) {
        int questions = u16(4);
        int answers = u16(6);
        int pos = 12;
        for (int i = 0; i < questions; i++)
            pos = skipName(pos) + 4; // type and class
        for (int i = 0; i < answers; i++) {
            pos = skipName(pos);
            int type = u16(pos);
            int rdata = pos + 10;    // type, class, ttl, rdlength
            if (type == qtype) {
                if (type == 1)
                    sb.append(message[rdata] & 0xff).append('.').append(message[rdata + 1] & 0xff)
                        .append('.').append(message[rdata + 2] & 0xff).append('.').append(message[rdata + 3] & 0xff);
                else
                    readName(rdata, sb);
                return true;
            }
            pos = rdata + u16(pos + 8);
        }
        return false;
    }

    private int u16(int pos) {
        return ((message[pos] & 0xff) << 8) | (message[pos + 1] & 0xff);
    }

    /**
     * Position after the name at pos; a compressed name ends with its two-byte pointer.
     */
    private int skipName(int pos) {
        while (true) {
            int len = message[pos] & 0xff;
            if (len == 0)
                return pos + 1;
            if ((len & 0xc0) == 0xc0)
                return pos + 2;
            pos += 1 + len;
        }
    }

    /**
     * Appends the name at pos as dotted labels, following compression pointers.
     */
    private void readName(int pos, StringBuffer sb) {
        boolean first = true;
        while (true) {
            int len = message[pos] & 0xff;
            if (len == 0)
                return;
            if ((len & 0xc0) == 0xc0) {
                pos = u16(pos) & 0x3fff;
                continue;
            }
            if (!first)
                sb.append('.');
            sb.append(new String(message, pos + 1, len, StandardCharsets.US_ASCII));
            first = false;
            pos += 1 + len;
        }
    }
}
