/*
 * Checks that text encrypted by one PasswordCrypt comes back through another instance given the
 * same setPassword value. A different value, or input that was never encrypted, makes decrypt
 * return null instead of throwing.
 */
package com.syledor.tapatalkcc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordCryptTest {
    @Test
    public void onlyTheSameDeviceKeyReadsThePasswordBack() {
        PasswordCrypt crypt = new PasswordCrypt();
        crypt.setPassword("358240051111110");
        String sealed = crypt.encrypt("s3cret pässword");
        // The sealed form must differ from the input, so encrypt cannot pass the text through
        // unchanged.
        assertNotEquals("s3cret pässword", sealed);

        PasswordCrypt same = new PasswordCrypt();
        same.setPassword("358240051111110");
        assertEquals("s3cret pässword", same.decrypt(sealed));

        PasswordCrypt other = new PasswordCrypt();
        other.setPassword("000000000000000");
        assertNull(other.decrypt(sealed));
        assertNull(same.decrypt("plain old password"));
    }
}
