package unnamed;

import android.widget.BaseAdapter;

import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;

import java.util.ArrayList;

/**
 * Base of the library's list adapters: a text filter, plus the tracks shown and their check marks
 * for the multi-select options. An adapter whose rows are no tracks (ArtistListAdapter) keeps the
 * defaults: no tracks, nothing checked.
 */
public abstract class BaseTrackAdapter extends BaseAdapter {

    /**
     * Shows only the rows matching text; an empty text shows all of them again.
     */
    public abstract void filter(String text);

    /**
     * One mark per shown row, true where the row is checked.
     */
    public boolean[] getCheckedStates() {
        return new boolean[0];
    }

    /**
     * The tracks in the order they are shown.
     */
    public ArrayList<SingleDataHolder> getTracks() {
        return new ArrayList<SingleDataHolder>();
    }

    public void toggleChecked(int pos) {
    }

    public void checkAll() {
    }

    public void uncheckAll() {
    }
}
