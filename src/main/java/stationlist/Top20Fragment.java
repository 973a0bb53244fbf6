package stationlist;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.callback.ApiClient;
import app.db.StationsDatabase;

import com.priveria.radioindonesia.MainActivity;
import com.priveria.radioindonesia.R;
import com.priveria.radioindonesia.stations.Station;
import com.priveria.radioindonesia.stations.StationFav;

import java.util.ArrayList;

import stations.ui.StationHost;
import stations.ui.StationsAdapter;

/**
 * Tab listing the server's top stations (table emi_favorita) in their order, played on tap.
 */
public class Top20Fragment extends Fragment {

    public StationHost host;

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same layout as the station list: StationsAdapter looks up emisorasListView on the parent.
        View rootView = inflater.inflate(R.layout.emisoras_tab, container, false);
        ListView listView = rootView.findViewById(R.id.emisorasListView);
        rootView.findViewById(R.id.emisoras_progress).setVisibility(View.GONE);

        // Each top entry shows as the full station when the station list holds it, so the
        // fallback URLs and the description come along; otherwise as the entry's own data.
        StationsDatabase database = StationsDatabase.getInstance(getActivity().getApplicationContext());
        final ArrayList<Station> topList = new ArrayList<>();
        for (StationFav fav : database.getTopStations()) {
            Station station = database.getStation(fav.idEmiFavorita);
            if (station == null)
                station = new Station(fav.idEmiFavorita, fav.nombre, fav.url, fav.imagen);
            topList.add(station);
        }
        final StationsAdapter adapter = new StationsAdapter(getActivity().getApplicationContext(), topList);
        listView.setAdapter(adapter);
        listView.setVisibility(View.VISIBLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> par, View view, int position, long id) {
                // Redraw so the newly current station gets the highlighted background.
                adapter.notifyDataSetChanged();

                Station station = topList.get(position);
                ((MainActivity) host).playStation(station);
                try {
                    // The listen count is sent after playback starts; a failure is only logged.
                    ApiClient.postListen(getActivity().getApplicationContext().getResources().getString(R.string.api_domain) + "/" + getActivity().getApplicationContext().getResources().getString(R.string.api_version) + "/pais/" + getActivity().getApplicationContext().getResources().getString(R.string.api_pais) + "/listen/" + Integer.toString(station.id));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Top20Fragment", e.getMessage());
                }
            }
        });
        return rootView;
    }
}
