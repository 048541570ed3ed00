/*
 * Shows a share screen for a single social network, chosen by the NETWORK_ID argument that
 * newInstance sets. onCreateView reads that id, inflates the layout, fills in the default message
 * and looks up the network object through loginFragment.socialNetworkManager. Tapping share builds
 * a bundle and posts it through a dialog for network 3, or as a message for any other network. On
 * success, the callback writes true under MediaUtils.shareTag, shows two toasts and finishes the
 * host activity.
 */
package com.DradaVio.VcMusicPlayer;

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

import com.DradaVio.VcMusicPlayer.SocialLogin.loginFragment;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;
import com.github.gorbin.asne.core.SocialNetwork;
import com.github.gorbin.asne.core.listener.OnPostingCompleteListener;

import unnamed.MediaUtils;

public class ProfileFragment extends Fragment {

    private String appName = "VC MUSIC PLAYER";
    private String shareMessage = "<insert message here>\n<insert inspiring quote here>" +
            "\n<insert random comment here>";
    private String shareLink = "https://play.google.com/store/apps/details?id=com.DradaVio.VcMusicPlayer";
    private String sharePicture = "https://s3-external-1.amazonaws.com/com-amazon-mas-catalog/" +
            "M17C6HREGLK5P8%2FM1TXC8PUK6GJFW%2Fimages%2F_5975" +
            "ff5e-3ff5-4ccc-8f6b-a91099d4b5da_1594ab6234876b703249177555fc5103";
    private SocialNetwork loginHelper;
    /**
     * Stays 0 when no NETWORK_ID argument was given.
     */
    private int networkId;

    private Button shareButton;
    private EditText messageInput;

    /**
     * The id goes into the arguments bundle so it is restored when the system recreates the
     * fragment.
     */
    public static ProfileFragment newInstance(int networkId) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putInt("NETWORK_ID", networkId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.setHasOptionsMenu(true);

        // Get which network this is for.
        networkId = 0;
        // getArguments() must not be null, so the fragment has to be created through newInstance.
        if (getArguments().containsKey("NETWORK_ID")) {
            networkId = getArguments().getInt("NETWORK_ID");
        }

        // Set the appropriate title for this page.
        ((SocialLogin_2)getActivity()).getSupportActionBar().setTitle("Share");

        // Find the UI elements.
        View view = inflater.inflate(R.layout.playlist_options_theme1, container, false);
        // Field assignments must come before the listener and text are set below.
        shareButton = (Button) view.findViewById(R.id.status_bar_latest_event_content);
        messageInput = (EditText) view.findViewById(R.id.editText);

        ((CustomTextView)view.findViewById(R.id.cancel_action)).setText("Link: " + shareLink);
        // Set up listeners
        shareButton.setOnClickListener(shareClickListener);

        // The user can edit this default text before sharing.
        messageInput.setText(shareMessage);

        // Get the helper for the chosen network.
        loginHelper = loginFragment.socialNetworkManager.getSocialNetwork(networkId);

        return view;
    }

    private View.OnClickListener shareClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putString("name", appName);
            // Network 1 gets no "message" in the bundle. requestPostMessage below still receives
            // the text as its own argument.
            if(networkId != 1)
                bundle.putString("message", messageInput.getText().toString());
            bundle.putString("link", shareLink);
            bundle.putString("picture", sharePicture);

            // For network 3, the flag is written right after the share call, without waiting for
            // onPostSuccessfully.
            if(networkId == 3) {
                loginHelper.requestPostDialog(bundle, shareCallback);
                // MediaUtils.shareTag is used as both the preferences file name and the key.
                SharedPreferences preferences = getActivity().getSharedPreferences(MediaUtils.shareTag, Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(MediaUtils.shareTag, true);
                editor.commit();
            }
            else
                loginHelper.requestPostMessage(bundle, messageInput.getText().toString(), shareCallback);
        }
    };

    private OnPostingCompleteListener shareCallback = new OnPostingCompleteListener() {
        @Override
        public void onPostSuccessfully(int network) {
            // Same flag write as the network 3 path in the click handler.
            SharedPreferences preferences = getActivity().getSharedPreferences(MediaUtils.shareTag, Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(MediaUtils.shareTag, true);
            editor.commit();

            // Both toasts go through MediaUtils, which posts them to the main thread.
            MediaUtils.showToastOnMainThread(getActivity(), "Feature unlocked");
            MediaUtils.showToastOnMainThread(getActivity(), "Thank you for sharing this");

            // Finishing the activity closes this share screen.
            getActivity().finish();
        }

        @Override
        public void onError(int network, String action,
                           String message, Object exception) {
            // The activity is not finished on error, so the user stays on this screen.
            Toast.makeText(getActivity(), "Error while sending: " + message,
                    Toast.LENGTH_LONG).show();
        }
    };
}
