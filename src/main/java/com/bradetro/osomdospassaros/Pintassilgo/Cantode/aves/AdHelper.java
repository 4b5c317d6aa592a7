package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it lets the screens' calls run
 * and shows no ad, so the ad space stays empty.
 */
public class AdHelper {
    /**
     * Does nothing with the screen or the layout, so adLayout is never read and the ad space stays
     * empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
