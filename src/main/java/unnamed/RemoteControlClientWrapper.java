package unnamed;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/**
 * Holds the lock screen's RemoteControlClient. RemoteControlHelper registers it with AudioManager
 * through getRemoteControlClient().
 */
public class RemoteControlClientWrapper {

    private RemoteControlClient remoteControlClient;

    public RemoteControlClientWrapper(PendingIntent mediaButtonIntent) {
        remoteControlClient = new RemoteControlClient(mediaButtonIntent);
    }

    /**
     * The framework class RemoteControlHelper looks up AudioManager's register methods with.
     */
    public static Class<?> getRemoteControlClientClass(ClassLoader classLoader) throws ClassNotFoundException {
        return classLoader.loadClass("android.media.RemoteControlClient");
    }

    public Object getRemoteControlClient() {
        return remoteControlClient;
    }

    public void setPlaybackState(int state) {
        remoteControlClient.setPlaybackState(state);
    }

    public void setTransportFlags(int flags) {
        remoteControlClient.setTransportControlFlags(flags);
    }

    /**
     * The editor for the track's metadata; apply() on it sends the values.
     */
    public RemoteControlClient.MetadataEditor startEditing(boolean startEmpty) {
        return remoteControlClient.editMetadata(startEmpty);
    }
}
