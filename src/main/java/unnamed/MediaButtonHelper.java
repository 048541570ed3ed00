package unnamed;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Registers and unregisters the receiver of the media buttons (headset and lock screen keys).
 */
public class MediaButtonHelper {

    public static void register(AudioManager audioManager, ComponentName receiver) {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }

    public static void unregister(AudioManager audioManager, ComponentName receiver) {
        audioManager.unregisterMediaButtonEventReceiver(receiver);
    }
}
