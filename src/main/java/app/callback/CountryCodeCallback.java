package app.callback;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import h8.a0_2;
import h8.e_2;
import h8.f_2;
import h8.s_2;

import java.io.IOException;

import app.util.AppContextHolder;
import app.util.UtilData;

/**
 * Fetches the country code and stores it in preferences. It takes no part in the station readiness
 * join.
 */
public final class CountryCodeCallback implements f_2 {

    public final ApiClient holder;

    public CountryCodeCallback(ApiClient holder) {
        this.holder = holder;
    }

    @Override
    public final void onFailure(e_2 call, IOException e) {
        Log.w("HttpRequestOK.class", "IOException try call.runGetCountryCode " + e.getMessage());
        Log.d("Utildata.class", "onGetCountryCodeFailure");
    }

    @Override
    public final void onResponse(e_2 call, a0_2 response) {
        // A non-success status is only logged. The outcome is decided by the status check below.
        if (!response.i()) {
            try {
                throw new IOException("Unexpected code.runGetCountryCode" + response);
            } catch (IOException e) {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.w("HttpRequestOK.class", "IOException Unexpected code.runGetCountryCode" + errorMessage);
                    UtilData.logError(holder.context, "HttpRequestOK.class : IOException Unexpected code :.runGetCountryCode", "Exception-" + errorMessage + "Response - \n" + response.m + response.o + response.p);
                } else {
                    Log.w("HttpRequestOK.class", "IOException Unexpected code.runGetEmisoras" + e.toString());
                    UtilData.logError(holder.context, "HttpRequestOK.class : IOException Unexpected code :.runGetCountryCode", "Exception-" + e.toString() + "Response - \n" + response.m + response.o + response.p);
                }
            }
        }

        s_2 headers = response.o;

        // The header array holds flat pairs, so half its length is the pair count.
        for (int i = 0; i < headers.j.length / 2; i++) {
            Log.i("HttpRequestOK.class", headers.b(i) + ": " + headers.g(i));
        }



        if (response.m == 200) {
            AppContextHolder appContextHolder = (AppContextHolder)holder.appContextHolder;
            Context context = appContextHolder.context;
            try {
                // The code is trimmed and lowercased before storing, so " ID " is saved as "id". A
                // read failure is caught below and leaves any stored value unchanged.
                String countryCode = UtilData.parseCountryCode(context, response.p.p()).trim().toLowerCase();
                SharedPreferences.Editor editor = context.getSharedPreferences("PriveRia", 0).edit();
                editor.putString("CountryCode", countryCode);
                // apply() writes to disk asynchronously and does not report write failures.
                editor.apply();
                Log.d("Utildata.class", "El código de pais :" + countryCode);
            } catch(IOException e) {
                e.printStackTrace();
                Log.d("Utildata.class", "onGetCountryCodeResponse.IOException" + e.getMessage());
            }
        } else {
            Log.w("HttpRequestOK.class", "Invalid code in json.runGetCountryCode" + response.m);
            UtilData.logError(holder.context, "HttpRequestOK.class.runGetCountryCode: Invalid code in json", "Code in json - " + response.m + response.o + response.p);
            Log.d("Utildata.class", "onGetCountryCodeFailure");
        }
           }
}
