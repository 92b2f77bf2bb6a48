package com.ralvivel.stockwatcher;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. Every value lives in the default shared preferences under the keys that
 * the other activities read; StockWatcherActivity rereads them when this screen returns.
 */
public class Preferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
