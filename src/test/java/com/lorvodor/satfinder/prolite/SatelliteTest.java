/*
 * Checks that the names and values arrays line up with the satellite map index by index, with each
 * value being String.valueOf of a longitude, and that createList starts empty.
 */
package com.lorvodor.satfinder.prolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SatelliteTest {
    @Test
    public void eachValueFindsTheSatelliteNamedBesideIt() {
        CharSequence[] names = Satellite.getNames();
        CharSequence[] values = Satellite.getValues();
        assertEquals(Satellite.getMap().size(), names.length);
        assertEquals(names.length, values.length);
        for (int i = 0; i < values.length; i++) {
            Satellite satellite = Satellite.getMap().get(Float.parseFloat(values[i].toString()));
            assertEquals(names[i], satellite.getName());
            // The value must match the printed float exactly, such as "19.2".
            assertEquals(values[i], String.valueOf(satellite.longitude));
        }
        assertTrue(Satellite.createList().isEmpty());
    }
}
