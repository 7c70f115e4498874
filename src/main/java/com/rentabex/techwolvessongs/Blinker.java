/*
 * Repeats an action on the main looper. start posts tick one interval ahead, so the first run
 * comes after 500 ms and not at once. Each tick runs the action and posts itself again, and stop
 * removes the pending tick, which ends the chain.
 */
package com.rentabex.techwolvessongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second while started, for example to make a time
 * label blink.
 */
public class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            // Posting itself again after the action is what keeps the repetition going until stop
            // removes it.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable action) {
        this.action = action;
    }

    /** Starting again while started keeps a single schedule. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
