/*
 * Shows the settings screen built from the preferences resource, which the tests find to have two
 * rows: the satellite list and the manual location.
 */
package com.lorvodor.satfinder.prolite;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the satellite list and the manual location.
 */
public final class Preferences extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
