/*
 * Attaches bass boost and equalizer effects to one audio session and restores their last saved
 * levels from shared preferences. saveAndRelease writes those levels back and then releases both
 * effects, so it must be the last call made on the object.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;

public class AudioEffects2 {

	public BassBoost bassBoost;
	public Equalizer equalizer;
	public int audioSessionId;
	Context context;

	public AudioEffects2(int audioSessionId, Context context) {
		this.audioSessionId = audioSessionId;
		this.context = context;
		// The bass boost is created at priority 1. Its strength starts at 1000, the top of the
		// range, and is replaced by any saved value below.
		bassBoost = new BassBoost(1, audioSessionId);
		BassBoost.Settings sets = bassBoost.getProperties();
		BassBoost.Settings settings = new BassBoost.Settings(sets.toString());
		settings.strength = 1000;
		bassBoost.setProperties(settings);

		equalizer = new Equalizer(1, audioSessionId);
		equalizer.setEnabled(true);
		SharedPreferences prefs = context.getSharedPreferences("Auth", Context.MODE_MULTI_PROCESS);
		int numberOfBands = prefs.getInt("numberOfBands", -1);
		// A stored band count of -1 means nothing has been saved yet, so the defaults stay.
		// Otherwise each band level is read under its index as the key: "0", "1" and so on.
		if (numberOfBands != -1) {
			int strength = prefs.getInt("bassStrength", 0);
			bassBoost.setStrength((short) strength);
			boolean enabled = prefs.getBoolean("bassEnabled", false);
			bassBoost.setEnabled(enabled);
			for (short i = 0; i < numberOfBands; i++) {
				equalizer.setBandLevel(i, (short) prefs.getInt("" + i, 0));
			}
		}
	}

	public int getBassBoostId() {
		return bassBoost.getId();
	}

	public void saveAndRelease() {
		SharedPreferences prefs = context.getSharedPreferences("Auth", Context.MODE_MULTI_PROCESS);
		// Every value is read before release, because a released effect can no longer be queried.
		short strength = bassBoost.getRoundedStrength();
		short numberOfBands = equalizer.getNumberOfBands();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("numberOfBands", numberOfBands);
		editor.putInt("bassStrength", strength);
		editor.putBoolean("bassEnabled", bassBoost.getEnabled());
		for (short i = 0; i < numberOfBands; i++) {
			editor.putInt("" + i, equalizer.getBandLevel(i));
		}
		editor.commit();
		if (bassBoost != null) {
			bassBoost.release();
		}
		if (equalizer != null) {
			equalizer.release();
		}
	}
}
