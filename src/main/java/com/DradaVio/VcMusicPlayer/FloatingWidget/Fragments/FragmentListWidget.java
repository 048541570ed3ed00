package com.DradaVio.VcMusicPlayer.FloatingWidget.Fragments;

import com.DradaVio.VcMusicPlayer.FloatingWidget.FloatingWidgetService;

/**
 * Page of FloatingWidgetSelection for the floating widget with the queue list.
 */
public class FragmentListWidget extends FragmentDefaultWidget {

    public FragmentListWidget() {
        super(FloatingWidgetService.STYLE_LIST, "List");
    }
}
