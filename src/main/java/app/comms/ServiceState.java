/*
 * Five service lifecycle stages, each paired with a fixed integer from 0 to 4 that getValue
 * returns.
 */
package app.comms;

public enum ServiceState {
    Unstarted(0),
    Starting(1),
    Started(2),
    Stopping(3),
    Stopped(4);

    ServiceState(int i) {
        value = i;
    }

    private final int value;

    public int getValue() {
        return value;
    }
}
