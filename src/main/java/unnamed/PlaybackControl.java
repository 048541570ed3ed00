/*
 * Declares the operations the player offers for playback, queue editing, repeat mode, colours,
 * paging and messages; of these, the code shown here calls only getThemeIndex.
 */
package unnamed;

import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;

import java.util.ArrayList;

public interface PlaybackControl {
    public void showArtist(String query);

    public void refreshLibrary();

    public void dismissMessage();

    public void notifyTrackChanged();

    public boolean isRestoringState();

    public int getRepeatMode();

    public int getCurrentIndex();

    public int getCurrentColor();

    public void setRepeatMode(int mode);

    public int getScreenHeight();

    public int getPreviousColor();

    public void sendSeekPositionBroadcast();

    public void refreshQueue();

    public void setAudioMode(boolean enabled);

    public boolean shouldKeepRunning();

    public void togglePlayback();

    public void selectTrack(int position);

    public void removeSelected(boolean[] selected);

    public void addToQueue(ArrayList<SingleDataHolder> list);

    public SingleDataHolder getTrack(int position);

    public int getTrackCount();

    public void startServiceCommand(String mode, int pos);

    public String getPath(int position);

    public void switchPage(int index);

    public void showAlbum(String query);

    public void setQueue(ArrayList<SingleDataHolder> tracks);

    public void showMessage(String message);

    public void removeFromQueue(int index);

    public ArrayList<SingleDataHolder> getQueue();

    public void playAt(int position);

    public void shutdown();

    public ArrayList<String> getPaths();

    public boolean isAudioMode();

    /**
     * ArtistGridAdapter treats 0 as the default theme and 1 as the theme that tints cards; any
     * other value gets the second layout and placeholder but no tinting.
     */
    public int getThemeIndex();

    public void applyAudioMode();

    public void setCurrentTrack(SingleDataHolder song);

    public boolean removeUnlessCurrent(int pos);

    public void moveTrack(int start, int end);
}
