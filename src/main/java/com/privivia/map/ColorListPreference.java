package com.privivia.map;

import android.content.Context;
import android.graphics.Color;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list of named colours whose "#RRGGBB" values are stored as int colours, the form that
 * MainActivity reads with getInt.
 */
public class ColorListPreference extends ListPreference {

	public ColorListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		return persistInt(Color.parseColor(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		if (!getSharedPreferences().contains(getKey()))
			return defaultReturnValue;
		return String.format("#%06X", 0xFFFFFF & getPersistedInt(0));
	}
}
