/*
 * Opens the topic screen the way the topic lists do, with the forum data held by the
 * Device.StandIn rule, and checks paging, links, replies, quoting, editing, reporting,
 * subscribing, pictures, attachments, announcements and errors. start builds a ForumStatus and the
 * intent extras, loaded waits for the post adapter, and row, title and text read views the way a
 * finger finds them. act long-clicks a post and picks an action by its label. compose takes the
 * composer the thread started for a result, sends it and hands the result back to the thread.
 */
package com.syledor.tapatalkcc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syledor.tapatalkcc.Device;
import com.syledor.tapatalkcc.Util;
import com.syledor.tapatalkcc.adapter.ThreadAdapter;
import com.syledor.tapatalkcc.bean.BaseBean;
import com.syledor.tapatalkcc.bean.ForumStatus;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ThreadActivityTest {
    @Rule
    public Device.StandIn server = new Device.StandIn();

    @Before
    public void prepareCaches() {
        // as the forum screen prepares the caches
        Util.createCacheDir();
        // The session cache directory is named after the forum's host, forum.example.
        Util.createCacheSessionDir("forum.example");
    }

    /** Opens a topic of board 3 as the topic lists do, with the forum's status as the forum screen builds it. */
    private static ThreadActivity open(String user, String password, String topicId, boolean isAnn) throws Exception {
        // open waits for the posts. start alone is used where the topic never loads.
        return loaded(start(user, password, topicId, isAnn));
    }

    private static ThreadActivity start(String user, String password, String topicId, boolean isAnn) {
        ForumStatus status = new ForumStatus();
        status.setUrl(ForumNavigationActivity.FORUM_URL);
        status.setforumName("Club");
        status.setforumId("0");
        status.setActionId("0");
        // Map.of returns an immutable map, so it is copied into a HashMap before being handed to
        // setConfig.
        status.setConfig(new HashMap(Map.of("api_level", "3", "version", "vb3x_standin_1.0", "report_post", "1",
                "goto_unread", "1")));
        // With a null user the status stays logged out.
        if (user != null) {
            status.setUser(user);
            status.setPassword(password);
            status.setLogin(true);
        }
        // isAnn chooses between a normal topic and an announcement, and the other extras match
        // what the topic lists pass.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThreadActivity.class)
                .putExtra("forumStatus", status).putExtra("topic_id", topicId).putExtra("topic_title", "Topic")
                .putExtra("reply_count", 12).putExtra("forumid", "3").putExtra("isNew", false)
                .putExtra("isAnn", isAnn);
        return Robolectric.buildActivity(ThreadActivity.class, intent).setup().get();
    }

    private static ThreadActivity loaded(ThreadActivity activity) throws Exception {
        // Tests read posts only after the adapter is set.
        Device.waitFor(() -> activity.threadList.getAdapter() != null);
        return activity;
    }

    private static ThreadAdapter posts(ThreadActivity activity) {
        return (ThreadAdapter) activity.threadList.getAdapter();
    }

    private static void page(ThreadActivity activity, int page) throws Exception {
        // Pages count from 1. A page change loads in the background, so the wait ends when the
        // adapter reports the wanted page.
        Device.waitFor(() -> posts(activity).getCurrentPage() == page);
    }

    private static View row(ThreadActivity activity, int position) {
        ListView list = activity.threadList;
        // Row 0 carries the pager buttons, and getPost(1) is the first post of a page.
        return list.getAdapter().getView(position, null, list);
    }

    private static String title(ThreadActivity activity) {
        return ((TextView) activity.findViewById(R.id.page_text)).getText().toString();
    }

    /** The text view showing exactly this text, as a finger finds it. */
    private static TextView text(View view, String text) {
        // Searches depth first: a matching view wins over its children, children are tried in
        // order, and null means no match.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = text(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Long-clicks the post and picks an action of its dialog. */
    private static void act(ThreadActivity activity, int position, String action) {
        View post = row(activity, position);
        // The listener is called directly, then the looper runs so the action dialog is shown
        // before it is read.
        shadowOf(post).getOnLongClickListener().onLongClick(post);
        ShadowLooper.idleMainLooper();
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < actions.getListView().getCount(); i++) {
            // Actions are matched by label, so a change in the dialog's order does not break the
            // test. An unknown label fails.
            if (actions.getListView().getItemAtPosition(i).equals(action)) {
                shadowOf(actions.getListView()).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no action " + action);
    }

    @Test
    public void threadOpensAtTheFirstUnreadPostAndItsPagersMove() throws Exception {
        ThreadActivity activity = open("bob", "builder42", "301", false);
        ThreadAdapter posts = posts(activity);
        assertEquals(1, posts.getCurrentPage());
        // With goto_unread on, bob's thread opens on page 1 of 2 with his first unread post, 3004,
        // selected.
        assertEquals("3004", posts.getPost(activity.threadList.getSelectedItemPosition()).postId);
        assertEquals("1/2 pages", title(activity));

        // Page 2 starts at post 3011, which puts ten posts on page 1. On the last page, next is
        // disabled.
        row(activity, 0).findViewById(R.id.next).performClick();
        page(activity, 2);
        assertEquals(5, posts.getCount());
        assertEquals("3011", posts.getPost(1).postId);
        assertEquals("2/2 pages", title(activity));
        assertFalse(row(activity, 4).findViewById(R.id.next).isEnabled());

        row(activity, 4).findViewById(R.id.page_list).performClick();
        AlertDialog pages = (AlertDialog) ShadowDialog.getLatestDialog();
        // The page list labels each page by its range of posts, 1-10 for the first page.
        assertEquals("1-10", pages.getListView().getItemAtPosition(0));
        shadowOf(pages.getListView()).performItemClick(0);
        page(activity, 1);
        assertEquals("3001", posts.getPost(1).postId);
    }

    @Test
    public void linksOpenThisForumsThreadsInTheAppAndOthersOutside() throws Exception {
        ThreadActivity activity = open("alice", "wonderland", "301", false);
        page(activity, 2);
        // A link to another site starts ACTION_VIEW with that address.
        text(row(activity, 1), "http://maps.example/lake").performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://maps.example/lake", view.getDataString());

        // MENU_BROWSER opens the thread's showthread.php address for topic 301.
        shadowOf(activity).clickMenuItem(ThreadActivity.MENU_BROWSER);
        assertEquals("http://forum.example/showthread.php?t=301", shadowOf(activity).getNextStartedActivity()
                .getDataString());

        row(activity, 0).findViewById(R.id.prev).performClick();
        page(activity, 1);
        // A link to a thread of this forum opens ThreadActivity for topic 202 instead of a
        // browser.
        text(row(activity, 7), "ride calendar").performClick();
        Intent thread = shadowOf(activity).getNextStartedActivity();
        assertEquals("202", thread.getStringExtra("topic_id"));
        ThreadActivity calendar = loaded(Robolectric.buildActivity(ThreadActivity.class, thread).setup().get());
        assertEquals("Ride calendar 2011", posts(calendar).getTitle());
        assertEquals("2002", posts(calendar).getPost(1).postId);
    }

    /** Writes the text into the composer the thread started, sends it and hands its result back. */
    private static CreateTopicActivity compose(ThreadActivity activity, String text) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        CreateTopicActivity composer = Robolectric.buildActivity(CreateTopicActivity.class, started.intent).setup()
                .get();
        // With null text the composer is only built, so the caller can read its prefilled body.
        if (text != null) {
            ((EditText) composer.findViewById(R.id.editcontent)).setText(text);
            shadowOf(composer).clickMenuItem(1);
            Device.waitFor(composer::isFinishing);
            // The composer's result code is handed back to the thread's onActivityResult through
            // receiveResult.
            shadowOf(activity).receiveResult(started.intent, shadowOf(composer).getResultCode(), null);
        }
        return composer;
    }

    private static String content(ThreadAdapter posts, int position) {
        // The first child of a post's content view holds its text.
        return ((TextView) posts.getPost(position).content.getChildAt(0)).getText().toString();
    }

    @Test
    public void replyAppearsOnTheLastPage() throws Exception {
        ThreadActivity activity = open("bob", "builder42", "301", false);
        // MENU_REPLY starts the composer for a result. After the result comes back, the thread
        // shows its last page.
        shadowOf(activity).clickMenuItem(ThreadActivity.MENU_REPLY);
        compose(activity, "Count me in.");
        page(activity, 2);
        Device.waitFor(() -> posts(activity).getCount() == 6);
        // The new post sits at position 4 of the last page, with a signature line appended to the
        // text.
        assertEquals("Count me in. Sent from my robolectric using Forum Reader", content(posts(activity), 4));
    }

    @Test
    public void quoteCarriesTheQuotedText() throws Exception {
        ThreadActivity activity = open("bob", "builder42", "301", false);
        act(activity, 2, "Quote");
        Device.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        EditText body = compose(activity, null).findViewById(R.id.editcontent);
        // The quoted post arrives wrapped in QUOTE tags and followed by a newline, with nothing
        // else in the body.
        assertEquals("[QUOTE]Lovely light. Which camera did you use?[/QUOTE]\n", body.getText().toString());
    }

    @Test
    public void editChangesThePost() throws Exception {
        ThreadActivity activity = open("alice", "wonderland", "301", false);
        // fast_prev goes back to page 1, where alice's own post is at position 3.
        row(activity, 0).findViewById(R.id.fast_prev).performClick();
        page(activity, 1);
        act(activity, 3, "Edit");
        Device.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        compose(activity, "Just my phone, no filter.");
        // Waits for page 1 to be rebuilt with all twelve rows and the new text before comparing.
        Device.waitFor(() -> posts(activity).getCount() == 12 && content(posts(activity), 3).contains("filter"));
        assertEquals("Just my phone, no filter.", content(posts(activity), 3));
    }

    @Test
    public void reportReachesTheServer() throws Exception {
        ThreadActivity activity = open("bob", "builder42", "301", false);
        act(activity, 1, "Report");
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) shadowOf(report).getView()).getChildAt(0)).setText("Not about cycling");
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> server.forum().reports().size() == 1);
        // Each report is recorded as the post id, the reporter and the reason.
        assertEquals("3001 bob: Not about cycling", server.forum().reports().get(0));
    }

    @Test
    public void threadMenuSubscribesAndUnsubscribes() throws Exception {
        ThreadActivity activity = open("alice", "wonderland", "301", false);
        shadowOf(activity).clickMenuItem(ThreadActivity.MENU_SUBSCRIBE);
        // Subscribing runs in the background, and the toast appears when it is done.
        Device.waitFor(() -> activity.getString(R.string.subscribe_topic_message).equals(
                ShadowToast.getTextOfLatestToast()));
        ThreadActivity again = open("alice", "wonderland", "301", false);
        // A fresh menu passed through onPrepareOptionsMenu shows what the reopened thread offers:
        // after subscribing, Subscribe is gone and Unsubscribe works.
        RoboMenu menu = new RoboMenu(again);
        again.onPrepareOptionsMenu(menu);
        assertNull(menu.findItem(ThreadActivity.MENU_SUBSCRIBE));
        shadowOf(again).clickMenuItem(ThreadActivity.MENU_UNSUBSCRIBE);
        assertEquals(again.getString(R.string.unsubscribe_topic_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappedImageOpensFullScreenAndAttachmentDownloads() throws Exception {
        ThreadActivity activity = open("bob", "builder42", "301", false);
        ThreadAdapter posts = posts(activity);
        // The picture has to be cached locally before the tap opens the full-screen viewer at
        // picPos 1.
        Device.waitFor(() -> posts.getPost(1).mBeans.get(0).getLocalIconUri() != null);
        row(activity, 1).findViewById(R.id.threadimage1).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, full.getIntExtra("picPos", 0));
        FullScreenPictureActivity picture = Robolectric.buildActivity(FullScreenPictureActivity.class, full).setup()
                .get();
        ImageView image = picture.findViewById(R.id.image);
        assertEquals(24, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        View attachment = row(activity, 3);
        attachment.findViewById(R.id.download).performClick();
        Device.waitFor(() -> attachment.findViewById(R.id.view).getVisibility() == View.VISIBLE);
        // Downloads are written to tapatalkcc_download under external storage, using the
        // attachment's name.
        File route = new File(Environment.getExternalStorageDirectory(), "tapatalkcc_download/route.gpx");
        assertEquals(249, route.length());

        View named = row(activity, 5); // an attachment named without an extension
        named.findViewById(R.id.download).performClick();
        Device.waitFor(() -> named.findViewById(R.id.view).getVisibility() == View.VISIBLE);
        // An attachment without an extension is saved under its bare name, in the same folder.
        assertEquals(167, new File(route.getParentFile(), "waypoints").length());
    }

    @Test
    public void aReadPageCountsWhenTheThreadOpensAgain() throws Exception {
        open("bob", "builder42", "301", false);
        ThreadActivity again = open("bob", "builder42", "301", false);
        // The first open counted page 1 as read, so the second open starts on page 2 at post 3011.
        page(again, 2);
        assertEquals("3011", posts(again).getPost(again.threadList.getSelectedItemPosition()).postId);
    }

    @Test
    public void announcementLoadsWholeWithoutReply() throws Exception {
        ThreadActivity activity = open("alice", "wonderland", "201", true);
        // An announcement loads as a single page and offers no Reply.
        assertEquals("1/1 pages", title(activity));
        assertEquals("2001", posts(activity).getPost(1).postId);
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        assertNull(menu.findItem(ThreadActivity.MENU_REPLY));
    }

    @Test
    public void errorReplyShowsItsMessage() throws Exception {
        // Only start is used, because topic 999 never gets an adapter. The server's error text
        // shows as a toast instead.
        start("alice", "wonderland", "999", false);
        Device.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No such topic: 999", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postTextKeepsTheLetterAfterATagAndSecureLinks() {
        // Util.process splits the BBCode into elements: the image, the text after it, the link's
        // address, and the trailing text. The H of Hello and the https scheme must survive.
        List<Util.BBElement> post = Util.process("[IMG]http://a.example/1.png[/IMG]Hello [URL=https://b.example/]b[/URL]!");
        assertEquals("Hello ", post.get(1).getValue());
        assertEquals("https://b.example/", post.get(2).getValue());
        assertEquals("!", post.get(3).getValue());
    }

    @Test
    public void waitingForDownloadsThatHaveEndedReturns() throws Exception {
        Util.BitMapLoader loader = new Util.BitMapLoader();
        // The only element has an address that is not a URL, and the download still has to count
        // as finished.
        loader.addElement(new BaseBean(), "no address");
        loader.startDownload();
        Device.waitFor(loader::isDownloadFinished);
        // waitForDownload runs on its own thread, so if it blocked, the thread would still be
        // alive after the 2-second join instead of stalling the test.
        Thread waiting = new Thread(loader::waitForDownload);
        waiting.start();
        waiting.join(2000);
        assertFalse(waiting.isAlive());
    }
}
