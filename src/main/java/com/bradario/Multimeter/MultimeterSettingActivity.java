/*
 * Edits the chart limits, the sampling interval and the record period in
 * SetControl.PREFERENCE_BASE, which is also the file the screen's preference widgets use. Limits
 * are EditTextPreference fields; this class parses and stores their changes. The interval and
 * period rows open picker dialogs instead. Each accepted change writes the value and refreshes the
 * row's summary at once.
 */
package com.bradario.Multimeter;

import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.TimePicker;
import android.widget.Toast;

import com.bradario.Multimeter.control.SetControl;
import com.bradario.Multimeter.tools.CMinSecPickDialog;
import com.bradario.Multimeter.tools.CTimePickDialog;

/**
 * Chart and record settings, kept in preference_persist under the keys and types that
 * MultimeterChartActivity and SetControl read: whole numbers for the limits, milliseconds for the
 * sampling interval and minutes for the record period; fill mode and record on are booleans.
 */
public class MultimeterSettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	private SharedPreferences mSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the XML is loaded so the preference widgets read and write the same file as
		// mSettings.
		getPreferenceManager().setSharedPreferencesName(SetControl.PREFERENCE_BASE);
		addPreferencesFromResource(R.xml.multimeter_setting);
		mSettings = getSharedPreferences(SetControl.PREFERENCE_BASE, MODE_PRIVATE);

		initLimit("hi_limit", 22000);
		initLimit("low_limit", -22000);
		findPreference("sampling_interval").setSummary(SetControl.getSampSummary(SetControl.getInterval(this)));
		findPreference("record_number").setSummary(SetControl.getPeriodSummary(SetControl.loadPeriodAsMinute(this)));
	}

	private void initLimit(String key, int defaultLimit) {
		EditTextPreference limit = (EditTextPreference) findPreference(key);
		// The stored int becomes the text the field edits and shows; when nothing is stored, the
		// given default is used.
		String value = String.valueOf(mSettings.getInt(key, defaultLimit));
		limit.setText(value);
		limit.setSummary(value);
		// With this listener in place, a typed limit is parsed and written as an int by
		// onPreferenceChange.
		limit.setOnPreferenceChangeListener(this);
	}

	/**
	 * A limit is stored as an int; an empty or unreadable field is refused.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		int limit;
		try {
			// The whole text must parse: " 12", "1.5", an empty field or a value beyond the int
			// range throws, so the change is refused and the old value stays.
			limit = Integer.parseInt(newValue.toString());
		} catch (NumberFormatException e) {
			Toast.makeText(this, R.string.hint_no_input, Toast.LENGTH_SHORT).show();
			return false;
		}
		mSettings.edit().putInt(preference.getKey(), limit).commit();
		preference.setSummary(String.valueOf(limit));
		return true;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen screen, final Preference preference) {
		if ("sampling_interval".equals(preference.getKey())) {
			// The stored milliseconds become whole minutes and seconds for the picker: 90500 gives
			// 90 s, shown as 1 min 30 s, and the sub-second part is dropped.
			int seconds = SetControl.getInterval(this) / 1000;
			new CMinSecPickDialog(this, new OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int minutes, int seconds) {
					// Back to milliseconds: 1 min 30 s gives 90000.
					int interval = (minutes * 60 + seconds) * 1000;
					mSettings.edit().putInt("sampling_interval", interval).commit();
					preference.setSummary(SetControl.getSampSummary(interval));
				}
			}, seconds / 60, seconds % 60, 1, getString(R.string.setting_samplinginterval)).show();
			return true;
		} else if ("record_number".equals(preference.getKey())) {
			// The period is kept in minutes and opens the picker split into hours and minutes: 150
			// opens it at 2 h 30 min.
			int period = SetControl.loadPeriodAsMinute(this);
			new CTimePickDialog(this, new OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int hours, int minutes) {
					int period = hours * 60 + minutes;
					// A period of no time would record without pause.
					if (period == 0) {
						Toast.makeText(MultimeterSettingActivity.this, R.string.hint_no_input, Toast.LENGTH_SHORT).show();
						return;
					}
					mSettings.edit().putInt("record_number", period).commit();
					preference.setSummary(SetControl.getPeriodSummary(period));
				}
			}, period / 60, period % 60, 1, getString(R.string.setting_recordnumber)).show();
			return true;
		}
		// Any other row keeps the default handling.
		return super.onPreferenceTreeClick(screen, preference);
	}
}
