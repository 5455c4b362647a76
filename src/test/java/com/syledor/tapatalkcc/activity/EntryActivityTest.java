/*
 * Checks the start screen end to end: the one-time notice dialog, the five menu rows, the
 * popular-forums gallery filled by a background reply, opening a forum from it, and the error
 * toast path of updateUI. The second EntryActivity in the same test depends on state kept from the
 * first launch, so the notice is expected only once.
 */
package com.syledor.tapatalkcc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.syledor.tapatalkcc.Device;
import com.syledor.tapatalkcc.adapter.TapatalkForumAdapter;
import com.syledor.tapatalkcc.bean.TapatalkForum;
import com.syledor.tapatalkcc.sqlhelper.FavoriateSqlHelper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {
    @Rule
    public Device.StandIn server = new Device.StandIn();

    @Test
    public void startScreenShowsPopularForumsAndOpensTheChosenOne() throws Exception {
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();
        // The New notice dialog is showing right after the first launch.
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("New", shadowOf(notice).getTitle().toString());

        ListView rows = activity.findViewById(com.syledor.tapatalkcc.R.id.entrylist);
        assertEquals(5, rows.getAdapter().getCount());
        TextView browse = (TextView) rows.getAdapter().getView(0, null, rows);
        assertEquals("   Browse forums", browse.getText().toString());

        final Gallery gallery = activity.findViewById(com.syledor.tapatalkcc.R.id.entrygallery);
        // The gallery gets a TapatalkForumAdapter only once the reply arrives, so the wait checks
        // the adapter type before counting its 20 items.
        Device.waitFor(() -> gallery.getAdapter() instanceof TapatalkForumAdapter && gallery.getAdapter().getCount() == 20);
        assertEquals("Puzzle Solvers", ((TapatalkForum) gallery.getAdapter().getItem(0)).getName());

        // Selecting item 1 puts its name into the caption once the main looper has run.
        gallery.setSelection(1);
        ShadowLooper.idleMainLooper();
        TextView name = activity.findViewById(com.syledor.tapatalkcc.R.id.forumnameselected);
        assertEquals("Smartwatch Early Days", name.getText().toString());

        // Opening a gallery forum also stores it as a favourite under its name, with id 1011.
        gallery.performItemClick(null, 1, 1);
        Intent forum = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForumNavigationActivity.class.getName(), forum.getComponent().getClassName());
        assertEquals(1011, forum.getIntExtra("forumId", 0));
        TapatalkForum favourite = new FavoriateSqlHelper(activity, activity.getString(R.string.database_name), null, 1)
                .getFavoriate("Smartwatch Early Days");
        assertEquals(Integer.valueOf(1011), favourite.getId());

        // Row 4 opens an outside link with ACTION_VIEW rather than another screen of the app.
        shadowOf(rows).performItemClick(4);
        Intent follow = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, follow.getAction());

        // Clears the dialogs recorded so far, so that a null latest dialog proves the second
        // launch showed none.
        ShadowDialog.reset();
        EntryActivity again = Robolectric.buildActivity(EntryActivity.class).setup().get();
        assertNull("the notice shows on the first launch only", ShadowDialog.getLatestDialog());
        // updateUI with DISPLAYERROR shows the map's errormessage as a toast, which appears only
        // after the looper idles.
        again.updateUI(NetworkBaseActivity.DISPLAYERROR, new HashMap(Map.of("errormessage", "No connection")));
        ShadowLooper.idleMainLooper();
        assertEquals("No connection", ShadowToast.getTextOfLatestToast());
    }
}
