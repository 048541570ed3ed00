package com.DradaVio.VcMusicPlayer.FloatingWidget.Fragments;

import com.DradaVio.VcMusicPlayer.FloatingWidget.FloatingWidgetService;

/**
 * Page of FloatingWidgetSelection for the floating widget with the queue list and a seek bar.
 */
public class FragmentListSeekbarWidget extends FragmentDefaultWidget {

    public FragmentListSeekbarWidget() {
        super(FloatingWidgetService.STYLE_LIST_SEEKBAR, "List with Seek Bar");
    }
}
