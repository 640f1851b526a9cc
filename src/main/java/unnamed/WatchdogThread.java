package unnamed;

/**
 * Interrupts the target thread when a round's delay passes without a wake request.
 */
public final class WatchdogThread extends Thread {

    private Thread target;
    private boolean wakeRequested;
    private short delayMs;
    private boolean cancelled;

    public WatchdogThread(Thread thread, short delayMs) {
        this.wakeRequested = false;
        this.delayMs = delayMs;
        this.target = thread;
    }

    public final synchronized void cancel() {
        this.cancelled = true;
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
                // After each round it waits with no time limit. Only an interrupt from
                // setWakeRequested starts the next round; cancel ends the thread.
                if (!this.cancelled) {
                    wait();
                }
            } catch (InterruptedException e2) {
            }
        } while (!this.cancelled);
    }

    public final synchronized void setWakeRequested(boolean wakeRequested) {
        this.wakeRequested = wakeRequested;
        interrupt();
    }
}
