package weltavia.dnsns;

/**
 * Owner of a MyTimer: XV is called once the timer runs out.
 */
public interface IMyTimer {
    public void XV(MyTimer timer);
}
