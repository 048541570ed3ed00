package unnamed;

import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;

import java.util.ArrayList;

/**
 * Player operations used by UI classes such as ArtistGridAdapter.
 */
public interface PlaybackControl {
    public void playTrack(String path);

    public void pause();

    public void resume();

    public void stopPlayback();

    public boolean isPlaying();

    public int getCurrentPosition();

    public int getProgress();

    public int getDuration();

    public void seekTo(int progress);

    public int getSessionId();

    public int getBufferedPercent();

    public void skipPrevious();

    public void playNext();

    public void setRepeat(boolean repeat);

    public boolean isRepeating();

    public void togglePlayback();

    public void setShuffleMode(int m);

    public void setShuffleOrder(boolean[] order);

    public void setPlaylist(ArrayList<SingleDataHolder> list);

    public SingleDataHolder getTrack(int position);

    public int getTrackCount();

    public void insertTrack(String path, int index);

    public String getTrackPath(int position);

    public void removeAt(int index);

    public void removeTrack(String path);

    public void appendTracks(ArrayList<SingleDataHolder> tracks);

    public void setArtistFilter(String artist);

    public void setCurrentIndex(int index);

    public ArrayList<SingleDataHolder> getPlaylist();

    public void setVolume(int volume);

    public void shutdown();

    public ArrayList<String> getArtistNames();

    public boolean hasNext();

    /**
     * ArtistGridAdapter reads this as the theme: 0 selects the plain layout, and 1 turns on card
     * tinting.
     */
    public int getState();

    public void clearQueue();

    public void enqueue(SingleDataHolder song);

    public boolean isFavorite(int songId);

    public void setRange(int start, int end);
}
