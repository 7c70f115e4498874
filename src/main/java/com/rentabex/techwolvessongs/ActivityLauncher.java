/*
 * Wraps one startActivity call in a Runnable: the constructor captures an activity and an intent,
 * and each call to run() starts that intent from that activity, so code can hand the launch to a
 * handler or another component and run it later.
 */
package com.rentabex.techwolvessongs;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an intent from an activity when it runs, so the start can be handed on as a Runnable.
 */
public class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }

    /**
     * Called when a screen stops. Launches hold no state across screens, so there is nothing to
     * release.
     */
    public static void onActivityStopped(Activity activity) {
    }
}
