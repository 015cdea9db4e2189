package com.sun.smartcard.scf;

/**
 * <p>The base of the monitors that wait for a state with a timeout.
 */
class TimedWaitObject {

    /**
     * <p>Waits on this object until it is notified or the timeout passes.
     * The caller must hold this object's monitor.
     *
     * @param timeout Maximum time to wait in milliseconds; 0 waits until notified.
     *
     * @exception TimeoutException The time passed without a wake-up.
     */
    void timedWait(int timeout) throws TimeoutException {
        long start = System.currentTimeMillis();
        try {
            // Without this object's monitor held, wait throws IllegalMonitorStateException.
            wait(timeout);
        } catch (InterruptedException ie) {
            // The caller checks its state again.
        }
        // Elapsed time alone decides, so a notify arriving at the deadline still times out.
        if (timeout > 0 && System.currentTimeMillis() - start >= timeout) {
            throw new TimeoutException();
        }
    }
}
