/*
 * Backs the all-stations list with a filterable adapter. Its count, items and ids are read from
 * the stations field, which StationFilter replaces, instead of from ArrayAdapter's own storage.
 * Each row shows a logo, the name and location, and a heart toggle that adds the station to or
 * removes it from FavoritesStore and reports the change to the API. Rows also highlight the
 * current station from shared preferences and show a notice for geoblocked stations when the
 * stored country code differs from the configured one.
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
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.callback.ApiClient;
import compat.ContextResources;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.priveria.radioindonesia.R;
import com.priveria.radioindonesia.stations.Station;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Iterator;

import storage.FavoritesStore;

public final class StationsAdapter extends ArrayAdapter implements Filterable {
    public final FavoritesStore favoritesStore;
    /**
     * The list currently shown, which is either the full data or a filter result. originalStations
     * stays null until the first filter run saves the full list there.
     */
    public ArrayList<Station> stations = null;
    public ArrayList<Station> originalStations = null;

    public StationsAdapter(Context context, ArrayList data) {
        super(context, R.id.emisorasListView, data);
        // The same list goes to the superclass and to stations, but only stations is read by the
        // overrides below.
        stations = data;
        favoritesStore = new FavoritesStore();
    }

    /**
     * NFD decomposition splits a character such as "é" into "e" plus a combining accent, and the
     * regex then strips the accent, so "Café" becomes "Cafe".
     */
    public static String removeAccents(String str) {
        return Normalizer.normalize(str, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    @Override
    public final int getCount() {
        return stations.size();
    }

    @NonNull
    @Override
    public final Filter getFilter() {
        // A new filter is created on each call. The filter keeps its lists in this adapter's
        // fields, so separate instances work on the same data.
        return new StationFilter(this);
    }

    @Override
    public final Object getItem(int position) {
        return stations.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Row ids are the stations' own ids.
        return stations.get(position).id;
    }

    @Override
    public final View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        final Station station = stations.get(position);
        // The row's views are found once when the row is inflated and cached in a ViewHolder
        // stored as the row's tag. The placeholder logo is set only at that point.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.emi_rowlistview, parent, false);
            holder = new ViewHolder();
            holder.logo = view.findViewById(R.id.ImageEmisorasList);
            holder.name = view.findViewById(R.id.TextViewEmisorasList);
            holder.description = view.findViewById(R.id.TextViewEmisorasListDescription);
            holder.favorite = view.findViewById(R.id.ImageEmisorasFavList);
            holder.logo.setImageResource(R.drawable.ic_drawer);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The enclosing list view gets a fresh scroll listener on every bind, replacing the
        // previous one. When scrolling stops it refreshes all rows.
        ListView listview = parent.findViewById(R.id.emisorasListView);
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(AbsListView absListView, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public final void onScroll(AbsListView view, int firstVisibleItem,
                                       int visibleItemCount, int totalItemCount) {
            }
        });
        Picasso picasso = Picasso.get();
        // The logo URL is built the same way as in the favorites list. It is loaded at 100x100
        // with no fade-in.
        RequestCreator load = picasso.load(getContext().getResources().getString(R.string.api_domain) + "/images/" + "stations" + "/" + getContext().getResources().getString(R.string.api_pais) + "/" + station.getImageName());
        load.resize(100, 100);
        load.noFade();
        load.centerCrop();
        load.onlyScaleDown();
        load.into(holder.logo);
        boolean isFav = false;
        // Favorites are read from storage for every row and scanned with equals, so the heart
        // always reflects the stored state.
        ArrayList favArray = FavoritesStore.getFavorites(getContext());
        if (favArray != null) {
            Iterator itarr = favArray.iterator();
            while (itarr.hasNext()) {
                if (itarr.next().equals(station)) {
                    isFav = true;
                    break;
                }
            }
        }
        if (isFav) {
            holder.favorite.setImageResource(R.drawable.ic_action_favorite_ok);
            holder.favorite.setTag("red"); //THEN VIEW MUST BE RED
            holder.favorite.setColorFilter(ContextResources.getColor(getContext(), R.color.list_view_favorite_ok), android.graphics.PorterDuff.Mode.SRC_IN);
        } else {

            holder.favorite.setImageResource(R.drawable.ic_action_favorite);
            holder.favorite.setTag("grey");
            holder.favorite.setColorFilter(ContextResources.getColor(getContext(), R.color.colorPrimary_alpha), android.graphics.PorterDuff.Mode.SRC_IN);
        }
        holder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The tag decides whether to add or remove. Storage is updated before the API
                // request, so a failed request is only logged and the local change is kept.
                if (v.getTag().toString().equalsIgnoreCase("grey")) {
                    FavoritesStore.addStation(getContext(), station);
                    v.setTag("red");
                    holder.favorite.setColorFilter(ContextResources.getColor(getContext(), R.color.list_view_favorite_ok), PorterDuff.Mode.SRC_IN);
                    holder.favorite.setImageResource(R.drawable.ic_action_favorite_ok);
                    try {

                        ApiClient.postFavorite(getContext().getResources().getString(R.string.api_domain) + "/" + getContext().getResources().getString(R.string.api_version) + "/pais/" + getContext().getResources().getString(R.string.api_pais) + "/favorita/" + Integer.toString(station.id), Boolean.TRUE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("StationsAdapter", String.valueOf(e.getMessage()));
                    }
                } else {
                    FavoritesStore.removeStation(getContext(), station);
                    v.setTag("grey");
                    holder.favorite.setColorFilter(ContextResources.getColor(getContext(), R.color.colorPrimary_alpha), PorterDuff.Mode.SRC_IN);
                    holder.favorite.setImageResource(R.drawable.ic_action_favorite);
                    try {
                        ApiClient.postFavorite(getContext().getResources().getString(R.string.api_domain) + "/" + getContext().getResources().getString(R.string.api_version) + "/pais/" + getContext().getResources().getString(R.string.api_pais) + "/favorita/" + Integer.toString(station.id), Boolean.FALSE);
                    } catch (Exception e) {

                        e.printStackTrace();
                        Log.e("StationsAdapter", String.valueOf(e.getMessage()));
                    }
                }
            }
        });
        // A missing key gives -1. Rows that are not the current station get the selector drawable
        // back, so a recycled row loses any earlier highlight.
        SharedPreferences preferences = getContext().getSharedPreferences("PriveRia", Context.MODE_PRIVATE);
        int currentStationId = -1;
        if (preferences.contains("Current_Station_Id"))
            currentStationId = preferences.getInt("Current_Station_Id", -1);
        if (currentStationId == station.id) {
            Log.i("StationsAdapter", "sharedPreference.getCurrentStationId." + station.id);
            view.setBackgroundColor(ContextResources.getColor(getContext(), R.color.list_view_background_activated));
        } else {
            view.setBackground(ContextResources.Drawables.getDrawable(getContext(), R.drawable.list_view_selector));
        }
        holder.name.setText(station.name);
        // Same location rule as the favorites list: "city, region" when both are present,
        // otherwise whichever one exists, otherwise hidden.
        if (station.city != null && station.region != null) {
            holder.description.setVisibility(View.VISIBLE);
            String desc = station.city + ", " + station.region;
            holder.description.setText(desc);

        } else if (station.city == null && station.region != null) {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(station.region);
        } else if (station.city != null && station.region == null) {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(station.city);
        } else {
            holder.description.setVisibility(View.GONE);
        }
        // The notice overrides the location text. The else branch clears the icon so a recycled
        // row does not keep it.
        if (station.geoblocked == 1 && !FavoritesStore.getCountryCode(getContext()).trim().equals(getContext().getResources().getString(R.string.api_pais).trim())) {
            String geoblockedDesc = getContext().getResources().getString(R.string.geoblocked_desc);
            holder.description.setText(geoblockedDesc);
            holder.description.setVisibility(View.VISIBLE);
            Drawable favicon = ContextResources.Drawables.getDrawable(getContext(), R.drawable.ic_block);
            holder.description.setCompoundDrawablesWithIntrinsicBounds(favicon, null, null, null);
        } else {
            holder.description.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        return view;
    }

    /**
     * Caches a row's four child views so rebinding avoids repeated findViewById lookups.
     */
    public static final class ViewHolder {
        public ImageView logo;
        public TextView name;
        public TextView description;
        public ImageView favorite;
    }
}
