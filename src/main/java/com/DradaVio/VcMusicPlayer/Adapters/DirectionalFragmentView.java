/*
 * Fragment whose onCreateView returns null, so it adds no view of its own to a container.
 */
package com.DradaVio.VcMusicPlayer.Adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DirectionalFragmentView extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        return null;
    }
}
