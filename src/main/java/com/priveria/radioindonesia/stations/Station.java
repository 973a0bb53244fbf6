package com.priveria.radioindonesia.stations;

/**
 * One radio station. Stream URLs are kept percent-encoded, as the API sends them.
 */
public class Station {

    public int id;
    public String name;
    public String url;
    public String secondUrl;
    public String thirdUrl;
    public String city;
    public String region;
    // 1 = geoblocked outside the app's country
    public int geoblocked;
    // now-playing text, never set by the sync
    public String artist;
    public String title;
    private String imagen;

    public Station(int id, String nombre, String url, String imagen) {
        this.id = id;
        this.name = nombre;
        this.url = url;
        this.imagen = imagen;
    }

    public String getImageName() {
        return imagen;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Station && ((Station) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
