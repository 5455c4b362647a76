/*
 * Exercises subscriptions on the forum screen, with the forum data held by the Device.StandIn
 * rule. The static helpers move through the tab host: tab taps a tab, next waits for a new list
 * that has rows, workshop opens the Workshop board from the Forum tab, and longClick runs a row's
 * long-click dialog. The tests cover starring a topic, subscribing to a forum in the local table
 * when api_level is below 3, and marking a subscribed forum read.
 */
package com.syledor.tapatalkcc.activity;

import static com.syledor.tapatalkcc.Device.tabList;
import static com.syledor.tapatalkcc.Device.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.syledor.tapatalkcc.Device;
import com.syledor.tapatalkcc.R;
import com.syledor.tapatalkcc.bean.Forum;
import com.syledor.tapatalkcc.sqlhelper.SubscribeForumSqlHelper;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {
    @Rule
    public Device.StandIn server = new Device.StandIn();

    /** Waits until the current tab shows a list other than old, with rows, and returns it. */
    static ListView next(ForumNavigationActivity forum, ListView old) throws InterruptedException {
        // A list counts only if it is a different object from old and has an adapter with at least
        // one row, so a stale or still-loading list is never returned.
        Device.waitFor(() -> {
            ListView list = tabList(forum);
            return list != null && list != old && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        return tabList(forum);
    }

    /** Taps tab i of the forum screen (logged in: Latest, Forum, Subscribe, PM, More). */
    static ListView tab(ForumNavigationActivity forum, int i) throws InterruptedException {
        ListView old = tabList(forum);
        // The click goes through the tab's own view, as a finger would, and the list it shows may
        // come later, hence next.
        forum.getTabWidget().getChildTabViewAt(i).performClick();
        return next(forum, old);
    }

    /** Forum tab, Workshop: the list of its forums. */
    static ListView workshop(ForumNavigationActivity forum) throws InterruptedException {
        ListView tree = tab(forum, 1);
        // Row 1 of the Forum tab is the Workshop board.
        tree.performItemClick(null, 1, 1);
        return next(forum, tree);
    }

    /** Long-clicks the row and picks the dialog's first item. */
    static void longClick(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        // Item 0 of the long-click dialog subscribes on a forum row and unsubscribes on a
        // subscribed topic row, as the two tests use it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    @Test
    public void aTopicStarredInItsForumIsOnTheSubscribeTabUntilUnsubscribed() throws Exception {
        ForumNavigationActivity forum = Device.openForum("bob", "builder42");
        ListView workshop = workshop(forum);
        workshop.performItemClick(null, 1, 1);
        ListView topics = next(forum, workshop);
        assertEquals("Squeaky brakes", text(topics, 1, R.id.topictitle));
        // The star in the row's favorite view subscribes at once. getView builds a new row for the
        // click.
        topics.getAdapter().getView(1, null, topics).findViewById(R.id.favorite).performClick();
        assertEquals("Subscribed to the topic", ShadowToast.getTextOfLatestToast());

        ListView forums = tab(forum, 2);
        // The Subscribe tab's header row holds a TabHost as its third child. Tab 1 of it switches
        // the list from forums to topics.
        TabHost kinds = (TabHost) ((ViewGroup) forums.getAdapter().getView(0, null, forums)).getChildAt(2);
        kinds.getTabWidget().getChildTabViewAt(1).performClick();
        ListView subscribed = next(forum, forums);
        Device.waitFor(() -> subscribed.getAdapter().getCount() == 3); // the header row shows before the topics come
        assertEquals("Squeaky brakes", text(subscribed, 1, R.id.topictitle));
        assertEquals("Photos from the lake ride", text(subscribed, 2, R.id.topictitle));

        // Long-clicking row 1 unsubscribes "Squeaky brakes", and the list shrinks in place to the
        // header and one topic.
        longClick(subscribed, 1);
        ListView left = tabList(forum);
        assertEquals(2, left.getAdapter().getCount());
        assertEquals("Photos from the lake ride", text(left, 1, R.id.topictitle));
        assertEquals("1 topics subscribed", ((TextView) ((ViewGroup) left.getAdapter().getView(0, null, left)).getChildAt(0))
                .getText().toString());
    }

    @Test
    public void belowApiLevel3AForumIsSubscribedInTheLocalTable() throws Exception {
        // With api_level set to 2 before the screen opens, subscribing writes to
        // SubscribeForumSqlHelper's table instead of calling the forum.
        server.forum().config("api_level", "2");
        ForumNavigationActivity forum = Device.openForum("bob", "builder42");
        longClick(workshop(forum), 1);
        assertEquals("Subscribed to Bike Repair", ShadowToast.getTextOfLatestToast());
        // The local table is read by the forum's mobiquo.php address under FORUM_URL, using the
        // app's database name and version from resources.
        ArrayList<Forum> local = new SubscribeForumSqlHelper(forum, forum.getString(R.string.database_name), null,
                Integer.parseInt(forum.getString(R.string.database_version))).get(ForumNavigationActivity.FORUM_URL + "mobiquo/mobiquo.php");
        assertEquals("Bike Repair", local.get(0).getName());
        // The Subscribe tab then lists the local entry in row 1.
        assertEquals("Bike Repair", text(tab(forum, 2), 1, R.id.forum_item_text));
    }

    @Test
    public void markReadInASubscribedForumMarksThatForum() throws Exception {
        ForumNavigationActivity forum = Device.openForum("alice", "wonderland");
        ListView forums = tab(forum, 2);
        // Row 1 of the subscribed forums is Club News, so Mark read applies to that forum.
        forums.performItemClick(null, 1, 1);
        next(forum, forums);
        Device.menu(forum, "Mark read");
        assertEquals("Club News marked read", ShadowToast.getTextOfLatestToast());
    }
}
