/*
 * Renders each saved favorite station as a list row with logo, name, location and a two-step
 * delete control. The first tap on the heart icon adds the station to selectedStations and shows a
 * cancel icon. A second tap removes it from FavoritesStore, reports the unfavorite to the API, and
 * drops it from the adapter and the positions map. The cancel icon clears the mark without
 * deleting. Each row also highlights the station whose id is stored as the current station in
 * shared preferences, and shows a blocked notice for geoblocked stations when the stored country
 * code differs from the configured one.
 */
package stations.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.callback.ApiClient;
import compat.ContextResources;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.priveria.radioindonesia.R;
import com.priveria.radioindonesia.stations.Station;

import java.util.ArrayList;
import java.util.HashMap;

import storage.FavoritesStore;

public final class FavoritesAdapter extends ArrayAdapter<Station> {
    public final FavoritesStore favoritesStore;
    /**
     * Maps each station to its index in the list given to the constructor, and getItemId returns
     * that index, so a station keeps the same id after other rows are removed. For example, [A, B,
     * C] gives A→0, B→1, C→2, and after B is removed C still reports 2.
     */
    public final HashMap<Station, Integer> positions;
    public final Context context;
    /**
     * Holds the stations marked for deletion by a first tap. Rows test membership with equals, so
     * a marked station is still drawn red when its row is rebound or recycled.
     */
    public ArrayList<Station> selectedStations = null;

    public FavoritesAdapter(Context cont, ArrayList<Station> savedStations) {
        super(cont, R.layout.emi_rowlistview, savedStations);
        positions = new HashMap<>();
        // Stations that are equal to each other share one map key, and the later index overwrites
        // the earlier one.
        for (int i = 0; i < savedStations.size(); i++) {
            positions.put(savedStations.get(i), i);
        }
        favoritesStore = new FavoritesStore();
        context = cont;
        selectedStations = new ArrayList<>();
    }

