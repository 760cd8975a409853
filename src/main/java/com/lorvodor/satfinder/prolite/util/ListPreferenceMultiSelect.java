/*
 * A ListPreference whose dialog shows a checkbox per satellite, with names and values taken from
 * Satellite when it is built. The selected array is shared between the dialog's click listener and
 * onDialogClosed. On opening, the checks come from which satellites are enabled, not from the
 * stored string. On OK, each satellite's enabled flag is set from its checkbox and the stored
 * value becomes the checked values joined by commas. splitValues turns such a value back into an
 * array.
 */
package com.lorvodor.satfinder.prolite.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.lorvodor.satfinder.prolite.Satellite;

/**
 * {@link android.preference.ListPreference} with multi-select checkboxes.
 *
 * A value is stored which is a concatenation of the entry values of selected
 * checkboxes, separated by commas.
 */
public class ListPreferenceMultiSelect extends ListPreference {
    /**
     * One flag per entry, aligned by index with the entry values; replaced whenever entries are
     * set or the dialog is prepared.
     */
    private boolean[] selected;

    public ListPreferenceMultiSelect(Context context) {
        this(context, null);
    }

    public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
        super(context, attrs);

        // setEntries is overridden, so this call also sizes selected.
        setEntries(Satellite.getNames());
        setEntryValues(Satellite.getValues());

        // initialize selected to the size of entries
        selected = new boolean[getEntries().length];
    }

    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
        // Any earlier checks are discarded.
        selected = new boolean[entries.length];
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();

        if (entries == null || entryValues == null || entries.length != entryValues.length) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array which are both the same length");
        }

        // Must run before setMultiChoiceItems, so the dialog and the listener share the fresh
        // array.
        selectCurrentValues();

        builder.setMultiChoiceItems(entries, selected, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean val) {
                selected[which] = val;
            }
        });
    }

    /**
     * Null or empty input gives an empty array; "10.0,20.5" gives {"10.0", "20.5"}.
     */
    public static String[] splitValues(CharSequence joined) {
        return ((joined != null && !"".equals(joined)) ?
                ((String) joined).split(",")
                : new String[0]);
    }

    // checks the entries of all enabled satellites, and only those
    private void selectCurrentValues() {
        CharSequence[] entryValues = getEntryValues();
        selected = new boolean[entryValues.length];
        for (Satellite satellite : Satellite.getMap().values()) {
            if (satellite.enabled) {
                for (int i = 0; i < entryValues.length; i++) {
                    // An entry matches when its text equals the string form of the longitude; only
                    // the first match is checked.
                    if (entryValues[i].equals(String.valueOf(satellite.longitude))) {
                        selected[i] = true;
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        CharSequence[] entryValues = getEntryValues();
        // On cancel, both the satellites and the stored value stay unchanged.
        if (positiveResult && entryValues != null) {
            StringBuffer selectedValues = new StringBuffer();
            for (int i = 0; i < entryValues.length; i++) {
                if (selected[i]) {
                    selectedValues.append(entryValues[i]).append(",");
                }
                // Entry values are parsed to look up satellites by longitude; entries with no
                // satellite only affect the joined string.
                Satellite satellite = Satellite.getMap().get(Float.parseFloat(entryValues[i].toString()));
                if (satellite != null) {
                    satellite.enabled = selected[i];
                }
            }
            // The enabled flags above are already applied, whether or not the listener accepts the
            // change.
            if (callChangeListener(selectedValues)) {

                // remove trailing separator
                String newValue = selectedValues.toString();
                if (newValue.length() > 0) {
                    // Example: "10.0,20.5," becomes "10.0,20.5".
                    newValue = newValue.substring(0, newValue.length() - 1);
                }
                setValue(newValue);
            }
        }
    }
}
