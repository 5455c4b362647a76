/*
 * Exercises the directory screens started from EntryActivity's list: browsing categories into a
 * paged forum list, the newest-forums list, saved favourites and directory search. Each test
 * starts a fresh EntryActivity in start(), taps a row, and builds the next activity from the
 * intent that tap recorded, since Robolectric records started intents instead of launching them.
 * Lists are read as the first child of the content view, and Device.waitFor blocks until
 * background replies have filled them. Favourites are checked directly in the tapatalkcc.db
 * database through FavoriateSqlHelper.
 */
package com.syledor.tapatalkcc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syledor.tapatalkcc.Device;
import com.syledor.tapatalkcc.adapter.SearchAdapter;
import com.syledor.tapatalkcc.bean.TapatalkForum;
import com.syledor.tapatalkcc.sqlhelper.FavoriateSqlHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The directory screens, each reached from the start screen's rows. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {
    @Rule
    public Device.StandIn server = new Device.StandIn();
    private EntryActivity entry;

    @Before
    public void start() throws Exception {
        entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
    }

    /** Taps the start screen's row and opens the screen it starts. */
    private <T extends Activity> T row(int position, Class<T> screen) {
        // The position picks the screen, as the tests below use it: 0 browse, 1 search, 2
        // favourites, 3 newest.
        shadowOf((ListView) entry.findViewById(com.syledor.tapatalkcc.R.id.entrylist)).performItemClick(position);
        return next(entry, screen);
    }

    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Fails at once if the last started intent targets another class, so a wrong row shows up
        // as a class-name mismatch.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static ListView list(Activity activity) {
        // Reads the first view added to android.R.id.content. getChildAt returns null until the
        // screen has built its list, which is why callers wait on a non-null result.
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String text(ListView list, int position) {
        // Only suits rows whose view is a bare TextView, such as count headers; any other row
        // fails the cast.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    /** Browses down to Phones and Tablets, whose first ten forums show with the "ten more" footer. */
    private ListView phones(TapatalkNetworkActivity browse) throws Exception {
        // The top level shows four rows, the first being the total count. The nested category
        // reply already holds Technology's children, so idling the looper is enough to open it.
        Device.waitFor(() -> list(browse) != null && list(browse).getAdapter().getCount() == 4);
        ListView list = list(browse);
        assertEquals("26 forums", text(list, 0));
        shadowOf(list).clickFirstItemContainingText("Technology");
        ShadowLooper.idleMainLooper();
        assertEquals("17 forums @ Technology", text(list, 0));
        shadowOf(list).clickFirstItemContainingText("Phones and Tablets");
        // Phones and Tablets needs a reply. Its 12 rows are the count row, ten forums and the
        // footer.
        Device.waitFor(() -> list.getAdapter().getCount() == 12);
        assertEquals("Pocket Phone Talk", ((TapatalkForum) list.getAdapter().getItem(1)).getName());
        return list;
    }

    private static void tenMore(ListView list) throws Exception {
        ((ViewGroup) shadowOf(list).getFooterViews().get(0)).getChildAt(0).performClick();
        Device.waitFor(() -> list.getAdapter().getCount() == 14);
        assertEquals(0, list.getFooterViewsCount());
    }

    private static void back(Activity activity) {
        // Back steps up one directory level within the same list instead of closing the screen, as
        // the assertions after each press show.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void browseDownToAForumPageOnAndOpenIt() throws Exception {
        TapatalkNetworkActivity browse = row(0, TapatalkNetworkActivity.class);
        ListView list = phones(browse);
        tenMore(list);

        shadowOf(list).clickFirstItemContainingText("Smartwatch Early Days");
        // Choosing a forum asks for confirmation. Accepting opens ForumNavigationActivity with
        // forum 1011 and also saves the forum as a favourite, which is looked up here by its name.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent forum = shadowOf(browse).getNextStartedActivity();
        assertEquals(ForumNavigationActivity.class.getName(), forum.getComponent().getClassName());
        assertEquals(1011, forum.getIntExtra("forumId", 0));
        assertEquals("a14c0000android11", forum.getStringExtra("admob_id"));
        assertEquals("http://www.smartwatch.example/", new FavoriateSqlHelper(browse, "tapatalkcc.db", null, 1)
                .getFavoriate("Smartwatch Early Days").getUrl());

        back(browse);
        assertEquals("17 forums @ Technology", text(list, 0));
        back(browse);
        assertEquals("26 forums", text(list, 0));
    }

    @Test
    public void refreshReturnsToTheFirstPage() throws Exception {
        TapatalkNetworkActivity browse = row(0, TapatalkNetworkActivity.class);
        ListView list = phones(browse);
        tenMore(list);
        // Refresh drops the extra page: the list returns to 12 rows with the footer, and the first
        // forum is unchanged.
        Device.menu(browse, "Refresh");
        Device.waitFor(() -> list.getAdapter().getCount() == 12);
        assertEquals("Pocket Phone Talk", ((TapatalkForum) list.getAdapter().getItem(1)).getName());
        tenMore(list);

        back(browse);
        // Going up and opening Phones and Tablets again must reach 14 rows.
        shadowOf(list).clickFirstItemContainingText("Phones and Tablets");
        Device.waitFor(() -> list.getAdapter().getCount() == 14);
        // Two presses of Back from this depth must complete without throwing; nothing is asserted
        // about the screen after them.
        back(browse);
        back(browse);
    }

    @Test
    public void afterARotationTheBrowserStartsAtTheTopWithNoLevelsBehind() throws Exception {
        // Built directly rather than through the start screen, so that recreate can simulate a
        // configuration change such as a rotation.
        ActivityController<TapatalkNetworkActivity> browse = Robolectric.buildActivity(TapatalkNetworkActivity.class).setup();
        phones(browse.get());
        TapatalkNetworkActivity turned = browse.recreate().get();
        // After recreate the browser is back at the top level with four rows, and Back leaves it
        // on the root count row.
        Device.waitFor(() -> list(turned) != null && list(turned).getAdapter().getCount() == 4);
        back(turned);
        assertEquals("26 forums", text(list(turned), 0));
    }

    private ListView justIn() throws Exception {
        // Row 3 of the start screen; its list is the Just in row plus 20 forums.
        TapatalkNewForumActivity justIn = row(3, TapatalkNewForumActivity.class);
        Device.waitFor(() -> list(justIn) != null);
        return list(justIn);
    }

    @Test
    public void justInListsTheNewestAndOpensOne() throws Exception {
        ListView list = justIn();
        assertEquals(21, list.getAdapter().getCount());
        assertEquals("Just in", text(list, 0));
        assertEquals("Puzzle Solvers", ((TapatalkForum) list.getAdapter().getItem(1)).getName());
        shadowOf(list).clickFirstItemContainingText("Smartwatch Early Days");
        Intent forum = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(ForumNavigationActivity.class.getName(), forum.getComponent().getClassName());
        assertEquals(1011, forum.getIntExtra("forumId", 0));
    }

    @Test
    public void favouritesAreListedRefreshedOpenedAndDeleted() throws Exception {
        ListView justIn = justIn();
        // Opening two forums from Just in saves both as favourites. The favourites list then
        // reports them as 2 others on row 1.
        shadowOf(justIn).clickFirstItemContainingText("Phone Photography Club");
        shadowOf(justIn).clickFirstItemContainingText("Darkroom Diaries");
        FavoriateForumActivity favourites = row(2, FavoriateForumActivity.class);
        Device.settle();
        ListView list = list(favourites);
        assertEquals("2 others", text(list, 1));

        FavoriateSqlHelper saved = new FavoriateSqlHelper(favourites, "tapatalkcc.db", null, 1);
        // Tapping row 0 refreshes the favourites: a dialog shows while they are fetched and closes
        // when done. Afterwards the saved Phone Photography Club has an icon.
        shadowOf(list).performItemClick(0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Device.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(saved.getFavoriate("Phone Photography Club").getIcon());

        shadowOf(list).clickFirstItemContainingText("Phone Photography Club");
        Intent forum = shadowOf(favourites).getNextStartedActivity();
        assertEquals(1007, forum.getIntExtra("forumId", 0));
        // The intent carries forum 1007 and the folder stored with the favourite.
        assertEquals("forum/mobiquo", forum.getStringExtra("folder"));
        Device.menu(favourites, "Settings");
        assertEquals(TapPreferenceActivity.class.getName(), shadowOf(favourites).getNextStartedActivity().getComponent().getClassName());

        delete(list, "Darkroom Diaries");
        // Refreshing after a delete must not bring the deleted forum back: the count drops to 1
        // others.
        shadowOf(list).performItemClick(0);
        Device.settle();
        assertEquals("a deleted favourite stays deleted", "1 others", text(list, 1));
        // Deleting the last favourite shows the empty toast and leaves a single row in the list.
        delete(list, "Phone Photography Club");
        assertEquals("You have no favorites yet", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getCount());
    }

    /** Taps the row's delete button and confirms. */
    private static void delete(ListView list, String forum) {
        int row = shadowOf(list).findIndexOfItemContainingText(forum);
        // getView builds a fresh row whose delete button the adapter has wired up; clicking it
        // opens the confirm dialog that is accepted on the next line.
        list.getAdapter().getView(row, null, list).findViewById(R.id.del_fav).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types the query into the search dialog, submits it and opens the screen that its intent starts. */
    private SearchDirectoryActivity search(String query) {
        // Submitting with true fires the search intent from the entry screen; next then builds
        // SearchDirectoryActivity from that intent.
        Device.searchBox().setQuery(query, true);
        ShadowLooper.idleMainLooper();
        return next(entry, SearchDirectoryActivity.class);
    }

    @Test
    @Config(shadows = Device.SearchService.class)
    public void searchFindsForumsByPartOfTheNameAndRefusesTwoLetters() throws Exception {
        shadowOf((ListView) entry.findViewById(com.syledor.tapatalkcc.R.id.entrylist)).performItemClick(1);
        SearchDirectoryActivity search = search("photo");
        assertEquals(Intent.ACTION_SEARCH, search.getIntent().getAction());
        Device.waitFor(() -> list(search) != null);
        ListView list = list(search);
        // The query photo matches by part of the name: two forums, under the count row.
        assertEquals("2 forums found", text(list, 0));
        assertEquals("Phone Photography Club", ((TapatalkForum) list.getAdapter().getItem(1)).getName());
        ((SearchAdapter) list.getAdapter()).callBack(new ArrayList<>(Arrays.asList("search", new HashMap<>(), true)));
        assertEquals("a reply without a list", "Could not get the results from the server", ShadowToast.getTextOfLatestToast());

        // The earlier query is offered as a suggestion for the prefix ph.
        Device.waitFor(() -> Device.suggestions(entry, "ph").contains("photo"));
        entry.onSearchRequested(); // what the search key calls
        // A two-letter query still starts the screen, which shows the minimum-length toast and
        // finishes itself.
        SearchDirectoryActivity refused = search("ab");
        assertEquals("Type at least 3 characters to search", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
    }
}
