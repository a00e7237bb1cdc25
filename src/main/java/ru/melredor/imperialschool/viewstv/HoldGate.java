package ru.melredor.imperialschool.viewstv;

/**
 * Pure state machine that opens once per press after the key has been held
 * for {@link #HOLD_MS}, driven by the caller's clock.
 */
public final class HoldGate {
    public static final long HOLD_MS = 1_000L;

    private boolean pressed;
    private boolean opened;
    private long down;

    public boolean pressed() {
        return pressed;
    }

    /**
     * Starts a new press. Repeated calls during the same press have no effect.
     */
    public void down(long now) {
        if (!pressed) {
            pressed = true;
            // Clears the previous press's result, so a new press can open again.
            opened = false;
            down = now;
        }
    }

    /** Returns true exactly once when a continuous press crosses the gate. */
    public boolean trigger(long now) {
        // Each press returns true at most once. It needs a prior down() and 1 s between the down()
        // time and the caller's clock.
        if (!pressed || opened || now - down < HOLD_MS) {
            return false;
        }
        opened = true;
        return true;
    }

    /** Finishes the press and permits the next press to open again. */
    public void release() {
        pressed = false;
        opened = false;
    }
}
