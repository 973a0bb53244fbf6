/*
 * Keeps the user's favourite stations as one JSON array string in the private "PriveRia"
 * preferences, beside other keys such as the country code and the current screen. getFavorites
 * parses the whole array into Station objects, and saveFavorites rewrites it in full, so
 * addStation and removeStation each read, change and write back the entire list. getFavorites
 * returns null both when nothing was ever saved and when any entry fails to parse; addStation
 * treats that null as an empty list and removeStation as nothing to remove.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.priveria.radioindonesia.stations.Station;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Shared preferences "PriveRia": the user's favourite stations (in their order, as a JSON array
 * under "Favorites"), the current screen and the country code.
 */
public class FavoritesStore {

    /**
     * All keys share this one file, so applying one key leaves the others, such as "CountryCode",
     * in place.
     */
    private static final String PREFS_NAME = "PriveRia";
    private static final String FAVORITES = "Favorites";

    public FavoritesStore() {
    }

    public static ArrayList<Station> getFavorites(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!settings.contains(FAVORITES)) {
            return null;
        }
        ArrayList<Station> favorites = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(settings.getString(FAVORITES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // id, name, url and geoblocked are read with getInt or getString, which throw on a
                // missing key, so one such entry makes the catch below return null for the whole
                // list.
                Station station = new Station(o.getInt("id"), o.getString("name"), o.getString("url"), opt(o, "imagen"));
                station.secondUrl = opt(o, "secondUrl");
                station.thirdUrl = opt(o, "thirdUrl");
                station.city = opt(o, "city");
                station.region = opt(o, "region");
                station.geoblocked = o.getInt("geoblocked");
                favorites.add(station);
            }
        } catch (JSONException e) {
            Log.e("FavoritesStore.class", "getFavorites " + e.getMessage());
            return null;
        }
        return favorites;
    }

    public static void saveFavorites(Context context, ArrayList<Station> favorites) {
        JSONArray array = new JSONArray();
        try {
            for (Station station : favorites) {
                JSONObject o = new JSONObject();
                o.put("id", station.id);
                o.put("name", station.name);
                o.put("url", station.url);
                o.put("secondUrl", station.secondUrl);
                o.put("thirdUrl", station.thirdUrl);
                o.put("city", station.city);
                o.put("region", station.region);
                o.put("geoblocked", station.geoblocked);
                // Stored under "imagen", the key that getFavorites passes back to the Station
                // constructor.
                o.put("imagen", station.getImageName());
                array.put(o);
            }
        } catch (JSONException e) {
            Log.e("FavoritesStore.class", "saveFavorites " + e.getMessage());
            // Returning before the editor leaves the stored array as it was.
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(FAVORITES, array.toString());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getFavorites right after this already sees the new array.
        editor.apply();
    }

    public static void addStation(Context context, Station station) {
        ArrayList<Station> favorites = getFavorites(context);
        if (favorites == null) {
            favorites = new ArrayList<>();
        }
        // There is no duplicate check, so adding a station already present stores it twice; if the
        // stored array failed to parse, the saved list holds only this station.
        favorites.add(station);
        saveFavorites(context, favorites);
    }

    public static void removeStation(Context context, Station station) {
        ArrayList<Station> favorites = getFavorites(context);
        if (favorites != null) {
            // ArrayList.remove drops only the first element equal to station under Station.equals.
            favorites.remove(station);
            saveFavorites(context, favorites);
        }
    }

    public static String getCountryCode(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("CountryCode", "");
    }

    public void saveCurrentScreen(Context context, int screen) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt("CurrentScreen", screen);
        editor.apply();
    }

    // JSONObject.put drops null values, so an absent key reads back as null
    private static String opt(JSONObject o, String key) throws JSONException {
        return o.isNull(key) ? null : o.getString(key);
    }
}
