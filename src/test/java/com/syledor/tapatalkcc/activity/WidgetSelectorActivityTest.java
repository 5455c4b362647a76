/*
 * Tests the widget setup flow under Robolectric. Favourites are saved to the app database, and a
 * widget is created through the shadow AppWidgetManager. The selector activity is launched with a
 * configure intent, and a row click binds the widget to that forum. The tests then read the
 * widget's views and the activity its tap starts, and check how deleting the favourite or the
 * widget changes them. The binding is looked up in WidgetProvider's shared preferences under the
 * widget id, and the tests poll with Device.waitFor before reading the drawn widget.
 */
package com.syledor.tapatalkcc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syledor.tapatalkcc.Device;
import com.syledor.tapatalkcc.bean.TapatalkForum;
import com.syledor.tapatalkcc.sqlhelper.FavoriateSqlHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetSelectorActivityTest {
    @Rule
    public Device.StandIn server = new Device.StandIn();
    private Application app = RuntimeEnvironment.getApplication();
    private AppWidgetManager widgets = AppWidgetManager.getInstance(app);

    /**
     * Runs the activity through setup(), so create, start and resume have all happened before a
     * test inspects it.
     */
    private WidgetSelectorActivity configure(int widgetId) {
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(WidgetSelectorActivity.class, configure).setup().get();
    }

    /**
     * Uses the same database name the app reads, so the selector lists the forum; the returned
     * bean is kept for a later delete.
     */
    private TapatalkForum favourite(int id, String name) {
        TapatalkForum forum = new TapatalkForum();
        forum.setId(id);
        forum.setName(name);
        forum.setUrl("http://forum.example/");
        new FavoriateSqlHelper(app, app.getString(R.string.database_name), null, 1).saveFavoriate(forum);
        return forum;
    }

    /**
     * Clicks the widget's main view and returns the next activity the application was asked to
     * start, which tells where a tap leads.
     */
    private Intent tap(int widgetId) {
        shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.appwidget_main).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aChosenFavouriteIsDrawnItsTapOpensTheForumAndDeletingDropsIt() throws Exception {
        TapatalkForum corner = favourite(1002, "Android Corner");
        favourite(1011, "Smartwatch Early Days");
        int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.appwidget_provider);
        WidgetSelectorActivity activity = configure(id);
        ListView rows = (ListView) shadowOf(activity).getContentView();
        // Position 1 is the row clicked next, so this text check fixes which forum that click
        // selects.
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("Android Corner", ((TextView) row.findViewById(R.id.directorytext)).getText().toString());
        shadowOf(rows).performItemClick(1);
        // A configure activity must finish with RESULT_OK and echo the widget id back.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        SharedPreferences entries = app.getSharedPreferences(WidgetProvider.PREFERENCE, 0);
        // The binding is keyed by the widget id as a string; polling waits for it to appear.
        Device.waitFor(() -> entries.contains("" + id));
        View widget = shadowOf(widgets).getViewFor(id);
        // No username is stored for forum 1002 in this test, and the widget shows Guest.
        assertEquals("Guest", ((TextView) widget.findViewById(R.id.appwidget_username)).getText().toString());
        assertEquals("@Android Corner", ((TextView) widget.findViewById(R.id.appwidget_forumname)).getText().toString());
        Intent forum = tap(id);
        assertEquals(ForumNavigationActivity.class.getName(), forum.getComponent().getClassName());
        assertEquals(1002, forum.getIntExtra("forumId", 0));
        assertEquals("Android Corner", forum.getStringExtra("forumName"));

        // After the favourite is removed and an update is broadcast, the tap target is polled
        // until it becomes EntryActivity.
        new FavoriateSqlHelper(app, app.getString(R.string.database_name), null, 1).deleteFavoriate(corner);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        Device.waitFor(() -> EntryActivity.class.getName().equals(tap(id).getComponent().getClassName())); // the favourite is gone

        // The deletion broadcast names WidgetProvider explicitly, and idling the main looper
        // delivers it before the preference entry is checked.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, WidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        ShadowLooper.idleMainLooper();
        assertFalse(entries.contains("" + id));
    }

    @Test
    public void aNameWithAHashIsReadBackWholeOnUpdate() throws Exception {
        favourite(1003, "C# Corner");
        int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.appwidget_provider);
        shadowOf((ListView) shadowOf(configure(id)).getContentView()).performItemClick(0);
        SharedPreferences entries = app.getSharedPreferences(WidgetProvider.PREFERENCE, 0);
        Device.waitFor(() -> entries.contains("" + id));

        WidgetProvider.updateWidget(app, widgets, id); // what onUpdate runs on its thread
        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals("@C# Corner", ((TextView) widget.findViewById(R.id.appwidget_forumname)).getText().toString());
    }

    @Test
    public void withNoFavouritesTheSelectorSaysSoAndEnds() {
        // Widget id 7 was never created; with an empty favourites table the selector toasts,
        // finishes and cancels.
        WidgetSelectorActivity activity = configure(7);
        assertTrue(activity.isFinishing());
        assertEquals("Add a favorite forum first", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
