package weltavia.dnsns;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * A DNS query message (RFC 1035) for one name and type, class IN, recursion desired.
 */
public class DnsQuery {
    private String qname;
    private int qtype;

    /**
     * owner and options are not used by the query; DnsTest passes null for both.
     */
    public DnsQuery(Object owner, String qname, int qtype, Object options) {
        this.qname = qname;
        this.qtype = qtype;
    }

    /**
     * The message as sent: header with a random id, then the question, e.g. "alpha.test" goes
     * out as the labels 5 "alpha" 4 "test" 0.
     */
    public byte[] OW() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        out.writeShort(new Random().nextInt(0x10000));
        out.writeShort(0x0100); // recursion desired
        out.writeShort(1);      // one question
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        for (String label : qname.split("\\.")) {
            byte[] b = label.getBytes(StandardCharsets.US_ASCII);
            out.writeByte(b.length);
            out.write(b);
        }
        out.writeByte(0);
        out.writeShort(qtype);
        out.writeShort(1);      // class IN
        return baos.toByteArray();
    }
}
