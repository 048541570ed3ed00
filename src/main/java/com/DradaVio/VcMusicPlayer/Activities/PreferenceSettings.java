/*
 * Builds the settings screen from the settings XML and hooks each preference so its new value is
 * also copied into the MediaUtils.prefName shared preferences, opened in multi-process mode. The
 * deep search and image download toggles also broadcast the change, first to the AudioService
 * action and then to the ImageDownloadService action. Two entries open dialogs instead. One starts
 * DownloadAllAlbumArtService, optionally turning on deep search first. The other stores a theme
 * index and restarts the app's main task.
 */
package com.DradaVio.VcMusicPlayer.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Scrolltabs;
import com.DradaVio.VcMusicPlayer.Services.DownloadAllAlbumArtService;
import com.afollestad.materialdialogs.MaterialDialog;

import unnamed.MediaUtils;

public class PreferenceSettings extends PreferenceFragment {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		// Each key looked up here must exist in the settings XML; otherwise findPreference returns
		// null and setting the listener on it fails.
		Preference checkBoxPreference = findPreference("deep_search");
		checkBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SharedPreferences preferences = getActivity().getSharedPreferences(MediaUtils.prefName,Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
				// The cast expects a checkbox-style preference that delivers a Boolean; any other
				// type throws ClassCastException.
				boolean deep = (Boolean) newValue;
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("deep_search",deep);
                editor.commit();
				Intent intent = new Intent();
				intent.setAction("AudioService");
				intent.putExtra("action", "deepSearch");
				intent.putExtra("deepSearch",deep);
				getActivity().sendBroadcast(intent);
				// The same intent, extras included, is reused for the second broadcast with only
				// its action changed, so both receivers get action deepSearch and the new value.
				intent.setAction("ImageDownloadService");
				getActivity().sendBroadcast(intent);
				// Returning true lets the Preference also save the new value in its own storage
				// and update its checkbox.
				return true;
			}
		});

        Preference img_download = findPreference("image_download");
        img_download.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        SharedPreferences preferences = getActivity().getSharedPreferences(MediaUtils.prefName, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                        boolean image_download = (Boolean) newValue;
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("image_download", image_download);
                        editor.commit();
                        Intent intent = new Intent();
                        intent.setAction("AudioService");
                        intent.putExtra("action", "imageDownload");
                        intent.putExtra("imageDownload", image_download);
                        getActivity().sendBroadcast(intent);
                        // As with deep search, the second broadcast carries the same imageDownload
                        // action and value under the other action name.
                        intent.setAction("ImageDownloadService");
                        getActivity().sendBroadcast(intent);
                        return true;
                    }
                }
        );

		Preference img_all_download = findPreference("image_all_download");
		img_all_download.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new MaterialDialog.Builder(getActivity()).title("Info").
                        content("Do you want to enable deep search for this.\n" +
                                "It might download incorrect art of some tracks but will give more results.").
                        positiveText("Yes").neutralText("Cancel").negativeText("No").callback(new MaterialDialog.ButtonCallback() {
                    // "No" starts the download without touching deep search; "Yes" first stores
                    // deep_search as true and then starts it; "Cancel" has no handler, so it only
                    // dismisses.
                    public void onNegative(MaterialDialog dialog) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), DownloadAllAlbumArtService.class);
                        getActivity().startService(intent);
                    }

                    public void onPositive(MaterialDialog dialog) {
                        SharedPreferences preferences = getActivity().getSharedPreferences(MediaUtils.prefName, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("deep_search", true);
                        editor.commit();
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), DownloadAllAlbumArtService.class);
                        getActivity().startService(intent);
                    }
                }).show();
                // Returning false leaves the click unconsumed; the dialog is the only action
                // taken.
                return false;
            }
        });

        Preference theme=findPreference("theme");
        theme.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        String[] item = new String[]{"Transparent","Default"};
                        final SharedPreferences prefs=getActivity().getSharedPreferences(MediaUtils.prefName,Context.MODE_PRIVATE | Context
                                .MODE_MULTI_PROCESS);
                        new MaterialDialog.Builder(getActivity())
                                .title("Theme")
								.items(item)
								.itemsCallbackSingleChoice(prefs.getInt("theme", 1), new MaterialDialog.ListCallbackSingleChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, View itemView, int selectedIndex, CharSequence text) {
                                        SharedPreferences.Editor editor=prefs.edit();
                                        editor.putInt("theme", selectedIndex);
                                        editor.commit();
                                        // CLEAR_TASK together with NEW_TASK discards the current
                                        // task, this screen included, and starts Scrolltabs afresh
                                        // so it is built with the new theme.
                                        Intent intent =  new Intent(getActivity().getApplicationContext(), Scrolltabs.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                        return true;
                                    }
							}).negativeText("Cancel").show();
                        return false;
                    }
        		});

        Preference artist_download = findPreference("artist_download");
        artist_download.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        SharedPreferences preferences = getActivity().getSharedPreferences(MediaUtils.prefName, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                        SharedPreferences.Editor editor = preferences.edit();
                        boolean download = (Boolean) newValue;
                        // Only the shared preferences are updated here; no broadcast is sent for
                        // this setting.
                        editor.putBoolean("artist_download",download);
                        editor.commit();
                        return true;
                    }
                }
        );
        Preference vibrate = findPreference("vibrate");
        vibrate.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        SharedPreferences preferences = getActivity().getSharedPreferences(MediaUtils.prefName, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                        // Both branches store the same value as newValue; the unboxing cast fails
                        // if the preference delivers anything but a Boolean.
                        if((boolean)newValue==true){
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("vibrate", true);
                            editor.commit();
                        }else {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("vibrate", false);
                            editor.commit();
                        }
                        return true;
                    }
                }
        );
	}
}
