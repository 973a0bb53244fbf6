package app.util;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parsing of the API answers and error logging.
 */
public final class UtilData {

    public static void logError(Context context, String title, String detail) {
        Log.e("Utildata.class", title + " " + detail);
    }

    /**
     * The "updated_at" date that both the last-update and the station-list answers carry; null
     * when the body is missing or does not hold it.
     */
    public static Date parseDate(Context context, String body) {
        if (body == null) {
            logError(context, "UtilData.parseDate", "no data");
            return null;
        }
        try {
            String updatedAt = new JSONObject(body).getString("updated_at");
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(updatedAt);
        } catch (JSONException | ParseException e) {
            logError(context, "UtilData.parseDate", e.getMessage() + ".Data:" + body);
            return null;
        }
    }

    /**
     * The "country_code" field; bad JSON is reported as IOException, so the caller keeps the stored
     * code.
     */
    public static String parseCountryCode(Context context, String body) throws IOException {
        try {
            return new JSONObject(body).getString("country_code");
        } catch (JSONException e) {
            logError(context, "UtilData.parseCountryCode", e.getMessage() + ".Data:" + body);
            throw new IOException(e);
        }
    }

    public static String decodeUrl(String encodedUrl) {
        try {
            return URLDecoder.decode(encodedUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("Utildata.class", "UtilData.decodeUrl " + e.getMessage());
            return encodedUrl;
        }
    }
}
