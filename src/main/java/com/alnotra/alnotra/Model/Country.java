package com.alnotra.alnotra.Model;

/**
 * A country or nationality from the country lists; an id and a name, as SearchOptionData holds
 * them for the search's country filter.
 */
public class Country extends SearchOptionData {

    public Country(int id, String name) {
        super(id, name);
    }
}
