/*
 * Builds one page of the widget picker: a title, a preview of the floating widget and a start
 * button. The preview goes through FloatingWidgetService.setUpView, so it shows the same parts as
 * the real widget in that style. The button starts the service with the page's style. If the
 * widget is already showing, that start switches it to this style. Subclasses only pass a
 * different style and title.
 */
package com.DradaVio.VcMusicPlayer.FloatingWidget.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.DradaVio.VcMusicPlayer.FloatingWidget.FloatingWidgetService;
import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;

import unnamed.AlbumListAdapter;
import unnamed.MediaUtils;

/**
 * Page of FloatingWidgetSelection for the default floating widget (track and controls): shows a
 * preview of it, and its button starts FloatingWidgetService in this style. The list styles are
 * subclasses.
 */
public class FragmentDefaultWidget extends Fragment {
    /**
     * One of the FloatingWidgetService STYLE_ constants; it picks both the preview parts and the
     * extra sent on start.
     */
    private int style;
    private String title;

    /**
     * The system recreates fragments through this no-argument constructor.
     */
    public FragmentDefaultWidget() {
        this(FloatingWidgetService.STYLE_DEFAULT, "Default");
    }

    /**
     * Package-private, so only subclasses in this package pick other styles.
     */
    FragmentDefaultWidget(int style, String title) {
        this.style = style;
        this.title = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.floating_page, container, false);
        ((CustomTextView) v.findViewById(R.id.floating_page_title)).setText(title);
        ViewGroup previewFrame = (ViewGroup) v.findViewById(R.id.floating_preview);
        // The frame is given as parent so the preview gets its layout params, but it is attached
        // only by addView below.
        View preview = inflater.inflate(R.layout.floating_widget, previewFrame, false);
        FloatingWidgetService.setUpView(preview, style);
        ((CustomTextView) preview.findViewById(R.id.floating_track)).setText("Track");
        ((CustomTextView) preview.findViewById(R.id.floating_artist)).setText("Artist");
        // the list styles show the saved queue
        ((RecyclerView) preview.findViewById(R.id.floating_queue)).setAdapter(new AlbumListAdapter(getActivity(), MediaUtils.loadQueue(getActivity())));
        previewFrame.addView(preview);
        v.findViewById(R.id.floating_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), FloatingWidgetService.class);
                // Read by onStartCommand; a missing extra would fall back to STYLE_DEFAULT.
                intent.putExtra(FloatingWidgetService.EXTRA_STYLE, style);
                getActivity().startService(intent);
            }
        });
        return v;
    }
}
