/*
 * Filters a StationsAdapter's stations by search text, matching name, region or city without
 * regard to case or accents. On its first run it saves the unfiltered list in
 * adapter.originalStations. It then publishes the result by replacing adapter.stations.
 */
package stations.ui;

import android.widget.Filter;

import com.priveria.radioindonesia.stations.Station;

import java.util.ArrayList;

public final class StationFilter extends Filter {
    final StationsAdapter adapter;

    public StationFilter(StationsAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override
    public final FilterResults performFiltering(CharSequence constraint) {
        final FilterResults results = new FilterResults();
        final ArrayList<Station> FilteredArrList = new ArrayList<>();
        // The first filter run saves the full list, so later queries search every station rather
        // than the previous result.
        if (adapter.originalStations == null) {
            adapter.originalStations = adapter.stations;
        }

        // A null constraint, the filter cleared, gives back the full list.
        if (constraint != null) {
            if (adapter.originalStations != null && adapter.originalStations.size() > 0) {
                for (final Station station : adapter.originalStations) {
                    // Both sides are lowercased and stripped of accents, so the query "cafe"
                    // matches the name "Café". Because the checks are chained with else-if, a
                    // station that matches several fields is still added only once.
                    if (station.name != null && station.name.length() > 0 && StationsAdapter.removeAccents(station.name.toLowerCase()).contains(StationsAdapter.removeAccents(constraint.toString().toLowerCase()))) {
                        FilteredArrList.add(station);
                    } else if (station.region != null && station.region.length() > 0 && StationsAdapter.removeAccents(station.region.toLowerCase()).contains(StationsAdapter.removeAccents(constraint.toString().toLowerCase()))) {

                        FilteredArrList.add(station);

                    } else if (station.city != null && station.city.length() > 0 && StationsAdapter.removeAccents(station.city.toLowerCase()).contains(StationsAdapter.removeAccents(constraint.toString().toLowerCase()))) {

                        FilteredArrList.add(station);
                    }
                }
            }
            results.values = FilteredArrList;
            results.count = FilteredArrList.size();
        } else {
            results.values = adapter.originalStations;
            results.count = adapter.originalStations.size();
        }
        return results;
    }

    @Override
    public final void publishResults(CharSequence constraint, FilterResults results) {
        // The shown list is swapped for the result. An empty result invalidates the list, and any
        // other result triggers a plain change notification.
        adapter.stations = (ArrayList) results.values;
        if (results.count > 0) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyDataSetInvalidated();
        }
    }
}
