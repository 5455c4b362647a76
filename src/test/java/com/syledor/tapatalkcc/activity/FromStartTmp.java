package com.syledor.tapatalkcc.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syledor.tapatalkcc.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FromStartTmp {
    @Rule
    public TemporaryFolder appDir = new TemporaryFolder();

    static void rows(ListView l) {
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            View v = l.getAdapter().getView(i, null, l);
            StringBuilder sb = new StringBuilder();
            collect(v, sb);
            System.out.println("ROW " + i + ": " + sb);
        }
    }
    static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    @Test
    public void run() throws Exception {
        Device.start(appDir.getRoot());
        ForumNavigationActivity forum = Device.openForum("bob", "builder42");
        System.out.println("TITLE " + ((TextView) forum.findViewById(com.syledor.tapatalkcc.R.id.custom_title_text)).getText() + " tab " + forum.getCurTab());
        forum.getTabHost().setCurrentTabByTag("Forums");
        ShadowLooper.idleMainLooper();
        Thread.sleep(1500); ShadowLooper.idleMainLooper();
        ListView l = ForumNavigationActivityTest.list(forum);
        rows(l);
        shadowOf(l).performItemClick(0); Thread.sleep(1500); ShadowLooper.idleMainLooper();
        l = ForumNavigationActivityTest.list(forum); rows(l);
        for (int i = 0; i < l.getAdapter().getCount(); i++) { StringBuilder sb = new StringBuilder(); collect(l.getAdapter().getView(i, null, l), sb); if (sb.toString().contains("General Chat")) { shadowOf(l).performItemClick(i); break; } }
        Thread.sleep(1500); ShadowLooper.idleMainLooper();
        l = ForumNavigationActivityTest.list(forum); rows(l);
        for (int i = 0; i < l.getAdapter().getCount(); i++) { StringBuilder sb = new StringBuilder(); collect(l.getAdapter().getView(i, null, l), sb); if (sb.toString().contains("Photos from the lake")) { shadowOf(l).performItemClick(i); break; } }
        ShadowLooper.idleMainLooper();
        Intent t = ((org.robolectric.shadows.ShadowActivity) org.robolectric.shadow.api.Shadow.extract(forum)).getNextStartedActivity();
        System.out.println("INTENT " + t + " " + (t == null ? "" : t.getExtras()));
        if (t == null) return;
        ThreadActivity a = Robolectric.buildActivity(ThreadActivity.class, t).setup().get();
        Device.waitFor(() -> a.threadList.getAdapter() != null);
        System.out.println("PAGE " + ((TextView) a.findViewById(R.id.page_text)).getText() + " sel " + a.threadList.getSelectedItemPosition());
        rows(a.threadList);
    }
}
