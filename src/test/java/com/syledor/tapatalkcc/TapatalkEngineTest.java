/*
 * Drives TapatalkEngine against TapatalkEngine.DIRECTORY_URL and checks that each reply reaches
 * the callback as plain Java values: Boolean, Integer, HashMap, Object arrays, byte arrays for
 * text, and Date. Replies records every callBack result and every progress stage. ask sends one
 * call and blocks until a new reply has been recorded, so the calls in a test run one after
 * another on the same engine.
 */
package com.syledor.tapatalkcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syledor.tapatalkcc.adapter.CallBackInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TapatalkEngineTest {
    @Rule
    public Device.StandIn server = new Device.StandIn();

    /** Keeps the replies and progress stages that reach the main thread. */
    private static class Replies implements CallBackInterface {
        /**
         * One entry per callBack, in arrival order. ask reads the entry at the index the list had
         * before its call, so a reply is matched to its call only while calls do not overlap.
         */
        final ArrayList<ArrayList> replies = new ArrayList<ArrayList>();
        final ArrayList<Integer> stages = new ArrayList<Integer>();

        /**
         * Copies the params into a new mutable ArrayList before calling. The reply's first element
         * must be the very same String object as method; an equal but distinct string fails
         * assertSame.
         */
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

        /**
         * Records each progress mode passed in. The first call in the test expects stages 0, 1, 2
         * and 3, in that order.
         */
        public void updateSubclassDialog(int mode) {
            stages.add(mode);
        }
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
        // Category names come back as UTF-8 byte arrays, not Strings, so the test decodes them
        // before comparing.
        assertEquals("Technology", new String((byte[]) technology.get("category_name"), "UTF-8"));
        assertEquals(2, ((Object[]) technology.get("child_list")).length);
        assertEquals(Arrays.asList(0, 1, 2, 3), replies.stages);

        HashMap newest = (HashMap) ((Object[]) ((HashMap) replies.ask(engine, "get_new", 0, 20, false).get(1)).get("list"))[0];
        assertEquals(Integer.valueOf(3003), newest.get("id"));
        // Dates in replies must already be java.util.Date objects, not strings.
        assertTrue(newest.get("created") instanceof Date);

        HashMap found = (HashMap) replies.ask(engine, "get_forums_by_id", Arrays.asList(1002)).get(1);
        assertEquals("Android Corner", new String((byte[]) ((HashMap) ((Object[]) found.get("list"))[0]).get("forum_name"), "UTF-8"));
    }
}
