/*
 * Tests the notification settings screen. With one favourite and a saved username, the screen
 * offers a per-account preference under key "1002|notification", titled "username @ forum name".
 * Tapping the global flag turns checks on and schedules an alarm, while tapping the account entry
 * turns that account off. Both choices land in the default shared preferences.
 */
package com.syledor.tapatalkcc.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syledor.tapatalkcc.Device;
import com.syledor.tapatalkcc.activity.ForumNavigationActivity;
import com.syledor.tapatalkcc.activity.R;
import com.syledor.tapatalkcc.bean.TapatalkForum;
import com.syledor.tapatalkcc.sqlhelper.FavoriateSqlHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingTest {
    @Test
    public void turnsChecksOnAndChoosesTheAccounts() {
        Application app = RuntimeEnvironment.getApplication();
        TapatalkForum forum = new TapatalkForum();
        forum.setId(1002);
        forum.setName("Android Corner");
        new FavoriateSqlHelper(app, app.getString(R.string.database_name), null, 1).saveFavoriate(forum);
        // Only the username is stored; the account entry's title is built from it and the
        // favourite's name.
        app.getSharedPreferences(ForumNavigationActivity.PREFERENCE, 0).edit().putString("1002|username", "alice").commit();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        NotificationSetting activity = Robolectric.buildActivity(NotificationSetting.class).setup().get();
        assertEquals("alice @ Android Corner", activity.findPreference("1002|notification").getTitle());
        Device.tap(activity, "notification_flag");
        Device.tap(activity, "1002|notification");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(true, settings.getBoolean("notification_flag", false));
        // The default passed here is true, so false proves the tap wrote false, which means
        // accounts start checked.
        assertFalse(settings.getBoolean("1002|notification", true));
        // Turning the flag on must leave a pending alarm for the next check.
        assertNotNull("checks are scheduled", shadowOf(alarms).getNextScheduledAlarm());
    }
}
