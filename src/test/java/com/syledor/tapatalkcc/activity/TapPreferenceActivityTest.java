/*
 * Runs the settings screen under Robolectric and reads the choices back through
 * TapPreferenceActivity's static getters, the way other screens read them. choose taps a list
 * preference and picks a dialog entry by its text, and Device.tap toggles or opens the other
 * preferences. The second test fills the directory search history through its content provider,
 * checks that the clear action empties it, and checks that the notification entry starts
 * NotificationSetting.
 */
package com.syledor.tapatalkcc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import com.syledor.tapatalkcc.Device;
import com.syledor.tapatalkcc.adapter.SearchDirectoryProvider;
import com.syledor.tapatalkcc.alarm.NotificationSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TapPreferenceActivityTest {
    /** Taps a list preference and picks the choice with the given text. */
    private static void choose(PreferenceActivity activity, String key, String choice) {
        Device.tap(activity, key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter choices = dialog.getListView().getAdapter();
        // Entries are matched by their visible text, not their index, and an unknown text fails
        // with that text in the message.
        for (int i = 0; i < choices.getCount(); i++) {
            if (choices.getItem(i).toString().equals(choice)) {
                shadowOf(dialog.getListView()).performItemClick(i);
                // Runs the work posted by the click so the choice is saved before the getters read
                // it.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no choice " + choice);
    }

    @Test
    public void choicesChangeWhatTheOtherScreensRead() {
        TapPreferenceActivity activity = Robolectric.buildActivity(TapPreferenceActivity.class).setup().get();
        // Defaults on a fresh settings store: light theme, Latest tab first, 10 posts per page,
        // SFR off.
        assertTrue(TapPreferenceActivity.isLightTheme(activity));
        assertEquals("Latest", TapPreferenceActivity.getInitialTab(activity));
        assertEquals(10, TapPreferenceActivity.getPostPerPageChoice(activity));
        assertFalse(TapPreferenceActivity.getSFR(activity));

        choose(activity, TapPreferenceActivity.THREADTHEME, "Dark");
        choose(activity, TapPreferenceActivity.TABPREF, "Messages");
        choose(activity, TapPreferenceActivity.POSTCOUNTPREF, "30");
        // SFR is a checkbox, so one tap turns it from false to true.
        Device.tap(activity, TapPreferenceActivity.SFRPREF);

        assertFalse(TapPreferenceActivity.isLightTheme(activity));
        assertEquals("Messages", TapPreferenceActivity.getInitialTab(activity));
        assertEquals(30, TapPreferenceActivity.getPostPerPageChoice(activity));
        assertTrue(TapPreferenceActivity.getSFR(activity));
        // The list preference's summary reflects the chosen count.
        assertEquals("30 posts per page", activity.findPreference(TapPreferenceActivity.POSTCOUNTPREF).getSummary());
    }

    @Test
    public void clearsTheDirectorySearchHistoryAndOpensNotificationSettings() {
        TapPreferenceActivity activity = Robolectric.buildActivity(TapPreferenceActivity.class).setup().get();
        // Rows go in and come out through the provider's suggestions path at AUTHORITY, which is
        // the same store the clear action empties.
        Uri suggestions = Uri.parse("content://" + SearchDirectoryProvider.AUTHORITY + "/suggestions");
        ContentValues query = new ContentValues();
        query.put("display1", "phones");
        query.put("query", "phones");
        // date is the current time in milliseconds.
        query.put("date", System.currentTimeMillis());
        activity.getContentResolver().insert(suggestions, query);

        Device.tap(activity, TapPreferenceActivity.CLEANSEARCHHISTORY);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the clearing posted by the dialog run before the query counts the rows.
        ShadowLooper.idleMainLooper();
        Cursor left = activity.getContentResolver().query(suggestions, null, null, null, null);
        assertEquals(0, left.getCount());
        left.close();

        Device.tap(activity, TapPreferenceActivity.NOTIFICATION);
        assertEquals(NotificationSetting.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
