/*
 * Tests that a run of NotificationAlarmService checks a saved account, and posts a notification
 * only when the notification_flag preference is on. Setup stores one favourite forum plus a
 * username and an encrypted password under "forumId|field" keys. The password is encrypted with
 * PasswordCrypt, keyed by the device id that the telephony shadow reports. check() binds to the
 * service, registers the account with a listener, starts one command and waits until the service
 * stops itself, so each run finishes before any assertions.
 */
package com.syledor.tapatalkcc.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.syledor.tapatalkcc.Device;
import com.syledor.tapatalkcc.activity.ForumNavigationActivity;
import com.syledor.tapatalkcc.activity.PasswordCrypt;
import com.syledor.tapatalkcc.activity.R;
import com.syledor.tapatalkcc.bean.TapatalkForum;
import com.syledor.tapatalkcc.sqlhelper.FavoriateSqlHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotificationAlarmServiceTest {
    @Rule
    public Device.StandIn server = new Device.StandIn();
    private Application app;
    private NotificationManager notifications;

    @Before
    public void favouriteWithSavedAccount() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow device id and the crypt password are the same string, so the stored password
        // is encrypted with the value the device reports.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        TapatalkForum forum = new TapatalkForum();
        forum.setId(1002);
        forum.setName("Android Corner");
        forum.setUrl("http://www.androidcorner.example/forum/");
        new FavoriateSqlHelper(app, app.getString(R.string.database_name), null, 1).saveFavoriate(forum);
        PasswordCrypt crypt = new PasswordCrypt();
        crypt.setPassword("358240051111110");
        app.getSharedPreferences(ForumNavigationActivity.PREFERENCE, 0).edit()
                .putString("1002|username", "alice").putString("1002|password", crypt.encrypt("wonderland")).commit();
    }

    private void check(IAlarmListener listener) throws Exception {
        ServiceController<NotificationAlarmService> controller = Robolectric.buildService(NotificationAlarmService.class).create();
        // The account is registered before startCommand, so the listener is in place when the run
        // starts.
        IAlarmMonitor monitor = (IAlarmMonitor) controller.get().onBind(new Intent());
        monitor.registerAccount("1002", "alice", listener);
        controller.startCommand(0, 1);
        Device.waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void aCheckNotifiesOfUnreadPmsOnlyWithNotificationOn() throws Exception {
        final List<String> told = new ArrayList<String>();
        check(told::add);
        // The first run uses default preferences, where the flag is unset, and posts nothing.
        assertEquals("notification is off by default", 0, shadowOf(notifications).size());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification_flag", true).commit();
        check(told::add);
        assertEquals(1, shadowOf(notifications).size());
        // The notification id is the hash of forum id and username joined, here
        // "1002alice".hashCode().
        Notification notification = shadowOf(notifications).getNotification(("1002" + "alice").hashCode());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ForumNavigationActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.hasExtra("viewpm"));
        assertEquals(1002, open.getIntExtra("forumId", 0));
        // Only the second run, with notification on, called the listener, and its message is
        // expected to contain 2.
        assertEquals(1, told.size());
        assertTrue(told.get(0), told.get(0).contains("2"));
    }
}
