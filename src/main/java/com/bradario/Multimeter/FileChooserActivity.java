/*
 * Lists the .csv files at the top level of external storage, sorted, and returns the full path of
 * the one tapped. When storage isn't mounted or holds no such file, a disabled note is shown
 * instead.
 */
package com.bradario.Multimeter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import java.io.File;
import java.util.Arrays;

/**
 * Lists the .csv files in external storage. A tap returns RESULT_OK with the file's path in
 * Intent.EXTRA_TEXT.
 */
public class FileChooserActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.file_chooser);
		PreferenceCategory fileList = (PreferenceCategory) findPreference("file_list");

		// Without mounted storage there is nothing to list, so the note is all the screen shows.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			addNote(fileList, R.string.file_chooser_noAvailableExternal);
			return;
		}
		File[] files = Environment.getExternalStorageDirectory().listFiles();
		// listFiles gives null when the directory can't be read; that is handled like an empty
		// directory and ends in the no-files note.
		if (files != null) {
			// Files in one directory are ordered by path, and so by name.
			Arrays.sort(files);
			for (File file : files) {
				// The suffix check is case-sensitive: "LOG.CSV" is not listed.
				if (file.getName().endsWith(".csv")) {
					Preference item = new Preference(this);
					item.setKey(file.getPath());
					item.setTitle(file.getName());
					fileList.addPreference(item);
				}
			}
		}
		if (fileList.getPreferenceCount() == 0) {
			addNote(fileList, R.string.file_chooser_noFiles);
		}
	}

	private void addNote(PreferenceCategory fileList, int textId) {
		Preference note = new Preference(this);
		note.setTitle(textId);
		note.setEnabled(false);
		fileList.addPreference(note);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
		// Notes have no key and are disabled, so only file rows end the screen.
		if (preference.getKey() == null) {
			return false;
		}
		setResult(RESULT_OK, new Intent().putExtra(Intent.EXTRA_TEXT, preference.getKey()));
		finish();
		return true;
	}
}
