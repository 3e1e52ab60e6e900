/*
 * Stand-in for the test engine's test spec: the instance, the spec id and the test's options.
 * The engine is not part of this project.
 */
package myspeedserver.rta;

import java.util.Map;

public class AgentTest {
    private String instanceId;
    private int testSpecId;
    private Map<String, String> options;

    public AgentTest(String instanceId, int testSpecId, Map<String, String> options) {
        this.instanceId = instanceId;
        this.testSpecId = testSpecId;
        this.options = options;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public int getTestSpecId() {
        return testSpecId;
    }

    public String getOption(String name) {
        return options.get(name);
    }
}
