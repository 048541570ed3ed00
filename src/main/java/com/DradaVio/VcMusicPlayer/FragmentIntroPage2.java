/*
 * Intro page that only inflates its fixed help layout into the container, with no logic or state
 * of its own.
 */
package com.DradaVio.VcMusicPlayer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentIntroPage2 extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fragment_help_widget, container, false);
    }

}
