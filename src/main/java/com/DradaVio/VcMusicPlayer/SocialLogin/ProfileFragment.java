package com.DradaVio.VcMusicPlayer.SocialLogin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;
import com.github.gorbin.asne.core.SocialNetwork;
import com.github.gorbin.asne.core.SocialNetworkManager;
import com.github.gorbin.asne.core.listener.OnPostingCompleteListener;

import unnamed.MediaUtils;

/**
 * Share screen for the single network chosen on the login screen. The id arrives through the
 * arguments set by newInstance.
 */
public class ProfileFragment extends Fragment {

    private SocialNetwork network;

    private int networkId;
    private Button shareButton;
    private EditText messageInput;
    private String appName = "VC MUSIC PLAYER";
    private String defaultMessage = "<insert message here>\n<insert inspiring quote here>\n<insert random comment here>";
    private String appLink = "https://play.google.com/store/apps/details?id=com.example.player";
    private String pictureUrl = "https://s3-external-1.amazonaws.com/com-amazon-mas-catalog/M17C6HREGLK5P8%2FM1TXC8PUK6GJFW%2Fimages%2F_5975ff5e-3ff5-4ccc-8f6b-a91099d4b5da_1594ab6234876b703249177555fc5103";

    /**
     * Returns a new instance for the given network id
     */
    public static ProfileFragment newInstance(int networkId) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("NETWORK_ID", networkId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        // Without the argument the id is 0, which matches neither special case in the click
        // handler.
        this.networkId = getArguments().containsKey("NETWORK_ID") ? getArguments().getInt("NETWORK_ID") : 0;
        ((SocialLogin) getActivity()).getSupportActionBar().setTitle("Share");
        View rootView = inflater.inflate(R.layout.profile_fragment, container, false);
        shareButton = (Button) rootView.findViewById(R.id.share);
        messageInput = (EditText) rootView.findViewById(R.id.editText);
        CustomTextView linkText = (CustomTextView) rootView.findViewById(R.id.link);
        linkText.setText("Link: " + appLink);
        shareButton.setOnClickListener(shareClickListener);
        messageInput.setText(defaultMessage);
        //Restore network handler
        SocialNetworkManager networkManager = loginFragment.socialNetworkManager;
        // Uses the static manager from loginFragment, so that fragment must have created it before
        // this view is built.
        this.network = networkManager.getSocialNetwork(this.networkId);
        return rootView;
    }

    private View.OnClickListener shareClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // network ids: 1 is Twitter, 3 is Google+
            Bundle postParams = new Bundle();
            postParams.putString("name", appName);
            // Twitter (id 1) gets no "message" entry; its text goes only through
            // requestPostMessage.
            if (networkId != 1) {
                postParams.putString("message", messageInput.getText().toString());
            }
            postParams.putString("link", appLink);
            postParams.putString("picture", pictureUrl);
            // For Google+ (id 3) the share flag is stored as soon as the dialog is requested, not
            // in the success callback.
            if (networkId == 3) {
                network.requestPostDialog(postParams, shareCallback);
                // MODE_MULTI_PROCESS makes a process that already loaded this file read it again.
                SharedPreferences prefs = getActivity().getSharedPreferences(MediaUtils.shareTag, Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(MediaUtils.shareTag, true);
                editor.commit();
            } else
                network.requestPostMessage(postParams, messageInput.getText().toString(), shareCallback);
        }
    };

    /**
     * On success, sharing is recorded under MediaUtils.shareTag, which loginFragment reads to hide
     * the share prompt; then the activity closes.
     */
    private OnPostingCompleteListener shareCallback = new OnPostingCompleteListener() {
        @Override
        public void onPostSuccessfully(int networkId) {
            SharedPreferences prefs = getActivity().getSharedPreferences(MediaUtils.shareTag, Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(MediaUtils.shareTag, true);
            editor.commit();
            MediaUtils.showToastOnMainThread(getActivity(), "Feature unlocked");
            MediaUtils.showToastOnMainThread(getActivity(), "Thank you for sharing this");
            getActivity().finish();
        }

        @Override
        public void onError(int networkId, String requestID, String errorMessage, Object socialNetworkSpecificErrorMessage) {
            Toast.makeText(getActivity(), "Error while sending: " + errorMessage, Toast.LENGTH_LONG).show();
        }
    };
}
