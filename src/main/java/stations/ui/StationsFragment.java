/*
 * Shows every station from StationsDatabase in a list and plays the station that is tapped. The
 * adapter is built once, on the first view creation, and reused when the view is recreated, so the
 * loaded list and any filter applied to it carry over. A tap plays the station through the host,
 * which is cast to MainActivity, and reports a listen event to the API.
 */
package stations.ui;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.callback.ApiClient;

import com.priveria.radioindonesia.MainActivity;
import com.priveria.radioindonesia.R;
import com.priveria.radioindonesia.stations.Station;

import java.util.ArrayList;

import app.db.StationsDatabase;

public class StationsFragment extends Fragment {

    public StationHost host;
    public StationsAdapter adapter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.emisoras_tab, container, false);
        ListView listView;
        listView = rootView.findViewById(R.id.emisorasListView);

        ProgressBar pb = rootView.findViewById(R.id.emisoras_progress);
        // First creation: loads stations from the database, builds the adapter, swaps the progress
        // bar for the list, and then closes the database.
        if (adapter == null) {

            StationsDatabase mDbHelper = StationsDatabase.getInstance(getActivity().getApplicationContext());
            ArrayList<Station> RadioList = mDbHelper.getStations();
            adapter = new StationsAdapter(getActivity().getApplicationContext(), RadioList);
            listView.setAdapter(adapter);
            pb.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            if (db != null && db.isOpen())
                db.close();

        } else {
            // Later creations reuse the existing adapter without reading the database again.
            rootView.findViewById(R.id.emisoras_progress).setVisibility(View.GONE);
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);
        }

        // Hook up an item click listener to it
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> par, View view,
                                    int position, long id) {

                // refreshing the values of the listview
                adapter.notifyDataSetChanged();

                // The station is read from adapter.stations, so the position matches the filtered
                // list that is on screen.
                Station emisora = adapter.stations.get(position);
                ((MainActivity)host).playStation(emisora);
                // Playback has already started before this call, so a failed listen report is only
                // logged.
                try {
                    ApiClient.postListen(getActivity().getApplicationContext().getResources().getString(R.string.api_domain) + "/" + getActivity().getApplicationContext().getResources().getString(R.string.api_version) + "/pais/" + getActivity().getApplicationContext().getResources().getString(R.string.api_pais) + "/listen/" + Integer.toString(adapter.stations.get(position).id));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("StationsFragment", String.valueOf(e.getMessage()));
                }

            }
        });
        return rootView;
    }

}
