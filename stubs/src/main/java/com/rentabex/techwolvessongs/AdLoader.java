/*
 * STAND-IN. The app's ad service is not rebuilt. This class shows no
 * ad: loading does nothing, and the interstitial before a navigation runs the navigation at once.
 */
package com.rentabex.techwolvessongs;

import android.app.Activity;

public class AdLoader {

    /** Would show an interstitial ad, then navigate; here it navigates at once. */
    public static void showInterstitial(Activity activity, Runnable navigation) {
        navigation.run();
    }

    /** Would load the screen's ads into its contentAdLayout. */
    public static void load() {
    }

    /** Would refresh the ads when a screen comes back. */
    public static void refreshAds() {
    }
}
