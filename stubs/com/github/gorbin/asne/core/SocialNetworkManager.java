// Stand-in for ASNE's SocialNetworkManager: a headless support Fragment that holds the networks by
// id. It is initialized when created, and then tells its OnInitializationCompleteListener (at once
// if the listener is set later). It is retained, so its networks outlive a recreated activity.
package com.github.gorbin.asne.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SocialNetworkManager extends Fragment {

    public interface OnInitializationCompleteListener {
        void onSocialNetworkManagerInitialized();
    }

    private final Map<Integer, SocialNetwork> socialNetworks = new LinkedHashMap<Integer, SocialNetwork>();
    private OnInitializationCompleteListener initializationListener;
    private boolean initialized;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        initialized = true;
        if (initializationListener != null)
            initializationListener.onSocialNetworkManagerInitialized();
    }

    public void addSocialNetwork(SocialNetwork socialNetwork) {
        socialNetworks.put(socialNetwork.getNetworkId(), socialNetwork);
    }

    public SocialNetwork getSocialNetwork(int socialNetworkID) {
        return socialNetworks.get(socialNetworkID);
    }

    /**
     * The added networks once the manager is initialized; empty before.
     */
    public List<SocialNetwork> getInitializedSocialNetworks() {
        if (!initialized)
            return Collections.emptyList();
        return new ArrayList<SocialNetwork>(socialNetworks.values());
    }

    public void setOnInitializationCompleteListener(OnInitializationCompleteListener listener) {
        initializationListener = listener;
        if (initialized)
            listener.onSocialNetworkManagerInitialized();
    }
}
