package com.ralvivel.stockwatcher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * A list preference that allows several values. The checked values are stored as one string,
 * joined by SEPARATOR in list order; parseStoredValue splits such a string back into its values.
 */
public class ListPreferenceMultiSelect extends ListPreference {

	/**
	 * Joins the stored values. It must not occur in any value (values such as "m26-12-9" hold
	 * dashes).
	 */
	private static final String SEPARATOR = ",";

	private boolean[] checkedItems;

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] entries = getEntries();
		CharSequence[] entryValues = getEntryValues();

		// Check the values stored now.
		String[] stored = parseStoredValue(getValue());
		checkedItems = new boolean[entryValues.length];
		for (int i = 0; i < entryValues.length; i++) {
			for (String value : stored) {
				if (entryValues[i].toString().contentEquals(value)) {
					checkedItems[i] = true;
					break;
				}
			}
		}

		// The OK and Cancel buttons of DialogPreference stay; a tap only toggles its box.
		builder.setMultiChoiceItems(entries, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checkedItems[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult && checkedItems != null) {
			CharSequence[] entryValues = getEntryValues();
			ArrayList<String> values = new ArrayList<String>();
			for (int i = 0; i < checkedItems.length; i++) {
				if (checkedItems[i]) {
					values.add(entryValues[i].toString());
				}
			}
			String value = parseEntries(values.toArray(new String[values.size()]));
			if (callChangeListener(value)) {
				setValue(value);
			}
		}
		checkedItems = null;
	}

	/**
	 * Splits a stored value into its values. "" (or null) gives an empty array, never null.
	 */
	public static String[] parseStoredValue(String value) {
		if (value == null || value.length() == 0) {
			return new String[0];
		}
		ArrayList<String> values = new ArrayList<String>();
		for (String s : value.split(SEPARATOR)) {
			if (s.length() > 0) {
				values.add(s);
			}
		}
		return values.toArray(new String[values.size()]);
	}

	/**
	 * Joins values into the stored form; the inverse of parseStoredValue. An empty array (or null)
	 * gives "".
	 */
	public static String parseEntries(String[] values) {
		StringBuilder sb = new StringBuilder();
		if (values != null) {
			for (String s : values) {
				if (s == null || s.length() == 0) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append(SEPARATOR);
				}
				sb.append(s);
			}
		}
		return sb.toString();
	}
}
