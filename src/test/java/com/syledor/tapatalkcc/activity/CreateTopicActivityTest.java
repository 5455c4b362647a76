/*
 * Walks a logged-in user from a forum's topic list to the compose screen and back. It checks the
 * chosen prefix, the empty-subject check and that the new topic lands above the older one.
 * SubscribeTest.workshop and SubscribeTest.next reach the topic list. The compose screen's result
 * is handed to the forum by hand with receiveResult, because Robolectric records activities
 * started for a result but does not return their results itself.
 */
package com.syledor.tapatalkcc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syledor.tapatalkcc.Device;
import com.syledor.tapatalkcc.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreateTopicActivityTest {
    @Rule
    public Device.StandIn server = new Device.StandIn();

    @Test
    public void aNewTopicWithAPrefixIsPostedAtTheTopOfItsForum() throws Exception {
        ForumNavigationActivity forum = Device.openForum("bob", "builder42");
        ListView workshop = SubscribeTest.workshop(forum);
        workshop.performItemClick(null, 1, 1);
        ListView topics = SubscribeTest.next(forum, workshop);
        RoboMenu menu = Device.optionsMenu(forum);
        // Menu item 1 opens a dialog whose item 2 picks the Guide prefix. The compose screen is
        // then started for a result with the intent built here.
        forum.onOptionsItemSelected(menu.findItem(1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent pick = shadowOf((Activity) forum).getNextStartedActivityForResult().intent;
        CreateTopicActivity compose = Robolectric.buildActivity(CreateTopicActivity.class, pick).setup().get();
        assertEquals("Prefix: Guide", ((TextView) compose.findViewById(R.id.prefix)).getText().toString());

        ((EditText) compose.findViewById(R.id.editcontent)).setText("It snapped on the hill. How do I fit a new one?");
        // Posting with content but no subject is refused with a toast, and the screen stays open.
        shadowOf(compose).clickMenuItem(1);
        assertEquals("The subject can't be empty.", ShadowToast.getTextOfLatestToast());
        assertFalse(compose.isFinishing());
        ((EditText) compose.findViewById(R.id.editsubject)).setText("Chain snapped");
        shadowOf(compose).clickMenuItem(1);
        Device.waitFor(compose::isFinishing);
        assertEquals("Your topic has been posted.", ShadowToast.getTextOfLatestToast());

        // Passing the compose screen's result code back makes the forum reload its topics. The
        // list grows to 3 rows: the new topic sits at position 1, with its prefix in brackets
        // before the subject, and the older topic moves to position 2.
        shadowOf((Activity) forum).receiveResult(pick, shadowOf(compose).getResultCode(), null);
        Device.waitFor(() -> topics.getAdapter().getCount() == 3);
        assertEquals("[Guide] Chain snapped", Device.text(topics, 1, R.id.topictitle));
        assertEquals("Squeaky brakes", Device.text(topics, 2, R.id.topictitle));
    }
}
