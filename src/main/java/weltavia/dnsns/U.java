package weltavia.dnsns;

public class U {

    /**
     * Sleeps for millis; an interrupt ends the sleep early.
     */
    public static void ZN(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
