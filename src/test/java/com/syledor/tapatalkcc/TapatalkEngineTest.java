package com.syledor.tapatalkcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syledor.tapatalkcc.adapter.CallBackInterface;
import com.syledor.tapatalkcc.bean.ForumStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TapatalkEngineTest {
    private static final String FORUM = "http://forum.example/mobiquo/mobiquo.php";
    @Rule
    public TemporaryFolder appDir = new TemporaryFolder();
    private StandInServer server;

    /** Keeps the replies and progress stages that reach the main thread. */
    private static class Replies implements CallBackInterface {
        final ArrayList<ArrayList> replies = new ArrayList<ArrayList>();
        final ArrayList<Integer> stages = new ArrayList<Integer>();

        ArrayList ask(TapatalkEngine engine, String method, Object... params) throws Exception {
            int before = replies.size();
            engine.call(method, new ArrayList(Arrays.asList(params)));
            Device.waitFor(() -> replies.size() > before);
            ArrayList reply = replies.get(before);
            assertSame("callers compare the method name with ==", method, reply.get(0));
            return reply;
        }

        public void callBack(ArrayList result) {
            replies.add(result);
        }

        public boolean isOpCancel() {
            return false;
        }

        public void setOpCancel(boolean value) {
        }

        public void updateSubclassDialog(int mode) {
            stages.add(mode);
        }
    }

    @Before
    public void startServer() throws Exception {
        server = Device.start(appDir.getRoot());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void repliesArriveAsTheJavaTypesTheCallersCast() throws Exception {
        Replies replies = new Replies();
        TapatalkEngine engine = new TapatalkEngine(TapatalkEngine.DIRECTORY_URL, replies, false);
        ArrayList reply = replies.ask(engine, "get_nested_category", Boolean.FALSE);
        assertEquals(Boolean.TRUE, reply.get(2));
        HashMap categories = (HashMap) reply.get(1);
        assertEquals(Integer.valueOf(26), categories.get("total_public_num"));
        HashMap technology = (HashMap) ((Object[]) categories.get("list"))[0];
        assertEquals("Technology", new String((byte[]) technology.get("category_name"), "UTF-8"));
        assertEquals(2, ((Object[]) technology.get("child_list")).length);
        assertEquals(Arrays.asList(0, 1, 2, 3), replies.stages);

        HashMap newest = (HashMap) ((Object[]) ((HashMap) replies.ask(engine, "get_new", 0, 20, false).get(1)).get("list"))[0];
        assertEquals(Integer.valueOf(3003), newest.get("id"));
        assertTrue(newest.get("created") instanceof Date);

        HashMap found = (HashMap) replies.ask(engine, "get_forums_by_id", Arrays.asList(1002)).get(1);
        assertEquals("Android Corner", new String((byte[]) ((HashMap) ((Object[]) found.get("list"))[0]).get("forum_name"), "UTF-8"));
    }

    @Test
    public void aFaultReachesTheCallbackAsCodeAndMessage() throws Exception {
        Replies replies = new Replies();
        ArrayList reply = replies.ask(new TapatalkEngine("1", FORUM, replies, false, new ForumStatus()), "get_inbox_stat");
        assertEquals(Boolean.FALSE, reply.get(2));
        assertTrue((String) reply.get(1), ((String) reply.get(1)).matches("20:.+"));
    }

    @Test
    public void theSessionCookieGoesBackOnTheNextCall() throws Exception {
        Replies replies = new Replies();
        ForumStatus status = new ForumStatus();
        TapatalkEngine engine = new TapatalkEngine("1", FORUM, replies, false, status);
        ArrayList login = replies.ask(engine, "login", "alice".getBytes("UTF-8"), "wonderland".getBytes("UTF-8"));
        assertEquals(Boolean.TRUE, ((HashMap) login.get(1)).get("result"));
        assertTrue(engine.getLoginStatus());
        assertFalse(status.getCookie().isEmpty());

        ArrayList stat = replies.ask(engine, "get_inbox_stat");
        assertEquals(Integer.valueOf(2), ((HashMap) stat.get(1)).get("inbox_unread_count"));

        TapatalkEngine other = new TapatalkEngine("1", FORUM, replies, false, new ForumStatus());
        assertEquals(Boolean.FALSE, replies.ask(other, "get_inbox_stat").get(2));
        assertFalse(other.getLoginStatus());
    }

    @Test
    public void reCallSendsTheCallAgainThatALoginInterrupted() throws Exception {
        Replies replies = new Replies();
        ForumStatus status = new ForumStatus();
        HashMap config = new HashMap();
        config.put("api_level", "3");
        status.setConfig(config);
        TapatalkEngine engine = new TapatalkEngine("1", FORUM, replies, false, status);
        assertEquals(Boolean.FALSE, replies.ask(engine, "get_inbox_stat").get(2));
        replies.ask(engine, "login", "bob".getBytes("UTF-8"), "builder42".getBytes("UTF-8"));

        int before = replies.replies.size();
        engine.reCall();
        Device.waitFor(() -> replies.replies.size() > before);
        assertEquals("get_inbox_stat", replies.replies.get(before).get(0));
        assertEquals(Integer.valueOf(0), ((HashMap) replies.replies.get(before).get(1)).get("inbox_unread_count"));
    }
}
