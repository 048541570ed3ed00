// Stand-in for ASNE's Google+ network (id 3).
package com.github.gorbin.asne.googleplus;

import android.support.v4.app.Fragment;

import com.github.gorbin.asne.core.SocialNetwork;

public class GooglePlusSocialNetwork extends SocialNetwork {

    public GooglePlusSocialNetwork(Fragment fragment) {
        super(3);
    }
}
