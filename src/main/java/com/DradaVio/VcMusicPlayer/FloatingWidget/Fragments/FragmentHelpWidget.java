/*
 * Fragment that only inflates fragment_fragment_help_widget into its container without attaching
 * it. It keeps no state and has no logic; unlike the pager pages it extends the framework Fragment
 * class.
 */
package com.DradaVio.VcMusicPlayer.FloatingWidget.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.DradaVio.VcMusicPlayer.R;

public class FragmentHelpWidget extends Fragment {

    public FragmentHelpWidget() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fragment_help_widget, container, false);
    }
}
