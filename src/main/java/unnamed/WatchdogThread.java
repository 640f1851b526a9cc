package unnamed;

/**
 * Interrupts the target thread when a round's delay passes without a wake request.
 */
public final class WatchdogThread extends Thread {

    private Thread target;
    private boolean wakeRequested;
    private short delayMs;

    public WatchdogThread(Thread thread, short delayMs) {
        this.wakeRequested = false;
        this.delayMs = delayMs;
        this.target = thread;
    }

    public final synchronized void cancel() {
        interrupt();
    }

    public final synchronized void run() {
        do {
            // interrupts the target unless woken before the delay runs out
            this.wakeRequested = false;
            try {
                wait((long) this.delayMs);
            } catch (InterruptedException e) {
                this.wakeRequested = true;
            }
            if (!this.wakeRequested) {
                this.target.interrupt();
            }
            try {
                // After each round it waits with no time limit. Only an interrupt, from cancel or
                // setWakeRequested, starts the next round.
                wait();
            } catch (InterruptedException e2) {
            }
        } while (true);
    }

    public final synchronized void setWakeRequested(boolean wakeRequested) {
        this.wakeRequested = wakeRequested;
        interrupt();
    }
}
