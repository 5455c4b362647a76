/*
 * Tests how ForumStatus reads a forum's config map. Values arrive in mixed types: api_level as the
 * string "3" or the integer 2, and flags as "1"/"0" strings or Booleans. The getters must accept
 * each of these. The version prefix selects VB or SMF, and the api level selects the login call:
 * level 3 gives "login", while level 2 and an empty config give "authorize_user".
 */
package com.syledor.tapatalkcc.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

public class ForumStatusTest {
    /**
     * Pairs alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private static ForumStatus configured(Object... pairs) {
        HashMap config = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            config.put(pairs[i], pairs[i + 1]);
        }
        ForumStatus status = new ForumStatus();
        status.setConfig(config);
        return status;
    }

    @Test
    public void configPicksTheLoginCallAndTheForumSoftware() {
        ForumStatus vb = configured("api_level", "3", "version", "vb38_2.1", "disable_latest", "1",
                "goto_unread", Boolean.TRUE, "report_post", "0");
        assertEquals(3, vb.getApiLevel());
        assertEquals("login", vb.getAuthroizeUserFunction());
        assertTrue(vb.isVB());
        assertFalse(vb.isSMF());
        assertTrue(vb.isDisableLatest());
        assertTrue(vb.isSupportGoUnread());
        assertFalse(vb.isReportPost());

        ForumStatus smf = configured("api_level", 2, "version", "smf20_1.0", "goto_unread", Boolean.FALSE);
        assertEquals("authorize_user", smf.getAuthroizeUserFunction());
        assertTrue(smf.isSMF());
        assertFalse(smf.isVB());
        assertFalse(smf.isSupportGoUnread());
        assertFalse(smf.isDisableLatest());

        // With no config set at all, the login call falls back to authorize_user.
        assertEquals("authorize_user", new ForumStatus().getAuthroizeUserFunction());
    }
}
