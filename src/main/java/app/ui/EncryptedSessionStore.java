/*
 * Keeps a session token and JSON records in a private SharedPreferences file, each value encrypted
 * with AES-GCM under one AES key held in the Android keystore. Every stored value has the form
 * base64(IV) + ':' + base64(ciphertext), built on save and split apart again on load. Payment and
 * named JSON entries bind their preference key as additional authenticated data; the token is
 * stored without it. The instance methods that touch stored values are synchronized, and each one
 * obtains the key through getOrCreateKey, which creates it on first use.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class EncryptedSessionStore {
    private static final String PREFS = "private_session";
    private static final String KEY_ALIAS = "lebda.subscriber.session.v1";
    /**
     * Exactly 43 characters drawn from letters, digits, '_' and '-'; saveToken checks this before
     * anything is encrypted.
     */
    private static final String TOKEN_PATTERN = "[A-Za-z0-9_-]{43}";
    public final SharedPreferences prefs;
    public final String keyAlias;

    /**
     * Uses the default file name and key alias. The three-argument form lets a caller choose both.
     */
    public EncryptedSessionStore(Context context) {
        this(context, PREFS, KEY_ALIAS);
    }

    public EncryptedSessionStore(Context context, String preferencesName, String keyAlias) {
        prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        this.keyAlias = keyAlias;
    }

    /** Returns the stored token, or null; an unreadable token is cleared. */
    public final synchronized String getToken() {
        String value = prefs.getString("token", null);
        if (value == null) {
            return null;
        }
        try {
            // parts[0] holds the IV and parts[1] the ciphertext. A value without ':' makes
            // parts[1] throw, which ends in the catch below like any failed decryption.
            String[] parts = value.split(":");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No AAD is added here, which matches saveToken, so the token decrypts with just the
            // key and the stored IV.
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    getOrCreateKey(),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(
                    cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, such as a missing key, a bad format or a failed tag check, removes the
            // entry, so the next call returns null at once instead of failing again.
            clearToken();
            return null;
        }
    }

    public final synchronized void saveToken(String token) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // Rejects a token that does not fit TOKEN_PATTERN before the keystore is touched. A null
        // token throws here.
        if (!token.matches(TOKEN_PATTERN)) {
            throw new IllegalArgumentException("Invalid session");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Initialising without an IV lets the cipher choose a fresh one, which getIV reads back so
        // it can be stored next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + ':'
                + Base64.encodeToString(
                        cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)),
                        Base64.NO_WRAP);
        // commit writes synchronously and reports failure, and a failure becomes an exception, so
        // a caller is never told a token was saved when it was not.
        if (!prefs.edit().putString("token", encoded).commit()) {
            throw new IllegalStateException("Session storage unavailable");
        }
    }

    public final synchronized void clearToken() {
        // Also called from getToken's failure path. Unlike clearPayment, a failed commit is not
        // reported.
        prefs.edit().remove("token").commit();
    }

    public final synchronized void savePayment(long id, JSONObject payment) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // The preference key doubles as AAD. For example, id 42 gives "payment_42", and the
        // ciphertext then decrypts only when getPayment supplies that same string.
        String alias = "payment_" + id;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        cipher.updateAAD(alias.getBytes(StandardCharsets.UTF_8));
        String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + ':'
                + Base64.encodeToString(
                        cipher.doFinal(payment.toString().getBytes(StandardCharsets.UTF_8)),
                        Base64.NO_WRAP);
        // Throws when the write fails, so a caller can stop before sending a payment that has no
        // stored record.
        if (!prefs.edit().putString(alias, encoded).commit()) {
            throw new IllegalStateException("Cannot persist payment before sending");
        }
    }

    /**
     * Persist JSON data with AES-GCM, binding the entry name as AAD.
     */
    public final synchronized void saveJson(String name, JSONObject json) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        // The "json_" prefix keeps these keys apart from "token" and the "payment_" entries in the
        // same file; the prefixed name is also the AAD.
        cipher.updateAAD(("json_" + name).getBytes(StandardCharsets.UTF_8));
        String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + ':'
                + Base64.encodeToString(
                        cipher.doFinal(json.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        if (!prefs.edit().putString("json_" + name, encoded).commit()) {
            throw new IllegalStateException("Cannot persist value");
        }
    }

    /** Load JSON data using the entry name as additional authenticated data. */
    public final synchronized JSONObject getJson(String name) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        // A missing entry returns null. Unlike getToken, a malformed or undecryptable entry throws
        // and is left in place.
        String value = prefs.getString("json_" + name, null);
        if (value == null) {
            return null;
        }
        String[] parts = value.split(":");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        // AAD has to be supplied after init and before doFinal, and it must equal the string used
        // when saving. Otherwise doFinal throws AEADBadTagException, which is a
        // BadPaddingException.
        cipher.updateAAD(("json_" + name).getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(
                cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8));
    }

    public final synchronized JSONObject getPayment(long id) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        // Same key-as-AAD layout as savePayment. Reading the entry stored for 42 under id 43 finds
        // nothing and returns null.
        String alias = "payment_" + id;
        String value = prefs.getString(alias, null);
        if (value == null) {
            return null;
        }
        String[] parts = value.split(":");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        cipher.updateAAD(alias.getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(
                cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8));
    }

    public final synchronized void clearPayment(long id) {
        // Unlike clearToken, a failed removal throws.
        if (!prefs.edit().remove("payment_" + id).commit()) {
            throw new IllegalStateException("Cannot clear payment receipt");
        }
    }

    public final SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore must be loaded with null before it can be queried.
        keyStore.load(null);
        // The key is generated only when the alias is absent, so all entries share one key. If
        // that key is lost, every stored value becomes undecryptable.
        if (!keyStore.containsAlias(keyAlias)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The key is limited to GCM with no padding, matching the AES/GCM/NoPadding transform
            // that every method requests.
            generator.init(
                    new KeyGenParameterSpec.Builder(
                            keyAlias,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .build());
            generator.generateKey();
        }
        return (SecretKey) keyStore.getKey(keyAlias, null);
    }
}
