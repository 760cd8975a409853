/*
 * A dialog preference for entering a manual observer location and choosing whether it overrides
 * the detected one. onBindDialogView finds the dialog's fields and fills them from the
 * manualLatitude, manualLongitude and overrideLocation shared-preference keys. On OK,
 * onDialogClosed writes all three back, so it relies on those fields having been bound first.
 */
package com.lorvodor.satfinder.prolite.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lorvodor.satfinder.prolite.R;

public class LocationPreference extends DialogPreference {
    EditText latitudeField;
    EditText longitudeField;
    CheckBox overrideCheckBox;

    public LocationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Not persisted under its own key, because onDialogClosed writes three separate keys
        // itself.
        setPersistent(false);
        setDialogLayoutResource(R.layout.location_pref);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // When the user selects "OK", persist the new value
        if (positiveResult) {
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            // Text that cannot be parsed is stored as 0.
            editor.putFloat("manualLatitude", parseOrZero(latitudeField.getText().toString()));
            editor.putFloat("manualLongitude", parseOrZero(longitudeField.getText().toString()));
            editor.putBoolean("overrideLocation", overrideCheckBox.isChecked());
            // apply commits asynchronously to disk.
            editor.apply();
        }
    }

    /**
     * Example: "12.5" gives 12.5, while "abc" or an empty field gives 0.
     */
    private static float parseOrZero(String input) {
        float val = 0F;
        try {
            val = Float.parseFloat(input);
        } catch (Exception e) {
            // fall back to zero
        }
        return val;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        latitudeField = (EditText) view.findViewById(R.id.latitude);
        longitudeField = (EditText) view.findViewById(R.id.longitude);
        overrideCheckBox = (CheckBox) view.findViewById(R.id.override);

        // Concatenation shows the float's default text form, e.g. "0.0" when unset.
        latitudeField.setText(""+getPreferenceManager().getSharedPreferences().getFloat("manualLatitude", 0F));
        longitudeField.setText(""+getPreferenceManager().getSharedPreferences().getFloat("manualLongitude", 0F));
        overrideCheckBox.setChecked(getPreferenceManager().getSharedPreferences().getBoolean("overrideLocation", false));
    }
}
