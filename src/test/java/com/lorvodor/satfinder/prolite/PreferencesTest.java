/*
 * Drives the settings screen opened from Main's button. openSettings expects the two rows, open
 * clicks a row and returns the dialog that row shows, checked binds a row before reading its check
 * state, and ok confirms and idles. The tests check that an unticked satellite loses its label and
 * stays off after a restart, and that the manual location, with the override, moves the overlay.
 */
package com.lorvodor.satfinder.prolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static Preferences openSettings(Main main) {
        main.findViewById(R.id.settings).performClick();
        // The Preferences activity is built from the intent that the click recorded, since
        // Robolectric does not start it by itself.
        Preferences settings = Robolectric.buildActivity(Preferences.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(2, settings.getListView().getCount());
        return settings;
    }

    private static AlertDialog open(Preferences settings, int position) {
        settings.getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Whether a row of the dialog's list shows checked, once scrolled into view. */
    private static boolean checked(ListView items, int position) {
        // Binding the row's view first makes the list report the check state that the dialog set.
        items.getAdapter().getView(position, null, items);
        return items.isItemChecked(position);
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void uncheckedSatelliteLosesItsLabelAndStaysOffAfterARestart() {
        Main main = Harness.start().get();
        Harness.fix(40.7, -74.0);
        Harness.orient(180, 30);
        Preferences settings = openSettings(main);
        AlertDialog dialog = open(settings, 0);
        ListView items = dialog.getListView();
        // The dialog lists the whole catalogue, all ticked at first because nothing has been saved
        // yet.
        assertEquals(Satellite.getMap().size(), items.getCount());
        for (int i = 0; i < items.getCount(); i++) assertTrue(checked(items, i));
        // The row index is found by name, since the dialog lists satellites in catalogue order.
        int ses = Arrays.asList(Satellite.getNames()).indexOf("SES-1");
        items.performItemClick(null, ses, ses);
        ok(dialog);
        assertFalse(Harness.draw(main).texts.contains("SES-1"));
        assertTrue(Harness.draw(main).texts.contains("Amazonas"));
        dialog = open(settings, 0);
        dialog.getListView().performItemClick(null, ses, ses);
        // Cancelling throws away the re-tick, so SES-1 stays off.
        dialog.cancel();
        assertFalse(checked(open(settings, 0).getListView(), ses));

        // Resets the shared flags so that the relaunch must restore the off state from the saved
        // choice.
        for (Satellite satellite : Satellite.getMap().values()) satellite.enabled = true;
        main = Harness.launch().get();
        assertFalse(Harness.draw(main).texts.contains("SES-1"));
        items = open(openSettings(main), 0).getListView();
        assertFalse(checked(items, ses));
        // Only SES-1 was removed from the saved choice; its neighbour is still ticked.
        assertTrue(checked(items, ses + 1));
    }

    @Test
    public void manualLocationMovesTheOverlayAndAnEmptyFieldIsZero() {
        // The manual values are saved before the start so the dialog opens with them filled in.
        prefs.edit().putFloat("manualLatitude", 12.5f).putFloat("manualLongitude", -3.25f).apply();
        Main main = Harness.start().get();
        AlertDialog dialog = open(openSettings(main), 1);
        EditText latitude = dialog.findViewById(R.id.latitude);
        EditText longitude = dialog.findViewById(R.id.longitude);
        CheckBox override = dialog.findViewById(R.id.override);
        assertEquals("12.5", latitude.getText().toString());
        assertEquals("-3.25", longitude.getText().toString());
        assertFalse(override.isChecked());
        latitude.setText("-33.9");
        longitude.setText("18.4");
        override.setChecked(true);
        ok(dialog);
        // With the override on, the overlay shows the new manual location at once, with
        // coordinates to two decimals.
        assertTrue(Harness.draw(main).texts.contains("Lat -33.90° Lon 18.40°  (manual)"));

        dialog = open(openSettings(main), 1);
        ((EditText) dialog.findViewById(R.id.latitude)).setText("");
        ok(dialog);
        // Saving an empty field stores zero, and the overlay reads Lat 0.00.
        assertEquals(0f, prefs.getFloat("manualLatitude", -1), 0);
        assertTrue(Harness.draw(main).texts.contains("Lat 0.00° Lon 18.40°  (manual)"));
    }
}
