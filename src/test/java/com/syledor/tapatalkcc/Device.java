package com.syledor.tapatalkcc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * What a test needs of the device: the app's cache folder (Util's fixed /data/data paths) moved
 * into a temporary folder, the stand-in server reached through the proxy setting, a finger for
 * the settings rows, and waiting for the replies that arrive on the main looper.
 */
public final class Device {
    private Device() {
    }

    public static StandInServer start(File appDir) throws IOException {
        String base = appDir.getAbsolutePath() + "/cache/";
        Util.cacheBasePath = base;
        Util.cacheSessionPath = base + "session/";
        Util.cacheLongtermPath = base + "longterm/";
        Util.cacheAdsPath = base + "longterm/ads/";
        Util.favoriteForumLogo = base + "favoriteForumLogo/";
        Util.remoteImageCache = base + "session/remote-image-cache";
        return StandInServer.start();
    }

    /** Clicks the preference's row, as a user taps it. */
    public static void tap(PreferenceActivity activity, String key) {
        Preference preference = activity.findPreference(key);
        ListAdapter rows = activity.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) {
                shadowOf(activity.getListView()).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Opens the options menu, as the menu key does, and taps the item with that title. */
    public static void menu(Activity activity, String title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findMenuItem(title));
        ShadowLooper.idleMainLooper();
    }
}
