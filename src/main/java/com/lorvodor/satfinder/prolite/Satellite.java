/*
 * Holds the fixed satellite catalogue in one static, insertion-ordered map that the whole app
 * shares. getNames and getValues walk that same map, so the two arrays line up entry for entry and
 * feed the settings list. The enabled flags are mutable static state: Main rewrites them at every
 * creation and the overlay reads them.
 */
package com.lorvodor.satfinder.prolite;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A geostationary satellite of the catalogue. The catalogue is a static table of broadcast
 * positions around the whole arc, keyed by longitude in table order.
 */
public final class Satellite {
    // orbital position in degrees, east positive, west negative
    public final float longitude;
    // whether the satellite gets a marker and a label on the arc
    public boolean enabled = true;
    // the label drawn on the arc
    private final String name;

    /**
     * Keyed by boxed Float. LinkedHashMap keeps the order of the add calls below, not numeric
     * order; a repeated longitude would replace the entry but keep its first position.
     */
    private static final Map<Float, Satellite> map = new LinkedHashMap<Float, Satellite>();

    static {
        // Europe, Africa and the Middle East
        add(42.0f, "Turksat");
        // The table is grouped by region, so the western Americas follow Europe and the Pacific
        // comes last, and the settings list shows them in that order.
        add(36.0f, "Eutelsat 36");
        add(28.2f, "Astra 2");
        add(23.5f, "Astra 3");
        add(19.2f, "Astra 1");
        add(13.0f, "Hot Bird");
        add(7.0f, "Eutelsat 7");
        add(-0.8f, "Thor");
        add(-5.0f, "Eutelsat 5W");
        add(-30.0f, "Hispasat");
        // the Americas
        add(-61.0f, "Amazonas");
        add(-72.7f, "Nimiq 5");
        add(-82.0f, "Nimiq 4");
        add(-101.0f, "SES-1");
        add(-110.0f, "EchoStar 110W");
        add(-119.0f, "EchoStar 119W");
        // Asia and the Pacific
        add(68.5f, "Intelsat 20");
        add(105.5f, "AsiaSat 7");
        add(110.0f, "BSAT");
        add(128.0f, "JCSAT");
        add(156.0f, "Optus D3");
        add(166.0f, "Intelsat 19");
        add(-177.0f, "NSS-9");
    }

    private Satellite(float longitude, String name) {
        this.longitude = longitude;
        this.name = name;
    }

    private static void add(float longitude, String name) {
        // Called only from the static block, so the catalogue is complete before any caller
        // reaches getMap.
        map.put(longitude, new Satellite(longitude, name));
    }

    public String getName() {
        return name;
    }

    // the whole catalogue, keyed by longitude
    public static Map<Float, Satellite> getMap() {
        // Returns the live map itself, so callers can change enabled flags, and the tests reset
        // them this way.
        return map;
    }

    // a new, empty list for the caller to fill
    public static List<Satellite> createList() {
        return new ArrayList<Satellite>();
    }

    // the names of the settings list, in the order of getValues()
    public static CharSequence[] getNames() {
        List<String> names = new ArrayList<String>();
        for (Satellite satellite : map.values()) {
            names.add(satellite.name);
        }
        return names.toArray(new CharSequence[0]);
    }

    // the values of the settings list: each satellite's longitude as text
    public static CharSequence[] getValues() {
        List<String> values = new ArrayList<String>();
        for (Satellite satellite : map.values()) {
            // String.valueOf(28.2f) gives "28.2"; Main compares saved choices against this same
            // form.
            values.add(String.valueOf(satellite.longitude));
        }
        return values.toArray(new CharSequence[0]);
    }
}
