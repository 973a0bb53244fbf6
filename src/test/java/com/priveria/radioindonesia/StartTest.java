package com.priveria.radioindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import app.db.StationsDatabase;

/** The start: launcher, sync against the API stand-in, main screen. Also the README's start command. */
public class StartTest extends AppTest {

    @Test
    public void launcherSyncsAndOpensTheStationList() {
        MainActivity main = startApp();
        ListView list = main.findViewById(R.id.emisorasListView);
        System.out.println("Main screen: " + main.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.TextViewEmisorasList)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.TextViewEmisorasListDescription)).getText());
        }
        assertEquals("Stations", main.getSupportActionBar().getTitle());
        assertEquals(server.stations.size(), list.getAdapter().getCount());
        assertTrue(StationsDatabase.getInstance(main).getTopStations().size() > 0);
        assertEquals(server.pais, main.getSharedPreferences("PriveRia", 0).getString("CountryCode", null));
    }
}
