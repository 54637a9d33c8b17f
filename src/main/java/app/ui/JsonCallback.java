/*
 * A single-method callback that receives a JSON object and may throw JSONException.
 */
package app.ui;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonCallback {
    void handleJson(JSONObject json) throws JSONException;
}
