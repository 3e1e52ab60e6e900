/*
 * A daemon thread started by the constructor sleeps, then calls back the owner; a volatile flag
 * set from another thread keeps that callback from happening.
 */
package weltavia.dnsns;

/**
 * Calls owner.XV(this) once millis have passed, unless BU() cancelled it first.
 */
public class MyTimer implements Runnable {
    private IMyTimer owner;
    private int millis;
    private Thread thread;
    private volatile boolean cancelled = false;

    public MyTimer(IMyTimer owner, int millis) {
        this.owner = owner;
        this.millis = millis;
        thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    public void run() {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
        // BU's interrupt only cuts the sleep short; this flag is what stops XV.
        if (!cancelled)
            owner.XV(this);
    }

    public void BU() {
        cancelled = true;
        thread.interrupt();
    }
}
