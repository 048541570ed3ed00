// Stand-in for ASNE's FacebookSocialNetwork (id 4); the permissions are not used offline.
package com.github.gorbin.asne.facebook;

import android.support.v4.app.Fragment;

import java.util.List;

import unnamed.SocialNetworkBase;

public class FacebookSocialNetwork extends SocialNetworkBase {

    public FacebookSocialNetwork(Fragment fragment, List<String> permissions) {
        super(4);
    }
}
