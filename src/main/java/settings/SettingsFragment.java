/*
 * Inflates a read-only page and fills three text views each time its view is created: the
 * package's versionName from PackageManager, the country code kept by FavoritesStore, and the
 * last-update date from the stations database, formatted in the device's locale. Nothing on this
 * page writes data.
 */
package settings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.db.StationsDatabase;

import com.priveria.radioindonesia.R;

import java.text.DateFormat;
import java.util.Date;

import storage.FavoritesStore;

/**
 * Shows what the app holds: its version, the detected country and the date of the last station
 * update. There is no user setting.
 */
public class SettingsFragment extends Fragment {

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_fragment, container, false);
        // getActivity is non-null while onCreateView runs, because the fragment is attached by
        // then.
        Context context = getActivity().getApplicationContext();

        // Empty default: if the package lookup fails, the label is shown with no version.
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SettingsFragment", "Unable to get application version name");
        }
        TextView versionView = rootView.findViewById(R.id.settings_version);
        versionView.setText(getResources().getString(R.string.settings_version, versionName));

        TextView countryView = rootView.findViewById(R.id.settings_country);
        countryView.setText(getResources().getString(R.string.settings_country, FavoritesStore.getCountryCode(context)));

        // Reads the database on the main thread while the view is being created.
        Date lastUpdate = StationsDatabase.getInstance(context).getLastUpdate();
        // Null, whether from an empty table or a stored value that fails to parse, shows the never
        // text instead of a date.
        String lastUpdateText = lastUpdate != null ? DateFormat.getDateTimeInstance().format(lastUpdate) : getResources().getString(R.string.settings_never);
        TextView lastUpdateView = rootView.findViewById(R.id.settings_last_update);
        lastUpdateView.setText(getResources().getString(R.string.settings_last_update, lastUpdateText));
        return rootView;
    }
}
