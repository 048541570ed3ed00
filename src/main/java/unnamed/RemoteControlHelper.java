/*
 * Registers a remote control client with AudioManager through methods found by reflection in a
 * static initializer, using the client class that RemoteControlClientWrapper supplies. When a
 * lookup fails, supported stays false and registerClient does nothing.
 */
package unnamed;

import android.media.AudioManager;
import android.util.Log;

import java.lang.reflect.Method;

@SuppressWarnings("unchecked")
public class RemoteControlHelper {

    private static boolean supported;

    static private Method unregisterMethod;
    static private Method registerMethod;

    static {

        supported = false;
        // the methods are looked up by reflection; when they are missing the helper stays unsupported
        try {
            Class<?> remoteClass = RemoteControlClientWrapper.getRemoteControlClientClass(RemoteControlHelper.class.getClassLoader());

            registerMethod = AudioManager.class.getMethod(
                    "registerRemoteControlClient", remoteClass);

            unregisterMethod = AudioManager.class.getMethod(
                    "unregisterRemoteControlClient", remoteClass);

            // Reached only when both lookups succeed, so both methods are set whenever supported
            // is true.
            supported = true;
        } catch (ClassNotFoundException e) {

        } catch (NoSuchMethodException e) {

        } catch (IllegalArgumentException e) {

        } catch (SecurityException e) {

        }

    }

    public static void registerClient(AudioManager audioManager,
                                      RemoteControlClientWrapper remoteController) {
        if (supported) {
            try {
                // Failures of the reflective call are logged and swallowed, not thrown.
                registerMethod.invoke(audioManager, remoteController.getRemoteControlClient());
            } catch (Exception e) {
                Log.e("RemoteControlHelper", e.getMessage(), e);
            }
        }
    }

}
