/*
 * Checks that TwixlReaderApiKey refuses an empty key and a malformed key with distinct messages
 * carrying the codes 10000 and 10001. It also checks that TwixlIntent refuses to build with a bad
 * key, throwing a RuntimeException whose message is that key's error text.
 */
package com.allalin.androidreader.staticlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwixlReaderApiKeyTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void emptyAndGarbageKeysAreRefusedWithTheirCodes() {
        TwixlReaderApiKey empty = new TwixlReaderApiKey("", context);
        assertFalse(empty.isValid());
        assertEquals("API key is missing or empty (10000)", empty.getError());

        // A non-empty key that fails validation gets the invalid code 10001, not the missing code
        // 10000.
        TwixlReaderApiKey garbage = new TwixlReaderApiKey("bm90IGEga2V5", context);
        assertFalse(garbage.isValid());
        assertEquals("API key is invalid (10001)", garbage.getError());
    }

    @Test
    public void twixlIntentThrowsTheKeyError() {
        try {
            new TwixlIntent(context, "bm90IGEga2V5", "/publication/", false);
            // This line is reached only if the constructor does not throw; any RuntimeException is
            // caught and its message compared.
            fail("an invalid key must not build the intent");
        } catch (RuntimeException e) {
            assertEquals("API key is invalid (10001)", e.getMessage());
        }
    }
}
