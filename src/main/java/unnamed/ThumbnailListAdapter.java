/*
 * Fills a ListView with rows built from two parallel lists. Each row shows a label, its 1-based
 * number, and a thumbnail that Picasso loads from the small image cache under "v" plus the
 * matching id. The ids list must be at least as long as labels, since getCount uses labels alone.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;
import com.DradaVio.VcMusicPlayer.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class ThumbnailListAdapter extends BaseAdapter {
    Context context;
    ArrayList<String> labels;
    LayoutInflater inflater;
    ArrayList<Integer> ids;

    public ThumbnailListAdapter(Context context, ArrayList<String> labels, ArrayList<Integer> ids) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.labels = labels;
        this.context = context;
        this.ids = ids;
    }

    @Override
    public int getCount() {
        return this.labels.size();

    }

    @Override
    public Object getItem(int position) {
        return this.labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so row ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (convertView == null) {
            // Rows are reused when given, but their views are looked up again on each call because
            // no holder is kept.
            row = inflater.inflate(R.layout.fullscreenlayout, parent, false);
        }

        CustomTextView textTitle = (CustomTextView) row.findViewById(R.id.directionalViewPager);
        CustomTextView textArtist = (CustomTextView) row.findViewById(R.id.videoView);
        textTitle.setText(labels.get(position));
        // Positions are shown 1-based: the first row reads 1.
        textArtist.setText("" + (position + 1));
        ImageView artistImage = (ImageView) row.findViewById(R.id.playerartistname);
        File file = new File(MediaUtils.getSmallImagePath(context, "v" + String.valueOf(ids.get(position))));
        // Scaled to 90x90; a missing file shows the bundled icon.
        Picasso.with(context).load(file)
                .resize(90, 90)
                .placeholder(R.raw.audiomode)
                .error(R.raw.audiomode)
                .into(artistImage);
        return row;
    }
}
