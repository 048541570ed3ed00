/*
 * Attaches a bass boost and an equalizer to one audio session and restores their levels from the
 * "Auth" shared preferences; saveSettings writes them back and then releases both effects.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;

public class AudioEffects {

    Context context;
    public BassBoost bassBoost;
    public Equalizer equalizer;
    public int audioSessionId;

    public AudioEffects(int sessionId, Context context) {
        this.audioSessionId = sessionId;
        this.context = context;
        this.bassBoost = new BassBoost(1, sessionId);
        BassBoost.Settings s = bassBoost.getProperties();
        // Builds a new Settings by parsing the current one's string form, sets strength 1000 and
        // applies it; saved preferences below may replace that strength.
        BassBoost.Settings s1 = new BassBoost.Settings(s.toString());
        s1.strength = 1000;
        bassBoost.setProperties(s1);
        this.equalizer = new Equalizer(1, sessionId);
        equalizer.setEnabled(true);
        SharedPreferences pref = context.getSharedPreferences("Auth", Context.MODE_MULTI_PROCESS);
        int numberOfBands = pref.getInt("numberOfBands", -1);
        int bStrength;
        // A value of -1 means nothing has been saved yet, so the defaults set above stay in place.
        if (numberOfBands != -1) {
            bStrength = pref.getInt("bassStrength", 0);
            bassBoost.setStrength((short) bStrength);
            bassBoost.setEnabled(pref.getBoolean("bassEnabled", false));
            for (short i = 0; i < numberOfBands; i++) {
                // Band levels are keyed by the band index as text: "0", "1" and so on.
                int b = pref.getInt("" + i, 0);
                equalizer.setBandLevel(i, (short) b);
            }
        }
    }

    public int getSessionId() {
        return audioSessionId;
    }

    public void saveSettings() {
        SharedPreferences pref = context.getSharedPreferences("Auth", Context.MODE_MULTI_PROCESS);
        short bStrength = bassBoost.getRoundedStrength();
        short numberOfBands = equalizer.getNumberOfBands();
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt("numberOfBands", numberOfBands);
        ed.putInt("bassStrength", bStrength);
        ed.putBoolean("bassEnabled", bassBoost.getEnabled());
        for (short i = 0; i < numberOfBands; i++) {
            ed.putInt("" + i, equalizer.getBandLevel(i));
        }
        // Values are read and committed before the release, because the effects cannot be queried
        // afterwards; the object is unusable after this call.
        ed.commit();
        if (bassBoost != null) {
            bassBoost.release();
        }
        if (equalizer != null) {
            equalizer.release();
        }
    }

}
