/*
 * Stand-in for the test engine's plug-in base class. The engine that loads plug-in tests is not
 * part of this project; this plain class carries only what weltavia.dnsns.DnsTest calls, so the
 * plug-in can run on its own.
 */
package myspeedserver.rta;

import java.util.Hashtable;

public abstract class RTAPluginTest {
    private AgentTest spec;

    public RTAPluginTest(Hashtable globals, AgentTest spec) {
        this.spec = spec;
    }

    public String getTestOption(String name, String defaultValue) {
        String value = spec.getOption(name);
        return value == null ? defaultValue : value;
    }

    public int getTestOption(String name, int defaultValue) {
        String value = spec.getOption(name);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public void OUT(String line) {
        System.out.println(line);
    }

    /**
     * The engine would take the record; this stand-in prints it.
     */
    public void sendToEngine(String record, String instanceId, int testSpecId) {
        System.out.println("engine <- instance=" + instanceId + " spec=" + testSpecId + " " + record);
    }
}
