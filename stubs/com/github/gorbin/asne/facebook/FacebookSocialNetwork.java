// Stand-in for ASNE's FacebookSocialNetwork (id 4); the permissions are not used offline.
package com.github.gorbin.asne.facebook;

import android.support.v4.app.Fragment;

import com.github.gorbin.asne.core.SocialNetwork;

import java.util.List;

public class FacebookSocialNetwork extends SocialNetwork {

    public FacebookSocialNetwork(Fragment fragment, List<String> permissions) {
        super(4);
    }
}
