/*
 * Single-method callback that receives a parsed JSON response. Its throws clause covers IO,
 * keystore, cipher and JSON failures, so implementations can run such code directly and leave
 * those exceptions to the caller.
 */
package app.ui;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public interface ResponseCallback {
    /**
     * Implementations may declare fewer exceptions, as ReceiptCallback does by declaring only
     * JSONException.
     */
    void onResponse(JSONObject response) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException;
}