    @Override
    public final long getItemId(int position) {
        // The position is checked against the map size, and any position outside that range
        // returns -1 instead of calling getItem.
        if (position >= 0 && position < positions.size()) {
            return positions.get(getItem(position));
        }
        return -1;
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    @NonNull
    @Override
    public final View getView(final int position, View convertView, @NonNull ViewGroup parent) {

        final Station station = getItem(position);
        View view = convertView;
        // A recycled row may carry another station's tag, tint, visibility and background, so
        // every one of these is set explicitly below on each call.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.emi_rowlistview_fav, parent, false);
        }
        TextView textViewListName = view.findViewById(R.id.TextViewEmisorasList);
        TextView textViewListDescription = view.findViewById(R.id.TextViewEmisorasListDescription);
        ImageView imageViewList = view.findViewById(R.id.ImageEmisorasList);

        Picasso picasso = Picasso.get();
        // The logo URL is the api_domain resource, then "/images/stations/", then the api_pais
        // resource, then the station's image name.
        RequestCreator load = picasso.load(context.getResources().getString(R.string.api_domain) + "/images/stations/" + context.getResources().getString(R.string.api_pais) + "/" + station.getImageName());
        load.centerCrop();
        load.resize(100, 100);
        // The logo is cropped to 100x100. onlyScaleDown keeps images that are already smaller from
        // being enlarged.
        load.onlyScaleDown();
        load.into(imageViewList);
        android.util.Log.d("Picasso",  context.getResources().getString(R.string.api_domain) + "/images/stations/" + context.getResources().getString(R.string.api_pais) + "/" + station.getImageName());
        //add favorite image button
        final ImageView imageView2 = view.findViewById(R.id.ImageEmisorasFavList);
        final ImageView imageView3 = view.findViewById(R.id.ImageCancelDelete);
        boolean isSelected = false;
        // Linear scan using equals. An empty selection skips the loop and leaves the row
        // unselected.
        if (selectedStations.size() != 0) {
            for (int i = 0; i < selectedStations.size(); i++) {
                if (selectedStations.get(i).equals(station)) {
                    isSelected = true;
                    break;
                }
            }
        }
        // The tag "red" or "grey" records the row's state on the icon itself, and the click
        // listener reads that tag to decide between marking and deleting.
        if (isSelected) {
            imageView2.setTag("red");
            imageView2.setColorFilter(ContextResources.getColor(getContext(), R.color.colorDelete), android.graphics.PorterDuff.Mode.SRC_IN);
            imageView3.setVisibility(View.VISIBLE);
        } else {
            imageView2.setTag("grey");
            imageView2.setColorFilter(ContextResources.getColor(getContext(), R.color.colorPrimary_alpha), android.graphics.PorterDuff.Mode.SRC_IN);
            imageView3.setVisibility(View.GONE);
        }
        // A new listener is attached on every bind, so it captures this row's station and icons
        // rather than those of an earlier binding of the recycled view.
        imageView2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // First tap: marks the row and refreshes it. Storage and the API are not touched
                // yet.
                if (view.getTag().toString().equalsIgnoreCase("grey")) {
                    view.setTag("red");
                    imageView2.setColorFilter(ContextResources.getColor(getContext(), R.color.colorDelete), android.graphics.PorterDuff.Mode.SRC_IN);
                    imageView3.setColorFilter(ContextResources.getColor(getContext(), R.color.colorPrimary_alpha), android.graphics.PorterDuff.Mode.SRC_IN);
                    imageView3.setVisibility(View.VISIBLE);
                    selectedStations.add(station);
                    notifyDataSetChanged();
                } else {
                    // Second tap on a marked row deletes it. Local storage is updated first and
                    // the API call comes after, so a failed request is only logged and the station
                    // is still removed locally.
                    view.setTag("grey");
                    FavoritesStore.removeStation(context, station);
                    selectedStations.remove(station);

                    try {

                        ApiClient.postFavorite(context.getResources().getString(R.string.api_domain) + "/" + context.getResources().getString(R.string.api_version) + "/pais/" + context.getResources().getString(R.string.api_pais) + "/favorita/" + Integer.toString(station.id), Boolean.FALSE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("StationsFavAdapter", String.valueOf(e.getMessage()));
                    }
                    // ArrayAdapter.remove takes the station out of the backing list. The positions
                    // entry is dropped as well so the map no longer lists it.
                    remove(station);
                    positions.remove(station);
                    notifyDataSetChanged();

                }
            }
        });
        // The cancel icon only reverts the mark: it clears the selection and the red tint and
        // leaves storage untouched.
        imageView3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                imageView3.setVisibility(View.GONE);
                imageView2.setTag("grey");
                selectedStations.remove(station);
                imageView2.setColorFilter(ContextResources.getColor(getContext(), R.color.colorPrimary_alpha), android.graphics.PorterDuff.Mode.SRC_IN);
                notifyDataSetChanged();
            }
        });

        SharedPreferences preferences = null;
        preferences = getContext().getSharedPreferences("PriveRia", Context.MODE_PRIVATE);
        // Defaults to -1 when the key is absent, and that value is then compared with this
        // station's id.
        int currentStationId = -1;
        if (preferences.contains("Current_Station_Id"))
            currentStationId = preferences.getInt("Current_Station_Id", -1);
        if (currentStationId == station.id) {
            view.setBackgroundColor(ContextResources.getColor(getContext(), R.color.list_view_background_activated));
        } else {
            view.setBackgroundColor(ContextResources.getColor(context, R.color.list_view_background_normal));
        }
        textViewListName.setText(station.name);
        // For the location text, both city and region give "city, region", for example "Bandung,
        // West Java". Only one of them gives that value alone, and neither hides the text.
        if (station.city != null && station.region != null) {
            textViewListDescription.setVisibility(View.VISIBLE);
            String desc = station.city + ", " + station.region;
            textViewListDescription.setText(desc);

        } else if (station.city == null && station.region != null) {
            textViewListDescription.setVisibility(View.VISIBLE);
            textViewListDescription.setText(station.region);
        } else if (station.city != null && station.region == null) {
            textViewListDescription.setVisibility(View.VISIBLE);
            textViewListDescription.setText(station.city);
        } else {
            textViewListDescription.setVisibility(View.GONE);
        }
        // A station with geoblocked == 1 gets the blocked text and icon when the stored country
        // code, trimmed, differs from the api_pais resource. Otherwise the icon is cleared so a
        // recycled row does not keep it.
        if (station.geoblocked == 1 &&
                !FavoritesStore.getCountryCode(getContext()).trim().equals(getContext().getResources().getString(R.string.api_pais).trim())) {
            String geoblockedDesc = getContext().getResources().getString(R.string.geoblocked_desc);
            textViewListDescription.setText(geoblockedDesc);
            textViewListDescription.setVisibility(View.VISIBLE);
            Drawable favicon = ContextResources.Drawables.getDrawable(getContext(), R.drawable.ic_block);
            textViewListDescription.setCompoundDrawablesWithIntrinsicBounds(favicon, null, null, null);
        } else {
            textViewListDescription.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }


        return view;
    }
}
