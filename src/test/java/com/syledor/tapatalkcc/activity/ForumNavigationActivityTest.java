/*
 * Drives ForumNavigationActivity, the tabbed screen of one forum, both as a guest and as a saved
 * account. It covers the forum tree, login and logout, outside and password-protected forums,
 * topic paging and tabs, mark read, a lost session, and start-up from a search. Device.openForum
 * opens the screen with the given account or none, and the helpers read the current tab's list
 * through Device.tabList. Each action idles the main looper, and Device.waitFor is used wherever a
 * server reply must arrive first. The checks cover what a user sees: title, tab count, row texts
 * and toasts.
 */
package com.syledor.tapatalkcc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.syledor.tapatalkcc.Device;

import java.lang.reflect.Proxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForumNavigationActivityTest {
    /**
     * View ids of a forum row's name and of a topic row's title, read back as text.
     */
    private static final int FORUM = com.syledor.tapatalkcc.R.id.forum_item_text;
    private static final int TOPIC = com.syledor.tapatalkcc.R.id.topictitle;
    @Rule
    public Device.StandIn server = new Device.StandIn();
    private ForumNavigationActivity forum;

    private String title() {
        return ((TextView) forum.findViewById(com.syledor.tapatalkcc.R.id.custom_title_text)).getText().toString();
    }

    /** The list the current tab shows. */
    private ListView list() {
        return Device.tabList(forum);
    }

    private View row(int position) {
        return list().getAdapter().getView(position, null, list());
    }

    /** The text of the view with that id in the row (header rows count), or null. */
    private String text(int position, int id) {
        // Returns null while the list is too short or the row lacks the view, so the waits can
        // poll before rows exist without throwing.
        TextView view = list().getAdapter().getCount() > position ? (TextView) row(position).findViewById(id) : null;
        return view == null ? null : view.getText().toString();
    }

    /** The count line at the head of a topic list. */
    private String heading() {
        // The header row is a ViewGroup: its first child is the count line and its third child is
        // the TabHost that tab() uses.
        return ((TextView) ((ViewGroup) row(0)).getChildAt(0)).getText().toString();
    }

    private void click(int position) {
        shadowOf(list()).performItemClick(position);
        ShadowLooper.idleMainLooper();
    }

    /** Chooses a tab in a topic list's header (topics, sticky, announcements / latest, unread, participated). */
    private void tab(int index) {
        ((TabHost) ((ViewGroup) row(0)).getChildAt(2)).getTabWidget().getChildTabViewAt(index).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void back() {
        forum.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private void menu(int item) {
        shadowOf((Activity) forum).clickMenuItem(item);
        ShadowLooper.idleMainLooper();
    }

    /** Types into the fields of the dialog shown (field index, text, ...) and presses its first button. */
    private AlertDialog answer(Object... fields) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < fields.length; i += 2) {
            ((TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private void login(String user, String password) {
        menu(ForumNavigationActivity.LOGIN);
        // In the login dialog the user name is child 1 and the password is child 3.
        answer(1, user, 3, password);
    }

    @Test
    public void guestStartShowsTheForumTree() throws Exception {
        forum = Device.openForum(null, null);
        assertEquals("Guest @ Sample Forum", title());
        // A guest gets four tabs; a logged-in user gets a fifth for private messages.
        assertEquals("no PM tab for a guest", 4, forum.getTabWidget().getTabCount());
        assertEquals("Forums", forum.getCurTab());
        assertEquals(3, list().getAdapter().getCount());
        assertEquals("The Cafe", text(0, FORUM));
        assertEquals("Parts Shop", text(2, FORUM));
    }

    @Test
    public void aSavedAccountLogsInByItself() throws Exception {
        forum = Device.openForum("alice", "wonderland");
        assertEquals("alice @ Sample Forum", title());
        assertEquals(5, forum.getTabWidget().getTabCount());
        // A saved account opens on Latest instead of Forums, and server.forum().loggedIn() must
        // contain alice.
        assertEquals("Latest", forum.getCurTab());
        assertTrue(server.forum().loggedIn().contains("alice"));
        assertEquals("Club jerseys are here", text(1, TOPIC));
    }

    @Test
    public void loginRefusesAnEmptyNameAndAWrongPasswordAndLogoutGoesBackToGuest() throws Exception {
        forum = Device.openForum(null, null);
        // An empty name is refused at once with a toast. A wrong password needs the server's
        // reply, hence the wait.
        login("", "wonderland");
        assertEquals("The user name may not be empty", ShadowToast.getTextOfLatestToast());
        login("alice", "wrong");
        Device.waitFor(() -> "Wrong user name or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Guest @ Sample Forum", title());
        login("alice", "wonderland");
        Device.waitFor(() -> title().equals("alice @ Sample Forum") && forum.getTabWidget().getTabCount() == 5);

        // Logout removes alice from server.forum().loggedIn() and restores the guest title and
        // four tabs.
        menu(ForumNavigationActivity.LOGOUT);
        Device.waitFor(() -> !server.forum().loggedIn().contains("alice"));
        assertEquals("Guest @ Sample Forum", title());
        assertEquals(4, forum.getTabWidget().getTabCount());
        // Register opens the forum's register page with ACTION_VIEW.
        menu(ForumNavigationActivity.REGISTER);
        Intent register = shadowOf((Activity) forum).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, register.getAction());
        assertEquals("http://forum.example/register.php", register.getDataString());
    }

    @Test
    public void subForumsAnOutsideLinkAndAProtectedForumWithTheRightPasswordOnly() throws Exception {
        forum = Device.openForum(null, null);
        // Row 2 of the tree is a link: tapping it starts a view intent for its address instead of
        // opening a list.
        click(2);
        assertEquals("http://shop.forum.example/", shadowOf((Activity) forum).getNextStartedActivity().getDataString());
        click(1);
        assertEquals("Bike Repair", text(1, FORUM));
        // Row 2 one level down asks for a password. A wrong one gives a toast and the dialog shows
        // again; the right one shows the topics.
        click(2);
        answer(0, "wrong");
        Device.waitFor(() -> "Wrong forum password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue("asked again", ShadowDialog.getLatestDialog().isShowing());
        answer(0, "garage");
        Device.waitFor(() -> "Garage key code".equals(text(1, TOPIC)));
    }

    @Test
    public void topicsPageOnWithLoadMoreAndStickyAndAnnouncementsShowOnTheirTabs() throws Exception {
        forum = Device.openForum(null, null);
        // Opens The Cafe, then General Chat.
        click(0);
        click(2);
        Device.waitFor(() -> "Photos from the lake ride".equals(text(2, TOPIC)));
        assertEquals("13 topics @ General Chat", heading());
        assertEquals("Introductions", text(1, FORUM));
        // The 13 rows are the header, one sub-forum, the first ten of 13 topics and the Load more
        // row.
        assertEquals("header, sub-forum, 10 topics, Load more", 13, list().getAdapter().getCount());
        tab(1);
        // The sticky tab of General Chat has no topics, so its heading starts with 0 topics.
        Device.waitFor(() -> heading().startsWith("0 topics"));
        back();
        click(2);
        // Reopening General Chat shows 13 rows at once, both after a reply and after Back, so the
        // list is served from a cache.
        assertEquals("the list cached with the reply", 13, list().getAdapter().getCount());
        back();
        click(2);
        assertEquals("the list cached on Back", 13, list().getAdapter().getCount());
        // Load more at row 12 appends the last three topics: header, sub-forum and 13 topics make
        // 15 rows, with no Load more row.
        row(12).findViewById(com.syledor.tapatalkcc.R.id.topic_foot_button).performClick();
        Device.waitFor(() -> list().getAdapter().getCount() == 15);
        assertEquals("Best coffee stop on the river route", text(14, TOPIC));

        back();
        // One level up, row 1 is another forum whose sticky and announcement topics show on tabs 1
        // and 2.
        click(1);
        Device.waitFor(() -> "Club jerseys are here".equals(text(1, TOPIC)));
        tab(1);
        Device.waitFor(() -> "How to post photos".equals(text(1, TOPIC)));
        assertEquals("Ride calendar 2011", text(2, TOPIC));
        tab(2);
        Device.waitFor(() -> "Welcome to the club forum".equals(text(1, TOPIC)));
    }

    @Test
    public void latestUnreadAndParticipatedLists() throws Exception {
        forum = Device.openForum("alice", "wonderland");
        // Latest for a logged-in user shows the header, ten topics and Load more.
        assertEquals("header, 10 topics, Load more", 12, list().getAdapter().getCount());
        tab(1);
        Device.waitFor(() -> heading().equals("9 unread topics"));
        assertEquals("Photos from the lake ride", text(2, TOPIC));
        tab(2);
        Device.waitFor(() -> heading().equals("8 topics you took part in"));
        assertEquals("Hello from Carol", text(8, TOPIC));
    }

    @Test
    public void markReadClearsTheNewPostMarks() throws Exception {
        forum = Device.openForum("alice", "wonderland");
        forum.setCurTab("Forums");
        Device.waitFor(() -> "The Cafe".equals(text(0, FORUM)));
        // Before mark read the first forum shows its unread marker; answer() with no fields just
        // confirms the dialog.
        assertEquals(View.VISIBLE, row(0).findViewById(com.syledor.tapatalkcc.R.id.unread).getVisibility());
        menu(ForumNavigationActivity.MARKREAD);
        answer();
        assertEquals(View.INVISIBLE, row(0).findViewById(com.syledor.tapatalkcc.R.id.unread).getVisibility());

        // Opening the forum again shows the server kept the read state: the unread tab is empty.
        forum = Device.openForum("alice", "wonderland");
        tab(1);
        Device.waitFor(() -> heading().equals("0 unread topics"));
    }

    @Test
    public void aLostSessionLogsInAgainAndTheCallIsSentAgain() throws Exception {
        forum = Device.openForum("alice", "wonderland");
        // Clearing the cookies drops the session. The next call must log in again by itself and
        // still return the unread list, and alice stays in the title.
        forum.getForumStatus().cookies.clear();
        tab(1);
        Device.waitFor(() -> heading().equals("9 unread topics"));
        assertEquals("alice @ Sample Forum", title());
    }

    @Test
    public void aServerMessageIsShownAsItIs() throws Exception {
        forum = Device.openForum("alice", "wonderland");
        forum.setCurTab("Forums");
        Device.waitFor(() -> "Workshop".equals(text(1, FORUM)));
        click(1);
        click(2);
        answer(0, "garage");
        Device.waitFor(() -> "Garage key code".equals(text(1, TOPIC)));
        // With the cookies cleared inside the protected forum, menu item 0 requests it again, and
        // the server's text appears unchanged as the toast.
        forum.getForumStatus().cookies.clear();
        menu(0);
        Device.waitFor(() -> "This forum needs its password.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aScreenOpenedBySearchShowsTheQueryAndPausesAndEndsCleanly() {
        Application app = RuntimeEnvironment.getApplication();
        // Makes unbindService throw for a service that was never bound, so the screen's teardown
        // has to cope with that case.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true); // for a service never bound, as Android does
        boolean[] destroyed = {false};
        // A dynamic proxy records whether onActivityDestroyed was dispatched, which happens only
        // if the activity's onDestroy reaches Activity.onDestroy.
        app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class},
                (proxy, method, args) -> destroyed[0] |= method.getName().equals("onActivityDestroyed")));
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lake ride");
        // The search query shows as a toast, and the whole lifecycle must complete without
        // throwing.
        Robolectric.buildActivity(ForumNavigationActivity.class, search).setup().pause().stop().destroy();
        assertEquals("lake ride", ShadowToast.getTextOfLatestToast());
        assertTrue("Activity's own onDestroy ran", destroyed[0]);
    }
}
