/*
 * Builds the settings screen from R.xml.settings and attaches listeners that copy each change into
 * the preferences file named by MediaUtils.prefName, opened in multi-process mode. The deep-search
 * and image-download toggles also broadcast the new value, first with action "AudioService" and
 * then, on the same intent, with action "ImageDownloadService". The album-art item asks in a
 * dialog whether to turn on deep search before starting DownloadAllAlbumArtService. The theme item
 * saves the chosen index and restarts Scrolltabs in a fresh task.
 */
package com.DradaVio.VcMusicPlayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import unnamed.MediaUtils;

public class PreferenceSettings extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.settings);

		// Attached only to deep_search. newValue is cast to Boolean, so the preference it serves
		// must hold a two-state value.
		Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Intent intent = new Intent();
				intent.setAction("AudioService");
				
				SharedPreferences preferences = getActivity()
						.getSharedPreferences(MediaUtils.prefName,
								Context.MODE_MULTI_PROCESS);

				boolean value = (Boolean) newValue;
				
				//editing the value
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("deep_search", value);
				// commit writes synchronously, so the new value is in the file before either
				// broadcast below goes out.
				editor.commit();
				
				intent.putExtra("action", "deepSearch");
				intent.putExtra("deepSearch", value);
				getActivity().sendBroadcast(intent);

				// The same intent object is reused and only its action changes, so the second
				// receiver gets the same "action" and "deepSearch" extras.
				intent.setAction("ImageDownloadService");
				getActivity().sendBroadcast(intent);
				
				// Returning true accepts the change, so the preference also keeps its new state.
				return true;
			}
		};

		findPreference("deep_search")
				.setOnPreferenceChangeListener(onPreferenceChangeListener);
		
		// Same pattern as deep_search, with the key image_download and the extras "imageDownload".
		findPreference("image_download").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Intent intent = new Intent();
				intent.setAction("AudioService");
				
				SharedPreferences preferences = getActivity()
						.getSharedPreferences(MediaUtils.prefName,
								Context.MODE_MULTI_PROCESS);

				boolean value = (Boolean) newValue;
				
				//editing the value
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("image_download", value);
				editor.commit();

				intent.putExtra("action", "imageDownload");
				intent.putExtra("imageDownload", value);
				getActivity().sendBroadcast(intent);

				intent.setAction("ImageDownloadService");
				getActivity().sendBroadcast(intent);
				
				return true;
			}
		});
		
		// Only shows the dialog; the work happens in its button callbacks.
		findPreference("image_all_download").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// Both dialog callbacks start DownloadAllAlbumArtService. onPositive first sets deep_search
				// to true.
				new MaterialDialog.Builder(getActivity()).title("Info").content("Do you want to enable deep search for this.\nIt might download incorrect art of some tracks but will give more results.")
				.positiveText("Yes").neutralText("Cancel").negativeText("No").callback(new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {
					// "No" starts the download without changing deep_search.
					@Override
					public void onNegative(
							MaterialDialog materialdialog) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), DownloadAllAlbumArtService.class);
						getActivity().startService(intent);
					}
					
					@Override
					public void onPositive(
							MaterialDialog materialdialog) {
						
						Context context = getActivity();
					
						SharedPreferences preferences = context.getSharedPreferences(MediaUtils.prefName, Context.MODE_MULTI_PROCESS);
						SharedPreferences.Editor editor = preferences.edit();
						// Only the preferences file is written here; unlike the deep_search
						// toggle, no broadcast is sent.
						editor.putBoolean("deep_search", true);
						editor.commit();
						
						Intent intent = new Intent();
						intent.setClass(getActivity(), DownloadAllAlbumArtService.class);
						getActivity().startService(intent);
					}
				}).show();
				
		 		
				// Returning false does not mark the click as handled by this listener.
				return false;
			}
		});
		
		findPreference("theme").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference arg0) {
				String[] themes = {"Transparent", "Default"};
				final SharedPreferences preferences = getActivity().getSharedPreferences(MediaUtils.prefName, Context.MODE_MULTI_PROCESS);
				// With no saved theme the default is 1, which preselects "Default" in the list.
				final int selectedTheme = preferences.getInt("theme", 1);
				
				new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
						.title("Theme")
						.items(themes)
						.itemsCallbackSingleChoice(selectedTheme, new com.afollestad.materialdialogs.MaterialDialog.ListCallbackSingleChoice() {
							@Override
							public boolean onSelection(
									com.afollestad.materialdialogs.MaterialDialog materialdialog,
									View view, int i,
									CharSequence charsequence) {
								SharedPreferences.Editor editor = preferences.edit();
								// The stored value is the list index: 0 for "Transparent", 1 for
								// "Default".
								editor.putInt("theme", i);
								editor.commit();
								
								Intent intent = new Intent(getActivity().getApplicationContext(), Scrolltabs.class);
								// CLEAR_TASK takes effect only together with NEW_TASK, so the
								// current task is cleared and Scrolltabs starts again under the
								// new theme.
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								// Returning true accepts the selection.
								return true;
							}
						})
						.negativeText("Cancel")
						.show();
				return false;
			}
		});
		
		// artist_download and vibrate only write the preferences file and send no broadcast.
		findPreference("artist_download").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SharedPreferences preferences = getActivity()
						.getSharedPreferences(MediaUtils.prefName,
								Context.MODE_MULTI_PROCESS);

				boolean value = (Boolean) newValue;
				
				//editing the value
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("artist_download", value);
				editor.commit();

				return true;
			}
		});
		
		findPreference("vibrate").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SharedPreferences preferences = getActivity()
						.getSharedPreferences(MediaUtils.prefName,
								Context.MODE_MULTI_PROCESS);

				boolean value = (Boolean) newValue;
				
				//editing the value
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("vibrate", value);
				editor.commit();

				return true;
			}
		});
	}
	
	
	
}
