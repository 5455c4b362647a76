package com.syledor.tapatalkcc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.syledor.tapatalkcc.activity.ForumNavigationActivity;
import com.syledor.tapatalkcc.activity.PasswordCrypt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import standin.StandInServer;

/**
 * What a test needs of the device: the app's cache folder (Util's fixed /data/data paths) moved
 * into a temporary folder, the stand-in server reached through the proxy setting, a finger for
 * the settings rows, and waiting for the replies that arrive on the main looper.
 */
public final class Device {
    private Device() {
    }

    /**
     * A test's device as a rule: a fresh app folder and the stand-in server, started before each
     * test and stopped after it.
     */
    public static class StandIn extends ExternalResource {
        private final TemporaryFolder appDir = new TemporaryFolder();
        private StandInServer server;
        private Set<Thread> running;

        @Override
        protected void before() throws Throwable {
            // This snapshot lets after() join only the threads this test started.
            running = Thread.getAllStackTraces().keySet();
            appDir.create();
            server = start(appDir.getRoot());
        }

        /**
         * The app's own threads (its calls and image downloads) still running end here, and their
         * replies are handled on this test's main looper rather than in the next test's.
         */
        @Override
        protected void after() {
            // One 2-second deadline is shared by all the joins rather than given to each. Math.max
            // keeps the timeout at least 1, because join(0) would wait forever.
            long end = System.currentTimeMillis() + 2000;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                try {
                    // "Thread-N" is the default name of an unnamed Thread, which picks out the
                    // app's own threads from the named threads of JUnit and Robolectric.
                    if (!running.contains(thread) && thread.getName().startsWith("Thread-")) {
                        thread.join(Math.max(1, end - System.currentTimeMillis()));
                    }
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            // Running what the joined threads posted now keeps their callbacks from firing after
            // the server stops or in the next test.
            ShadowLooper.idleMainLooper();
            server.stop();
            appDir.delete();
        }

        public standin.Forum forum() {
            return server.forum();
        }
    }

    public static StandInServer start(File appDir) throws IOException {
        // The Util paths are static and outlive a test, so each start points them into its own
        // folder before any app code runs, e.g. <appDir>/cache/session/.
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
        // Rows are matched by identity, and only the root screen's rows are searched.
        Preference preference = activity.findPreference(key);
        ListAdapter rows = activity.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) {
                // The click goes through the ListView, as a tap does; idling then runs whatever
                // the click handler posted.
                shadowOf(activity.getListView()).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The wait lasts at most 500 rounds of 20 ms sleep, about 10 s plus looper time. The main
        // looper is idled each round so that posted replies can make the condition true.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // A final idle and re-check lets a condition met during the last sleep still pass.
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Opens the forum screen with the intent the start screen sends, as a guest (user null) or with
     * that account saved as a login leaves it, and waits until its first tab shows its list.
     */
    public static ForumNavigationActivity openForum(String user, String password) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        if (user != null) {
            PasswordCrypt crypt = new PasswordCrypt();
            // The password is encrypted with the device id as key, as the saved login is. The
            // "1002|" key prefix is the forumId given in the intent below; both must change
            // together.
            crypt.setPassword(((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
            app.getSharedPreferences(ForumNavigationActivity.PREFERENCE, 0).edit().putString("1002|username", user)
                    .putString("1002|password", crypt.encrypt(password)).commit();
        }
        Intent intent = new Intent(app, ForumNavigationActivity.class).putExtra("url", "http://www.androidcorner.example/forum/")
                .putExtra("forumName", "Android Corner").putExtra("forumId", 1002);
        ForumNavigationActivity forum = Robolectric.buildActivity(ForumNavigationActivity.class, intent).setup().get();
        // The visible tab widget alone isn't enough; the current tab must also have built its
        // content view.
        waitFor(() -> forum.getTabWidget().getVisibility() == View.VISIBLE
                && ((ViewGroup) forum.getTabHost().getCurrentView()).getChildCount() > 0);
        return forum;
    }

    /** The list that the forum screen's current tab shows. */
    public static ListView tabList(ForumNavigationActivity forum) {
        // The current tab's content holds the list as its first child.
        return (ListView) ((ViewGroup) forum.getTabHost().getCurrentView()).getChildAt(0);
    }

    /** The text of the view with that id in the list's row. */
    public static String text(ListView list, int position, int id) {
        // A null convertView makes the adapter build a fresh row on every call.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Robolectric's own stand-ins for TabActivity and TabHost build no tab widget, and its
     * ViewAnimator keeps a displayed index that removeAllViews() doesn't reset; these empty
     * shadows (named in robolectric.properties) let the real classes run. Take the forum screen's
     * shadow as shadowOf((Activity) forum).
     */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(ViewAnimator.class)
    public static class RealViewAnimator extends ShadowViewGroup {
    }

    /** Waits until no thread is at work in the app's code and the main looper has run what they posted. */
    public static void settle() throws InterruptedException {
        // Any thread other than the caller with a com.syledor. frame on its stack counts as busy.
        // waitFor's limit of about 10 s applies.
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey() != Thread.currentThread()
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith("com.syledor."))));
    }

    /** The options menu as the menu key opens it. */
    public static RoboMenu optionsMenu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        // The create-then-prepare order follows the one Android uses before it shows the menu.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Opens the options menu, as the menu key does, and taps the item with that title. */
    public static void menu(Activity activity, String title) {
        RoboMenu menu = optionsMenu(activity);
        // The options-panel feature makes Activity route the selection to onOptionsItemSelected;
        // idling then runs what the handler posted.
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findMenuItem(title));
        ShadowLooper.idleMainLooper();
    }

    /** The query box of the search dialog that shows. */
    public static SearchView searchBox() {
        // "search_view" is a platform resource id, so it is looked up in the system resources
        // rather than in R.
        return ShadowDialog.getLatestDialog().findViewById(Resources.getSystem().getIdentifier("search_view", "id", "android"));
    }

    /** The suggestions that the search dialog queries for the typed text, as SearchManager does. */
    public static List<String> suggestions(Activity activity, String typed) {
        SearchManager manager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        List<String> list = new ArrayList<>();
        // getSuggestions is not public API, hence the reflection. try-with-resources closes the
        // cursor.
        try (Cursor c = ReflectionHelpers.callInstanceMethod(manager, "getSuggestions",
                ClassParameter.from(SearchableInfo.class, manager.getSearchableInfo(activity.getComponentName())),
                ClassParameter.from(String.class, typed))) {
            while (c.moveToNext()) {
                list.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            }
        }
        return list;
    }

    /**
     * The system's search service, which Robolectric leaves out (use with @Config(shadows = ...)):
     * the searchable activity is the one the caller's default_searchable meta-data names, described
     * by that activity's android.app.searchable xml.
     */
    @Implements(SearchManager.class)
    public static class SearchService {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName caller) throws Exception {
            PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
            // The meta-data value is taken as relative to the package and appended to it, so it
            // must start with "." (e.g. ".SearchActivity").
            String name = pm.getActivityInfo(caller, PackageManager.GET_META_DATA).metaData
                    .getString("android.app.default_searchable");
            ActivityInfo searchable = pm.getActivityInfo(
                    new ComponentName(caller.getPackageName(), caller.getPackageName() + name), PackageManager.GET_META_DATA);
            // SearchableInfo's factory from activity meta-data is not public API, hence the
            // reflection.
            return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                    ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                    ClassParameter.from(XmlPullParser.class, searchable.loadXmlMetaData(pm, "android.app.searchable")),
                    ClassParameter.from(ComponentName.class, new ComponentName(searchable.packageName, searchable.name)));
        }
    }
}
