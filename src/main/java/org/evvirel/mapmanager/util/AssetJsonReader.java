/*
 * Loads JSON documents bundled in the app's assets and turns JSON arrays into string arrays. Both
 * readers open the asset, read all its bytes through FileUtil, decode them with the platform
 * default charset and parse the whole text. The stream is closed by try-with-resources even when
 * parsing throws.
 */
package org.evvirel.mapmanager.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetJsonReader {

    public static JSONObject readJsonObject(Context context, String filePath) throws IOException, JSONException {
        try (InputStream in = context.getAssets().open(filePath)) {
            byte[] buff = FileUtil.readBytes(in);
            String jsonStr = new String(buff);
            return new JSONObject(jsonStr);
        }
    }

    public static String[] toStringArray(JSONArray jsonArray) throws JSONException {
        // A null array yields an empty array rather than null, so callers can loop over the result
        // without a check.
        if (jsonArray == null) return new String[0];

        String[] stringArray = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            stringArray[i] = jsonArray.getString(i);
        }
        return stringArray;
    }

    public static JSONArray readJsonArray(Context context, String filePath) throws IOException, JSONException {
        try (InputStream in = context.getAssets().open(filePath)) {
            byte[] buff = FileUtil.readBytes(in);
            String jsonStr = new String(buff);
            return new JSONArray(jsonStr);
        }
    }

}
