/*
 * Drives the forum screen's private-message tab through Robolectric, with the forum data held by
 * the Device.StandIn rule. openInbox selects the tab and waits for the list. The other helpers
 * read rows, start the compose screen from the intent the forum screen left for a result, and fill
 * and send it. Every helper reads the forum and pms fields that openInbox sets, so openInbox runs
 * first in each test. The tests cover listing, reading, replying, reporting, deleting, bodies with
 * many or empty image tags, empty subjects and the notification service's path into the tab.
 */
package com.syledor.tapatalkcc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.syledor.tapatalkcc.Device;
import com.syledor.tapatalkcc.alarm.NotificationAlarmService;
import com.syledor.tapatalkcc.bean.TapatalkForum;
import com.syledor.tapatalkcc.sqlhelper.FavoriateSqlHelper;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrivateMessagesTest {
    /**
     * JUnit builds a new instance of this rule for each test, and the assertions read unread
     * counts and reports through its forum().
     */
    @Rule
    public Device.StandIn server = new Device.StandIn();
    /**
     * Set by openInbox and read by every helper, so call openInbox before any of them.
     */
    private ForumNavigationActivity forum;
    private ViewAnimator pms;

    /** Alice opens the forum screen and its PM tab, unless the screen opened on it. */
    private void openInbox(ForumNavigationActivity screen) throws InterruptedException {
        forum = screen;
        // This also runs on a screen that already shows the PM tab, as in the notification test.
        forum.setCurTab(forum.PMTITLE);
        // The tab's content is a ViewAnimator: the message list is current while browsing, and
        // child 1 is the open message, as the getDisplayedChild waits show.
        pms = (ViewAnimator) forum.getTabHost().getCurrentView();
        // Position 0 is a header row, so a count above 1 means at least one message has arrived,
        // not just the header.
        Device.waitFor(() -> pms.getCurrentView() instanceof ListView && inbox().getCount() > 1);
    }

    private ListView inbox() {
        return (ListView) pms.getCurrentView();
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The header's count line, or the title of a message's row. */
    private String row(int position) {
        // Builds the row from the adapter with no view to reuse, so any position can be read,
        // including rows that are not laid out.
        View row = inbox().getAdapter().getView(position, null, inbox());
        // The header's first child holds the count line, for example "2 unread of 3". Message rows
        // hold their title in pmtitle.
        return position == 0 ? ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString() : text(row, R.id.pmtitle);
    }

    /** Starts the compose screen with the intent the forum screen started for a result. */
    private CreatePmActivity compose() throws InterruptedException {
        // The start is posted asynchronously, so peek until the intent is queued, then take it so
        // the next call sees the next one.
        Device.waitFor(() -> shadowOf((Activity) forum).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf((Activity) forum).getNextStartedActivityForResult().intent;
        // setup takes the activity through create, start and resume, so its fields exist before
        // the caller fills them.
        return Robolectric.buildActivity(CreatePmActivity.class, intent).setup().get();
    }

    /** Writes a new message from the PM tab's menu and sends it. */
    private CreatePmActivity send(String to, String subject, String content) throws InterruptedException {
        // NEWPM makes the forum screen start CreatePmActivity for a result, which compose then
        // picks up.
        shadowOf((Activity) forum).clickMenuItem(ForumNavigationActivity.NEWPM);
        CreatePmActivity pm = compose();
        ((EditText) pm.findViewById(R.id.msgto)).setText(to);
        ((EditText) pm.findViewById(R.id.msgsubject)).setText(subject);
        ((EditText) pm.findViewById(R.id.msgcontent)).setText(content);
        // Menu item 1 is the compose screen's send action. The callers then wait for isFinishing
        // or check for a refusal toast.
        shadowOf(pm).clickMenuItem(1);
        return pm;
    }

    @Test
    public void theInboxListsHerMessagesAndReadingOneMarksItRead() throws Exception {
        openInbox(Device.openForum("alice", "wonderland"));
        assertEquals("2 unread of 3", row(0));
        assertEquals("Spare key", row(1));
        assertEquals("Photos from the meet-up", row(2));
        assertEquals("Ride on Saturday?", row(3));

        shadowOf(inbox()).performItemClick(0); // the header row opens nothing
        // Row 2 is the second message. Reading it opens the message view and lowers alice's unread
        // count from 2 to 1.
        shadowOf(inbox()).performItemClick(2);
        Device.waitFor(() -> pms.getDisplayedChild() == 1);
        View message = pms.getCurrentView();
        assertEquals("Photos from the meet-up", text(message, R.id.msgtitle));
        assertEquals("To: alice, bob", text(message, R.id.msgrecipient));
        assertEquals(1, server.forum().unreadPms("alice"));
        // the inline image gets its picture and its click once downloaded (code 25)
        ViewGroup images = (ViewGroup) ((ViewGroup) message.findViewById(R.id.msgtextbody)).getChildAt(1);
        Device.waitFor(() -> images.getChildAt(0).hasOnClickListeners());

        // The author icon starts the profile screen without asking for a result, so
        // getNextStartedActivity finds it, with the sender carol in iconusername.
        message.findViewById(R.id.msgauthoricon).performClick();
        Intent profile = shadowOf((Activity) forum).getNextStartedActivity();
        assertEquals(DisplayUserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("carol", profile.getStringExtra("iconusername"));
    }

    @Test
    public void aReplySentFromTheComposeScreenArrivesInTheSendersInbox() throws Exception {
        openInbox(Device.openForum("alice", "wonderland"));
        // Row 1 is the newest message, "Spare key" from bob.
        shadowOf(inbox()).performItemClick(1);
        Device.waitFor(() -> pms.getDisplayedChild() == 1);
        // REPLYPM on the open message prefills the recipient, a "Re: " subject and the original
        // body inside [QUOTE] tags.
        shadowOf((Activity) forum).clickMenuItem(ForumNavigationActivity.REPLYPM);
        CreatePmActivity reply = compose();
        assertEquals("bob", ((EditText) reply.findViewById(R.id.msgto)).getText().toString());
        assertEquals("Re: Spare key", ((EditText) reply.findViewById(R.id.msgsubject)).getText().toString());
        EditText body = reply.findViewById(R.id.msgcontent);
        assertTrue(body.getText().toString().startsWith("[QUOTE]Could you leave the spare key"));
        body.append("Done, it is with Carol.");

        // Counting bob's unread messages first keeps the check independent of how many he starts
        // with.
        int before = server.forum().unreadPms("bob");
        shadowOf(reply).clickMenuItem(1);
        // Sending runs in the background. The compose screen finishes with RESULT_OK once the
        // message is accepted.
        Device.waitFor(reply::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());
        assertEquals(before + 1, server.forum().unreadPms("bob"));
    }

    /** Reads the message in that row, and reports it from the menu with that reason. */
    private void report(int position, String reason) throws InterruptedException {
        // The message is opened first because REPORTPM acts on the message being shown.
        shadowOf(inbox()).performItemClick(position);
        Device.waitFor(() -> pms.getDisplayedChild() == 1);
        shadowOf((Activity) forum).clickMenuItem(ForumNavigationActivity.REPORTPM);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first child of the dialog's custom view is the reason field, prefilled with a
        // default text that gets replaced.
        EditText text = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        assertTrue(text.getText().toString().startsWith("Please look at this message"));
        text.setText(reason);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void eachReportGoesToItsOwnMessageAndTheBoxMenuComesBackAfterATabSwitch() throws Exception {
        openInbox(Device.openForum("alice", "wonderland"));
        report(1, "Not meant for me");
        // After switching away and back, openInbox re-reads the tab's current view and waits for
        // the list again.
        forum.setCurTab(forum.FORUMTITLE);
        openInbox(forum);
        RoboMenu menu = Device.optionsMenu(forum);
        assertNotNull(menu.findItem(ForumNavigationActivity.NEWPM));
        assertNotNull(menu.findItem(ForumNavigationActivity.REFRESHPMBOX));

        // Row 2 is a different message, so this report must name a different message from the
        // first one.
        report(2, "Spam");
        Device.waitFor(() -> server.forum().pmReports().size() == 2);
        // Each entry starts with the reported message's id, then the reporter and the reason, so
        // the two rows must produce two different ids.
        assertEquals(Arrays.asList("9 alice: Not meant for me", "6 alice: Spam"), server.forum().pmReports());
    }

    @Test
    public void deleteRemovesTheMessage() throws Exception {
        openInbox(Device.openForum("alice", "wonderland"));
        // The long click is sent straight to the listener with position 1. Item 2 of the action
        // dialog that opens is delete.
        inbox().getOnItemLongClickListener().onItemLongClick(inbox(), null, 1, 1);
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(actions.getListView()).performItemClick(2);
        // Three rows remain, the header and two messages. The deleted message was unread, so the
        // counts become 1 of 2.
        Device.waitFor(() -> inbox().getCount() == 3);
        assertEquals("1 unread of 2", row(0));
        assertEquals("Photos from the meet-up", row(1));
        assertEquals(1, server.forum().unreadPms("alice"));
    }

    @Test
    public void aMessageWithAnEmptyImageTagOpensAndEachPictureOpensAsItself() throws Exception {
        openInbox(Device.openForum("alice", "wonderland"));
        // The body holds the lake picture three times, an empty [IMG] tag after the first copy,
        // and bob's picture last.
        String lake = "[IMG]http://forum.example/images/lake.png[/IMG]", bob = "http://forum.example/images/avatar-bob.png";
        CreatePmActivity pm = send("alice", "Pictures", lake + "[IMG][/IMG]" + lake + lake + "[IMG]" + bob + "[/IMG]");
        Device.waitFor(pm::isFinishing);
        // The new message shows only after the box is refreshed, and it arrives at the top, in row
        // 1.
        shadowOf((Activity) forum).clickMenuItem(ForumNavigationActivity.REFRESHPMBOX);
        Device.waitFor(() -> "Pictures".equals(row(1)));

        shadowOf(inbox()).performItemClick(1);
        Device.waitFor(() -> pms.getDisplayedChild() == 1);
        ViewGroup body = pms.getCurrentView().findViewById(R.id.msgtextbody);
        // first is the first lake picture and last is bob's. They sit in separate child groups of
        // the body, and both need their click listener before the tap.
        View first = ((ViewGroup) body.getChildAt(0)).getChildAt(0), last = ((ViewGroup) body.getChildAt(1)).getChildAt(2);
        Device.waitFor(() -> first.hasOnClickListeners() && last.hasOnClickListeners());
        last.performClick();
        Intent picture = shadowOf((Activity) forum).getNextStartedActivity();
        // picPos counts from 1, so the picture shown is the list entry at picPos minus 1. Its
        // cached file is named after the address's hashCode with .jpg.
        String shown = picture.getStringArrayListExtra("picUri").get(picture.getIntExtra("picPos", 0) - 1);
        assertTrue(shown, shown.endsWith("/" + bob.hashCode() + ".jpg"));
    }

    @Test
    public void anEmptySubjectIsRefused() throws Exception {
        openInbox(Device.openForum("alice", "wonderland"));
        CreatePmActivity pm = send("bob", "", "Hello");
        // The refusal is a toast, and the compose screen stays open.
        assertEquals("The subject can't be empty.", ShadowToast.getTextOfLatestToast());
        assertFalse(pm.isFinishing());
    }

    @Test
    public void theScreenHearsOfNewPmsAndTheNotificationOpensThePmTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only create runs here, so the test decides when the command starts.
        ServiceController<NotificationAlarmService> service = Robolectric.buildService(NotificationAlarmService.class).create();
        // Registers the service's own binder so that a bindService from the app reaches this
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NotificationAlarmService.class),
                service.get().onBind(new Intent()));
        Device.openForum("alice", "wonderland");
        TapatalkForum favourite = new TapatalkForum();
        favourite.setId(1002);
        favourite.setName("Android Corner");
        favourite.setUrl("http://www.androidcorner.example/forum/");
        // The favourite saved here and notification_flag switched on are what the service run acts
        // on, as the toast naming alice @ Android Corner shows.
        new FavoriateSqlHelper(app, app.getString(R.string.database_name), null, 1).saveFavoriate(favourite);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification_flag", true).commit();

        // startCommand(0, 1) passes flags 0 and start id 1. The service stops itself at the end,
        // which ends the wait.
        service.startCommand(0, 1);
        Device.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("alice @ Android Corner"));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's PendingIntent is unwrapped to the Intent it was built from, and that
        // Intent starts a new forum screen.
        Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        ForumNavigationActivity opened = Robolectric.buildActivity(ForumNavigationActivity.class, open).setup().get();
        // The opened screen has to switch to the PM tab by itself before openInbox reads it.
        Device.waitFor(() -> opened.PMTITLE.equals(opened.getCurTab()));
        openInbox(opened);
        assertEquals("2 unread of 3", row(0));
    }
}
