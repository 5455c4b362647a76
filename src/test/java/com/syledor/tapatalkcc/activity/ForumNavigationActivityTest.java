package com.syledor.tapatalkcc.activity;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syledor.tapatalkcc.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ForumNavigationActivityTest {
    @Rule
    public TemporaryFolder appDir = new TemporaryFolder();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = Device.start(appDir.getRoot());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The list the current tab shows. */
    static ListView list(ForumNavigationActivity forum) {
        return (ListView) ((ViewGroup) forum.getTabHost().getCurrentView()).getChildAt(0);
    }

    static String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(com.syledor.tapatalkcc.R.id.forum_item_text))
                .getText().toString();
    }

    @Test
    public void guestStartShowsTheForumTree() throws Exception {
        ForumNavigationActivity forum = Device.openForum(null, null);
        TextView title = forum.findViewById(com.syledor.tapatalkcc.R.id.custom_title_text);
        assertEquals("Guest @ Sample Forum", title.getText().toString());
        assertEquals("no PM tab for a guest", 4, forum.getTabWidget().getTabCount());
        assertEquals("Forums", forum.getCurTab());
        ListView tree = list(forum);
        assertEquals(2, tree.getAdapter().getCount());
        assertEquals("The Cafe", row(tree, 0));
        assertEquals("Workshop", row(tree, 1));
    }
}
