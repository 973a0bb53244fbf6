/*
 * Handles the asynchronous OkHttp reply to a country-code request. On HTTP 200 the body goes
 * through UtilData.parseCountryCode, is trimmed and lowercased, and is stored under "CountryCode"
 * in the "PriveRia" shared preferences. Any other status, and any transport failure, is only
 * logged, so the stored value keeps whatever it held before. The ApiClient holder supplies the
 * Context for both the preferences and the error log.
 */
package app.callback;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

import java.io.IOException;

import app.util.UtilData;

public final class CountryCodeCallback implements Callback {

    /**
     * Source of the Context used for preferences and error logging; set once in the constructor.
     */
    public final ApiClient holder;

    public CountryCodeCallback(ApiClient holder) {
        this.holder = holder;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        Log.w("HttpRequestOK.class", "IOException try call.runGetCountryCode " + e.getMessage());
        Log.d("Utildata.class", "onGetCountryCodeFailure");
    }

    @Override
    public final void onResponse(Call call, Response response) {
        // A status outside 200–299 is logged by throwing and catching an IOException to build the
        // message, and processing then continues; only the check against 200 below decides whether
        // the body is used.
        if (!response.isSuccessful()) {
            try {
                throw new IOException("Unexpected code.runGetCountryCode" + response);
            } catch (IOException e) {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.w("HttpRequestOK.class", "IOException Unexpected code.runGetCountryCode" + errorMessage);
                    UtilData.logError(holder.context, "HttpRequestOK.class : IOException Unexpected code :.runGetCountryCode", "Exception-" + errorMessage + "Response - \n" + response.code() + response.headers() + response.body());
                } else {
                    Log.w("HttpRequestOK.class", "IOException Unexpected code.runGetEmisoras" + e.toString());
                    UtilData.logError(holder.context, "HttpRequestOK.class : IOException Unexpected code :.runGetCountryCode", "Exception-" + e.toString() + "Response - \n" + response.code() + response.headers() + response.body());
                }
            }
        }

        Headers headers = response.headers();

        for (int i = 0; i < headers.size(); i++) {
            Log.i("HttpRequestOK.class", headers.name(i) + ": " + headers.value(i));
        }



        // Only exactly 200 is stored. For example, 204 counts as successful and skips the log
        // above, yet still lands in the else branch and is logged as invalid.
        if (response.code() == 200) {
            Context context = holder.context;
            try {
                // Normalizes the parsed code, e.g. " US\n" becomes "us".
                String countryCode = UtilData.parseCountryCode(context, response.body().string()).trim().toLowerCase();
                // Mode 0 is Context.MODE_PRIVATE. apply() updates the in-memory preferences at
                // once and writes to disk in the background.
                SharedPreferences.Editor editor = context.getSharedPreferences("PriveRia", 0).edit();
                editor.putString("CountryCode", countryCode);
                editor.apply();
                Log.d("Utildata.class", "El código de pais :" + countryCode);
            } catch(IOException e) {
                e.printStackTrace();
                Log.d("Utildata.class", "onGetCountryCodeResponse.IOException" + e.getMessage());
            }
        } else {
            Log.w("HttpRequestOK.class", "Invalid code in json.runGetCountryCode" + response.code());
            UtilData.logError(holder.context, "HttpRequestOK.class.runGetCountryCode: Invalid code in json", "Code in json - " + response.code() + response.headers() + response.body());
            // The body is never read on this path, so closing it releases the connection.
            response.close();
            Log.d("Utildata.class", "onGetCountryCodeFailure");
        }
           }
}
