/*
 * Shows the saved favorites in a DynamicListView and plays the station that is tapped. When the
 * view is created it loads favorites from FavoritesStore, gives that list to the list view and, if
 * it is non-null, wraps it in a FavoritesAdapter. A tap plays the station through the host,
 * reports a listen event to the API, and on the first tap in a list of two or more shows a
 * one-time drag-and-drop hint.
 */
package stations.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.callback.ApiClient;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.priveria.radioindonesia.MainActivity;
import com.priveria.radioindonesia.R;
import com.priveria.radioindonesia.listview.DynamicListView;
import com.priveria.radioindonesia.stations.Station;

import java.util.ArrayList;

import storage.FavoritesStore;

public class FavoritesFragment extends Fragment {

	/**
	 * Must be set before any row is tapped, and it must be a MainActivity, because the click
	 * handler casts it to call playStation.
	 */
	public StationHost host;

	public final FavoritesStore favoritesStore;

	public FavoritesFragment()
	{
		favoritesStore = new FavoritesStore();
	}

	public FavoritesAdapter adapter;
	public DynamicListView listView;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.emisorasfav_tab, container, false);
		listView = rootView.findViewById(R.id.emisorasfavListView);
		ArrayList<Station> listArray = FavoritesStore.getFavorites(getActivity().getApplicationContext());

		// The list view and the adapter receive the same list instance, so changes made through
		// one are visible to the other.
		listView.setCheeseList(listArray);
		if (listArray != null) {
			adapter = new FavoritesAdapter(getActivity().getApplicationContext(), listArray);
			listView.setAdapter(adapter);
		}
		// Hook up an item click listener to it
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> par, View view, int position, long id) {

				// The hint only appears when at least two favorites exist. A missing FirstRun key
				// counts as true, and storing false right after building the hint means it shows
				// only once.
				if (adapter.getCount() >= 2) {
					SharedPreferences preferences = getActivity().getApplicationContext().getSharedPreferences("PriveRia", Context.MODE_PRIVATE);
					boolean firstRun = preferences.contains("FirstRun") ? preferences.getBoolean("FirstRun", true) : true;
					if (firstRun) {
						// Show the drag and drop hint once
						ShowcaseView.Builder builder = new ShowcaseView.Builder(getActivity());
						builder.setContentTitle(getActivity().getApplicationContext().getResources().getString(R.string.draganddrop_title));
						builder.setContentText(getActivity().getApplicationContext().getResources().getString(R.string.draganddrop_description));
						builder.setTarget(new ViewTarget(view));
						builder.hideOnTouchOutside();
						builder.build();
						SharedPreferences.Editor editor = getActivity().getApplicationContext().getSharedPreferences("PriveRia", Context.MODE_PRIVATE).edit();
						editor.putBoolean("FirstRun", false);
						editor.apply();
					}

				}
				// The rows are refreshed before playback starts.
				adapter.notifyDataSetChanged();

				Station station = (Station) adapter.getItem(position);
				((MainActivity)host).playStation(station);

				// The listen report runs after playback has already begun, so a failed request is
				// only logged.
				try {
					ApiClient.postListen(getActivity().getApplicationContext().getResources().getString(R.string.api_domain) + "/" + getActivity().getApplicationContext().getResources().getString(R.string.api_version) + "/pais/" + getActivity().getApplicationContext().getResources().getString(R.string.api_pais) + "/listen/" + Integer.toString(adapter.getItem(position).id));
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("StationsFavFragment", String.valueOf(e.getMessage()));
				}
			}
		});
		return rootView;
	}

}
