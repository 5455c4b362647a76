/*
 * Tests that SubscribeForumSqlHelper keeps subscribed forums per forum id and endpoint URL. Saving
 * the same forum twice at one endpoint keeps one entry, while the same id at another endpoint is
 * separate. A stored forum comes back with its subOnly flag and child forums, in the order saved.
 * Delete needs only the id and endpoint, and an endpoint with nothing saved gives an empty list.
 */
package com.syledor.tapatalkcc.sqlhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syledor.tapatalkcc.bean.Forum;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubscribeForumSqlHelperTest {
    private static Forum forum(String id, String name) {
        Forum forum = new Forum();
        forum.setId(id);
        forum.setName(name);
        return forum;
    }

    @Test
    public void keepsAndDeletesSubscribedForumsPerEndpoint() {
        SubscribeForumSqlHelper helper = new SubscribeForumSqlHelper(RuntimeEnvironment.getApplication(), "test.db", null, 1);
        String a = "http://a.example/mobiquo/mobiquo.php";
        String b = "http://b.example/mobiquo/mobiquo.php";
        Forum news = forum("3", "News");
        news.setSubOnly(true);
        news.addChildForum(forum("4", "Old news"));
        helper.save(news, a);
        // The repeat save must not duplicate; the size of 2 below counts only News and Games.
        helper.save(news, a);
        helper.save(forum("3", "Other"), b);
        helper.save(forum("7", "Games"), a);

        ArrayList<Forum> atA = helper.get(a);
        assertEquals(2, atA.size());
        assertEquals("News", atA.get(0).getName());
        assertTrue(atA.get(0).isSubOnly());
        assertEquals("Old news", atA.get(0).getChildForums().get(0).getName());
        assertEquals("Games", atA.get(1).getName());

        // The name is null, so deletion matches on id and endpoint alone, leaving id 3 at the
        // other endpoint.
        helper.delete(forum("3", null), a);
        assertEquals(1, helper.get(a).size());
        assertEquals("Other", helper.get(b).get(0).getName());
        // An endpoint with nothing saved yields an empty list rather than null.
        assertEquals(0, helper.get("http://c.example/").size());
    }
}
