package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * The base of every screen: it sets the screen's content and toolbar from the hooks the screen
 * overrides, hands it the toolbar's colours, asks it to load its ad once it shows, and takes Up
 * back to the start screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * The delay, one second, between onPostCreate and the onDelayedAdLoad call.
     */
    static final long AD_DELAY_MS = 1000;

    /** Whether a screen can go Up to the start screen that lists it. */
    public static class ActivityState {
        /** True in the material style (a toolbar with an Up arrow) when the start screen lists the activity. */
        public boolean isReachable(Activity activity, String style) {
            return "material".equals(style) && activity instanceof AndromoActivity
                    && Arrays.asList(((AndromoActivity) activity).getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    /**
     * Bound to the main looper, so onDelayedAdLoad runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows only when isParentReachable is true, and the base returns
                // false.
                bar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                bar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A colorPrimary that resolves to no resource id is passed on as -1. The status bar step
        // and onToolbarSwatchReady both read -1 as "no colour".
        int toolbarColor = ThemeAttrs.resolveResourceId(this, R.attr.colorPrimary) == 0 ? -1 : ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
        // setStatusBarColor exists only from Lollipop (API 21), and the screen must also ask for
        // it through getHandleCustomWindowColor.
        if (getHandleCustomWindowColor() && toolbarColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        onToolbarSwatchReady(toolbarColor, ThemeColors.getAccentColor(this));
        // Posted on every onPostCreate. onDestroy removes it, so a finished screen never loads its
        // ad.
        handler.postDelayed(delayedAdLoad, AD_DELAY_MS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // For example, type "Audio" and title "Birds" log "Audio: Birds", and a detail screen logs
        // "Audio detail: Birds".
        Log.d("Analytics", getActivityTypeForAnalytics() + (isDetailActivity() ? " detail: " : ": ") + getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, so a pending ad load never reaches a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Whether the status bar takes the toolbar's colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** The class names of the screens that the start screen lists. */
    public String[] getParentClassNamesArray() {
        // An empty array makes isReachable false, so a screen shows no Up arrow unless it
        // overrides this.
        return new String[0];
    }

    /** Called a moment after the screen shows, when it may load its ad. */
    public void onDelayedAdLoad() {
    }

    /** The toolbar's colour and the accent colour; -1 for one that the theme does not give. */
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Finishes a screen's options menu; the base adds no items of its own when showShare is false. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showShare) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only for a reachable parent. CLEAR_TOP with SINGLE_TOP brings back
        // the start screen already on the stack instead of stacking a new one, and this screen
        // then finishes. A null parent intent falls through to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = NavUtils.getParentActivityIntent(this);
            if (up != null) {
                startActivity(up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
