/*
 * Static first intro page, a support-library fragment that inflates fragment_fragment_intro_page1
 * without attaching it, leaving the fragment manager to add the view; it keeps no state or
 * behavior.
 */
package com.DradaVio.VcMusicPlayer.Intro.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.DradaVio.VcMusicPlayer.R;

public class FragmentIntroPage1 extends Fragment {

    public FragmentIntroPage1() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fragment_intro_page1, container, false);
    }
}
