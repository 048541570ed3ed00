package com.DradaVio.VcMusicPlayer.SocialLogin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;
import com.github.gorbin.asne.core.SocialNetwork;
import com.github.gorbin.asne.core.SocialNetworkManager;
import com.github.gorbin.asne.core.listener.OnLoginCompleteListener;
import com.github.gorbin.asne.facebook.FacebookSocialNetwork;
import com.github.gorbin.asne.googleplus.GooglePlusSocialNetwork;
import com.github.gorbin.asne.twitter.TwitterSocialNetwork;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.MediaUtils;

/**
 * Builds or restores the SocialNetworkManager. Once a network is connected or its login succeeds,
 * this opens ProfileFragment for it.
 */
public class loginFragment extends Fragment  implements SocialNetworkManager.OnInitializationCompleteListener, OnLoginCompleteListener {

    /**
     * Static so that ProfileFragment can reach the same manager.
     */
    public static SocialNetworkManager socialNetworkManager;
    private Button facebookButton;
    private Button twitterButton;
    private Button googlePlusButton;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.login_fragment, container, false);
        ((SocialLogin) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
        facebookButton = (Button) rootView.findViewById(R.id.facebook);
        facebookButton.setOnClickListener(loginClickListener);
        twitterButton = (Button) rootView.findViewById(R.id.twitter);
        twitterButton.setOnClickListener(loginClickListener);
        googlePlusButton = (Button) rootView.findViewById(R.id.googleplus);
        googlePlusButton.setOnClickListener(loginClickListener);
        CustomTextView textView = (CustomTextView) rootView.findViewById(R.id.shareMsg);
        SharedPreferences prefs = getActivity().getSharedPreferences(MediaUtils.shareTag, Context.MODE_MULTI_PROCESS);
        // Hides the share prompt once a share has been recorded.
        if(prefs.getBoolean(MediaUtils.shareTag, false))
            textView.setVisibility(View.GONE);
        String TWITTER_CONSUMER_KEY = getActivity().getString(R.string.twitter_consumer_key);
        String TWITTER_CONSUMER_SECRET = getActivity().getString(R.string.twitter_consumer_secret);
        ArrayList<String> fbScope = new ArrayList<String>();
        fbScope.addAll(Arrays.asList("public_profile, email, user_friends"));
        //Use manager to manage SocialNetworks
        socialNetworkManager = (SocialNetworkManager) getFragmentManager().findFragmentByTag("SocialIntegrationMain.SOCIAL_NETWORK_TAG");

        //Check if manager exist
        if (socialNetworkManager == null) {
            socialNetworkManager = new SocialNetworkManager();

            //Add Facebook network
            FacebookSocialNetwork fbNetwork = new FacebookSocialNetwork(this, fbScope);
            socialNetworkManager.addSocialNetwork(fbNetwork);

            //Add Twitter network
            TwitterSocialNetwork twNetwork = new TwitterSocialNetwork(this, TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET, "oauth://ASNE");
            socialNetworkManager.addSocialNetwork(twNetwork);

            //Add Google+ network
            GooglePlusSocialNetwork gpNetwork =
                    new GooglePlusSocialNetwork(this);
            socialNetworkManager.addSocialNetwork(gpNetwork);

            //Add socialNetworkManager as fragment
            getFragmentManager().beginTransaction().add(socialNetworkManager, "SocialIntegrationMain.SOCIAL_NETWORK_TAG").commit();
            //Init and restore current networks

            socialNetworkManager.setOnInitializationCompleteListener(this);
        } else {
            // A restored manager still points at the previous fragment instance, so listeners are
            // reattached to this one.
            if (!socialNetworkManager.getInitializedSocialNetworks().isEmpty()) {
                //If manager reloaded from memory then reset listener to update UI
                for (SocialNetwork socialNetwork : socialNetworkManager.getInitializedSocialNetworks()) {
                    socialNetwork.setOnLoginCompleteListener(this);
                    syncNetworkState(socialNetwork);
                }
            }
        }
        return rootView;
    }

    private void syncNetworkState(SocialNetwork socialNetwork) {
        if (socialNetwork.isConnected()) {
            // No network id has a case yet, so a connected network changes nothing in this view.
            switch (socialNetwork.getNetworkId()) {
                default:
                    break;
            }
        }
    }

    @Override
    public void onSocialNetworkManagerInitialized() {
        // Registers this fragment as the login listener on every network and syncs its state.
        for (final SocialNetwork socialNetwork : socialNetworkManager.getInitializedSocialNetworks()) {
            socialNetwork.setOnLoginCompleteListener(this);
            syncNetworkState(socialNetwork);
        }
    }

    @Override
    public void onLoginSuccess(int socialNetworkID) {

        // Pairs with the showProgress call made when login was requested.
        SocialLogin.hideProgress();
        showProfile(socialNetworkID);
    }

    @Override
    public void onError(int socialNetworkId, String requestID, String errorMessage, Object socialNetworkSpecificErrorMessage) {
        SocialLogin.hideProgress();
        Toast.makeText(getActivity(), "ERROR: " + errorMessage, Toast.LENGTH_LONG).show();
    }

    private View.OnClickListener loginClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            //Chose network: 4 Facebook, 1 Twitter, 3 Google+
            int networkId = 0;
            switch (v.getId()) {
                case R.id.facebook:
                    networkId = 4;
                    break;
                case R.id.twitter:
                    networkId = 1;
                    break;
                case R.id.googleplus:
                    networkId = 3;
                    break;
            }
            // 0 means the click came from a view other than the three buttons.
            if (networkId != 0) {
                //Get select network from manager
                SocialNetwork socialNetwork = socialNetworkManager.getSocialNetwork(networkId);
                //Check network init and login
                if (!socialNetwork.isConnected()) {
                    if (networkId != 0) {
                        //Request login for socialNetwork
                        socialNetwork.requestLogin();
                        //Show progress dialog
                        SocialLogin.showProgress("Loading social person");
                    } else
                        Toast.makeText(getActivity(), "Wrong networkId", Toast.LENGTH_LONG).show();

                } else {
                    // Already connected, so it goes straight to sharing without a progress dialog.
                    showProfile(socialNetwork.getNetworkId());
                }
            }
        }
    };

    /**
     * Replaces the login screen and adds a back stack entry, so Back returns to login and
     * SocialLogin shows the home button.
     */
    private void showProfile(int networkId) {
        ProfileFragment pf = ProfileFragment.newInstance(networkId);
        //Show profile fragment
        getActivity().getSupportFragmentManager().beginTransaction()
                .addToBackStack("profile")
                .replace(R.id.container, pf)
                .commit();
    }

}
