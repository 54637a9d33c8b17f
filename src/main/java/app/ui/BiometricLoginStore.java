/*
 * Keeps an encrypted login session per clientKey using hybrid encryption. encryptLoginPayload
 * makes a random 256-bit AES key and seals the session JSON with AES-GCM. It then wraps the AES
 * key with the public half of an RSA key pair held in the Android keystore under an alias built
 * from clientKey, and commits the result plus a hash of the user id to the biometric_login
 * preferences. readBiometricLogin reverses this with the private key, which was generated to
 * require user authentication. clearBiometricLogin deletes the preference entries and the keystore
 * entry together.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import api30.Api30Calls;

public abstract class BiometricLoginStore {
    /**
     * SHA-256 is the OAEP digest and SHA-1 is the MGF1 digest. Both digests are allowed when the
     * key is generated, and the same spec must be passed for encryption and decryption.
     */
    public static final OAEPParameterSpec OAEP_SPEC = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);

    public static SharedPreferences getLoginPrefs(Context context) { return context.getSharedPreferences("biometric_login", Context.MODE_PRIVATE); }

    public static void clearBiometricLogin(Context context, String clientKey) {
        getLoginPrefs(context).edit().remove(clientKey).remove(clientKey + "_id").apply();
        // Keystore errors are swallowed, so clearing the preferences always happens even if the
        // key is already gone.
        try { KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore"); keyStore.load(null); keyStore.deleteEntry("lebda.biometric.login.v1." + clientKey); } catch (Exception ignored) {}
    }

    // Stored value: RSA-wrapped AES key, GCM IV and AES ciphertext, each Base64, joined by ':'.
    public static JSONObject readBiometricLogin(Context context, String clientKey) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        String value = getLoginPrefs(context).getString(clientKey, null); if (value == null) return null;
        // split(":") is safe here because standard Base64 never contains a colon. Index 0 is the
        // wrapped key, 1 is the IV and 2 is the ciphertext.
        String[] parts = value.split(":"); KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore"); keyStore.load(null);
        PrivateKey key = (PrivateKey) keyStore.getKey("lebda.biometric.login.v1." + clientKey, null);
        // The key can vanish while the preferences remain; the orphaned ciphertext is then useless
        // and is removed.
        if (key == null) { clearBiometricLogin(context, clientKey); return null; }
        // The private key was generated with setUserAuthenticationRequired, so this use only
        // succeeds after a recent successful authentication.
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding"); rsa.init(Cipher.DECRYPT_MODE, key, OAEP_SPEC);
        byte[] aesKey = rsa.doFinal(Base64.decode(parts[0], Base64.NO_WRAP)); Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length matches the default GCM tag on encryption. A tampered value makes
        // doFinal throw instead of returning data.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, Base64.decode(parts[1], Base64.NO_WRAP)));
        return new JSONObject(new String(aes.doFinal(Base64.decode(parts[2], Base64.NO_WRAP)), StandardCharsets.UTF_8));
    }

    public static void encryptLoginPayload(Context context, String clientKey, String userId, JSONObject session) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore"); keyStore.load(null); String alias = "lebda.biometric.login.v1." + clientKey;
        // A key pair is generated only once per alias and reused for later stores.
        if (!keyStore.containsAlias(alias)) {
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setKeySize(2048).setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP).setUserAuthenticationRequired(true);
            // Below API 30, one authentication unlocks the private key for 15 seconds.
            if (Build.VERSION.SDK_INT >= 30) Api30Calls.setAuthenticationParameters(builder); else builder.setUserAuthenticationValidityDurationSeconds(15);
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore"); generator.initialize(builder.build()); generator.generateKeyPair();
        }
        PublicKey publicKey = keyStore.getCertificate(alias).getPublicKey();
        // The public key is rebuilt from its X.509 encoding, so encryption runs with an ordinary
        // public key object rather than the keystore-backed one. Encryption needs no
        // authentication.
        PublicKey reconstructedPublicKey = KeyFactory.getInstance(publicKey.getAlgorithm()).generatePublic(new X509EncodedKeySpec(publicKey.getEncoded())); byte[] aesKey = new byte[32]; new SecureRandom().nextBytes(aesKey);
        // No IV is supplied, so init draws a random one, read back below with getIV.
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding"); aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES")); byte[] encrypted = aes.doFinal(session.toString().getBytes(StandardCharsets.UTF_8));
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding"); rsa.init(Cipher.ENCRYPT_MODE, reconstructedPublicKey, OAEP_SPEC);
        String value = Base64.encodeToString(rsa.doFinal(aesKey), Base64.NO_WRAP) + ":" + Base64.encodeToString(aes.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP);
        // commit is synchronous. A false result throws, so storeBiometricLogin can clear whatever
        // was half written.
        if (!getLoginPrefs(context).edit().putString(clientKey, value).putString(clientKey + "_id", hashUserId(userId)).commit()) throw new IllegalStateException("Biometric storage unavailable");
    }

    /**
     * Normalises before hashing, so " ABC " and "abc" give the same hash; the result is stored
     * Base64. Any exception yields an empty string.
     */
    public static String hashUserId(String userId) { try { byte[] hash = MessageDigest.getInstance("SHA-256").digest(userId.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)); return Base64.encodeToString(hash, Base64.NO_WRAP); } catch (Exception e) { return ""; } }
}
