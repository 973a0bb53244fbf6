package stations.ui;

import com.priveria.radioindonesia.stations.Station;

/**
 * The activity that plays a station tapped in a list fragment.
 */
public interface StationHost {
    void playStation(Station station);
}
