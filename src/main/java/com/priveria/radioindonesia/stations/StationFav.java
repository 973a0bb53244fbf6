/*
 * Holds one top-list row as it is read from or written to emi_favorita. Equality and hashing use
 * only idEmiFavorita, so two entries with the same id but different scores or names count as equal
 * in sets, maps and list lookups.
 */
package com.priveria.radioindonesia.stations;

/**
 * One entry of the server's top list (table emi_favorita); favorita is its score.
 */
public class StationFav {

    public int idEmiFavorita;
    public int favorita;
    public String nombre;
    public String url;
    public String imagen;

    public StationFav(int idEmiFavorita, int favorita, String nombre, String url, String imagen) {
        this.idEmiFavorita = idEmiFavorita;
        this.favorita = favorita;
        this.nombre = nombre;
        this.url = url;
        this.imagen = imagen;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StationFav && ((StationFav) o).idEmiFavorita == idEmiFavorita;
    }

    @Override
    public int hashCode() {
        return idEmiFavorita;
    }
}
