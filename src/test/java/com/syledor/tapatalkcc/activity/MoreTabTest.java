/*
 * Covers the rows of the More tab of a forum opened as alice: the profile screen with its topic
 * and post lists, post search through SearchPostActivity, the version and upgrade rows, and a feed
 * reader. moreTab opens the forum and taps its last tab. Each row's effect is read either from the
 * next started intent or from the views held by forum.mSwitcher. Search runs in two steps:
 * SearchPostActivity saves the query and finishes, and the forum screen shows the results when it
 * resumes.
 */
package com.syledor.tapatalkcc.activity;

import static com.syledor.tapatalkcc.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabWidget;

import com.syledor.tapatalkcc.Device;
import com.syledor.tapatalkcc.R;
import com.syledor.tapatalkcc.adapter.SearchPostProvider;
import com.syledor.tapatalkcc.adapter.UserPostAdapter;
import com.syledor.tapatalkcc.adapter.UserTopicAdapter;
import com.syledor.tapatalkcc.bean.ForumStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {
    @Rule
    public Device.StandIn server = new Device.StandIn();
    private ForumNavigationActivity forum;

    /** Opens the forum as alice and taps the More tab; its rows. */
    private ListView moreTab() throws Exception {
        forum = Device.openForum("alice", "wonderland");
        TabWidget tabs = forum.getTabWidget();
        tabs.getChildTabViewAt(tabs.getTabCount() - 1).performClick();
        ShadowLooper.idleMainLooper();
        // The More rows are child 0 of mSwitcher. The tests below read search results from child 2
        // and the feed from child 3.
        return (ListView) forum.mSwitcher.getChildAt(0);
    }

    private Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void profileShowsTheUserAndListsTheirTopicsAndPosts() throws Exception {
        // Row 0 opens the user's own profile and passes the name in iconusername.
        shadowOf(moreTab()).performItemClick(0);
        Intent open = started(forum);
        assertEquals("alice", open.getStringExtra("iconusername"));
        DisplayUserInfoActivity profile = Robolectric.buildActivity(DisplayUserInfoActivity.class, open).setup().get();
        ListView info = profile.findViewById(R.id.userinfolist);
        Device.waitFor(() -> info.getAdapter() != null);
        assertEquals("Alice Archer", text(info, 1, R.id.item_text));
        // Row 5 of the info list holds the post count.
        assertEquals("Posts", text(info, 5, R.id.userinfo_item_name));
        assertEquals("12", text(info, 5, R.id.userinfo_item_value));

        ListView second = profile.findViewById(R.id.list);
        // Info row 3 fills the second list with the user's topics.
        shadowOf(info).performItemClick(3);
        Device.waitFor(() -> second.getAdapter() instanceof UserTopicAdapter);
        assertEquals("Photos from the lake ride", text(second, 0, R.id.topictitle));
        assertEquals("2/6/11 10:30 AM", text(second, 0, R.id.topictime));
        shadowOf(second).performItemClick(0);
        // A topic opens ThreadActivity, with the topic and forum ids passed as Strings.
        Intent thread = started(profile);
        assertEquals(ThreadActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals("301", thread.getStringExtra("topic_id"));
        assertEquals("3", thread.getStringExtra("forumid"));

        // Back on the profile leaves the topic list, so that row 2 can load the user's posts
        // instead.
        profile.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(info).performItemClick(2);
        Device.waitFor(() -> second.getAdapter() instanceof UserPostAdapter);
        assertEquals("See you all at the bridge.", text(second, 0, R.id.shortcontent));
        // Row 4 sends a message; on one's own profile it starts nothing.
        shadowOf(info).performItemClick(4);
        assertNull("no message to oneself", started(profile));

        // a post's author or a message's sender opens the profile with their name
        DisplayUserInfoActivity bob = Robolectric.buildActivity(DisplayUserInfoActivity.class,
                open.putExtra("iconusername", "bob")).setup().get();
        ListView bobInfo = bob.findViewById(R.id.userinfolist);
        Device.waitFor(() -> bobInfo.getAdapter() != null);
        // For another user the same row starts CreatePmActivity addressed to that user.
        shadowOf(bobInfo).performItemClick(4);
        Intent pm = started(bob);
        assertEquals(CreatePmActivity.class.getName(), pm.getComponent().getClassName());
        assertEquals("bob", pm.getStringExtra("pmto"));
    }

    @Test
    public void searchFindsPostsByAWordAndOpensOne() throws Exception {
        shadowOf(moreTab()).performItemClick(1);
        // Tapping search makes this forum's status the shared current ForumStatus.
        assertSame(forum.getForumStatus(), ForumStatus.currentForumStatus);
        // the search dialog sends the query to the forum screen's default searchable activity
        String searchable = forum.getPackageManager().getActivityInfo(forum.getComponentName(),
                PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable");
        Intent query = new Intent(Intent.ACTION_SEARCH).setClassName(forum, forum.getPackageName() + searchable)
                .putExtra(SearchManager.QUERY, "ab");
        assertEquals(R.xml.searchpost, forum.getPackageManager().getActivityInfo(query.getComponent(),
                PackageManager.GET_META_DATA).metaData.getInt("android.app.searchable"));
        // A two-letter query shows the length error and leaves ForumStatus.isSearch false.
        Robolectric.buildActivity(SearchPostActivity.class, query).create();
        assertEquals(forum.getString(R.string.SearchDirectoryActivity_querystr_error), ShadowToast.getTextOfLatestToast());
        assertFalse("a short query is not searched", ForumStatus.isSearch);

        query.putExtra(SearchManager.QUERY, "coffee");
        // A valid query finishes the search screen at once; the forum screen shows the results
        // instead.
        SearchPostActivity search = Robolectric.buildActivity(SearchPostActivity.class, query).create().get();
        assertTrue(search.isFinishing());
        // SearchRecentSuggestions saves the query on a thread of its own
        ReflectionHelpers.callInstanceMethod(new SearchRecentSuggestions(search, SearchPostProvider.AUTHORITY, 1), "waitForSave");
        Cursor recent = search.getContentResolver().query(
                Uri.parse("content://" + SearchPostProvider.AUTHORITY + "/suggestions"), null, null, null, null);
        assertTrue(recent.moveToFirst());
        assertEquals("coffee", recent.getString(recent.getColumnIndex("query")));
        recent.close();

        // Resuming the forum screen shows the pending search. The list holds a header and two
        // posts, and the second opens topic 302.
        forum.onResume();
        ViewGroup results = (ViewGroup) forum.mSwitcher.getChildAt(2);
        Device.waitFor(() -> results.getChildCount() > 0);
        ListView found = (ListView) results.getChildAt(0);
        assertEquals(3, found.getAdapter().getCount());
        assertEquals("Photos from the lake ride", text(found, 1, R.id.topictitle));
        assertEquals("Best coffee stop on the river route", text(found, 2, R.id.topictitle));
        shadowOf(found).performItemClick(2);
        Intent thread = started(forum);
        assertEquals(ThreadActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals("302", thread.getStringExtra("topic_id"));
    }

    @Test
    public void feedRowListsItsItemsAndOpensAnArticle() throws Exception {
        ListView more = moreTab();
        // Row 5 shows the version, and row 6 opens the market search for the pro package.
        assertEquals("version 1.0", text(more, 5, R.id.version));
        shadowOf(more).performItemClick(6);
        assertEquals("market://search?q=pname:com.syledor.tapatalkpro.activity", started(forum).getDataString());

        // Row 2 switches mSwitcher to the feed view (child 3), which lists two items. Tapping one
        // loads its HTML into the WebView of that same view.
        shadowOf(more).performItemClick(2);
        Device.waitFor(() -> forum.mSwitcher.getDisplayedChild() == 3);
        ListView items = forum.mSwitcher.getCurrentView().findViewById(R.id.rss_list);
        assertEquals(2, items.getAdapter().getCount());
        assertEquals("Open day & campus tours", text(items, 0, R.id.rss_title));
        shadowOf(items).performItemClick(0);
        WebView article = forum.mSwitcher.getCurrentView().findViewById(R.id.rss_web);
        assertEquals("<p>Tours start every hour from the <b>main gate</b>. Bring a friend.</p>",
                shadowOf(article).getLastLoadDataWithBaseURL().data);
    }
}
