/*
 * Robolectric test that builds the entry activity, waits until its gallery adapter holds more than
 * one forum, and then prints a text dump of the screen: the title, the gallery's forum names,
 * visible texts outside lists, each row of the entry list, and the latest dialog if it is showing.
 * Nothing is asserted beyond the wait's timeout.
 */
package com.syledor.tapatalkcc;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.syledor.tapatalkcc.activity.EntryActivity;
import com.syledor.tapatalkcc.adapter.TapatalkForumAdapter;
import com.syledor.tapatalkcc.bean.TapatalkForum;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): opens the start screen against the stand-in server, waits for its first
 * calls and prints what the screen shows. mvn test leaves it out; README's command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowStartScreen {
    @Rule
    public Device.StandIn server = new Device.StandIn();

    @Test
    public void show() throws Exception {
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();
        final Gallery gallery = activity.findViewById(R.id.entrygallery);
        // The instanceof check waits for the adapter type that holds TapatalkForum items, since
        // the casts below depend on it.
        Device.waitFor(() -> gallery.getAdapter() instanceof TapatalkForumAdapter && gallery.getAdapter().getCount() > 1);
        StringBuilder screen = new StringBuilder("\n== " + activity.getTitle() + " ==\n");
        StringBuilder popular = new StringBuilder();
        for (int i = 0; i < gallery.getAdapter().getCount(); i++) {
            // The separator goes before each name but the first, e.g. two forums print as "A, B".
            popular.append(i == 0 ? "" : ", ").append(((TapatalkForum) gallery.getAdapter().getItem(i)).getName());
        }
        screen.append("[popular forums] ").append(popular).append('\n');
        texts(activity.getWindow().getDecorView(), screen);
        ListView rows = activity.findViewById(R.id.entrylist);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row is built fresh through getView with no recycled view and cast to TextView,
            // so rows must be plain text views.
            screen.append("[row] ").append(((TextView) rows.getAdapter().getView(i, null, rows)).getText().toString().trim()).append('\n');
        }
        // getLatestDialog is null when no dialog was created; the cast expects an AlertDialog,
        // whose shadow gives title and message.
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        if (notice != null && notice.isShowing()) {
            screen.append("[dialog] ").append(shadowOf(notice).getTitle()).append(": ").append(shadowOf(notice).getMessage()).append('\n');
        }
        System.out.println(screen);
    }

    /**
     * Walks the view tree depth first, skipping invisible subtrees; ListView subtrees are not
     * entered, and texts whose parent is a ListView are skipped, because list rows are printed
     * separately.
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && !(view.getParent() instanceof ListView)) {
            out.append("[text] ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup && !(view instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
