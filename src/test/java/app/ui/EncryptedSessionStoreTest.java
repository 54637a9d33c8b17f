/*
 * Checks EncryptedSessionStore's token rules. A 43-character base64url token round-trips. A
 * shorter token, or one with '+', is rejected with IllegalArgumentException and stores nothing. A
 * stored value that fails to decrypt reads as null and is also removed from prefs.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.robolectric.RuntimeEnvironment;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptedSessionStoreTest {
    private EncryptedSessionStore store;

    @Before
    public void setUp() {
        // The keystore provider is installed before the store is built, because building the store
        // comes after it in setUp for every test.
        AndroidKeyStoreProvider.install();
        store = new EncryptedSessionStore(RuntimeEnvironment.getApplication());
    }

    @Test
    public void keepsOnlyTokensOf43Base64UrlCharacters() throws Exception {
        String token = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ-_01234";
        store.saveToken(token);
        assertEquals(token, store.getToken());
        store.clearToken();
        assertThrows(IllegalArgumentException.class, () -> store.saveToken(token.substring(1)));
        assertThrows(IllegalArgumentException.class, () -> store.saveToken(token.replace('-', '+')));
        // Null here shows both that clearToken worked and that neither rejected save wrote
        // anything.
        assertNull(store.getToken());
        // A stored value that no longer decrypts is dropped.
        store.prefs.edit().putString("token", "AAAA:AAAA").commit();
        assertNull(store.getToken());
        assertNull(store.prefs.getString("token", null));
    }
}
