/*
 * Runs the first media scan from the intro and shows its progress. onCreateView registers
 * ProgressReceiver for "ScanActivity" broadcasts and wires the two buttons. If MediaUtils reports
 * no scanner running, the start button launches the Scanning service, clears the first_Time
 * preference and fades the prompt out in favor of the progress bar and skip button.
 * ProgressReceiver sets the bar's maximum and progress from the broadcasts and finishes the host
 * activity once they are equal. onDestroy unregisters the receiver and broadcasts a library
 * refresh request.
 */
package com.DradaVio.VcMusicPlayer.Intro.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Services.Scanning;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;
import com.daimajia.numberprogressbar.NumberProgressBar;

import unnamed.MediaUtils;

public class FragmentIntroPage3 extends Fragment {

    /**
     * Shared between the view setup and ProgressReceiver, which updates it from broadcasts.
     */
    NumberProgressBar progressBar;
    ProgressReceiver progressReceiver;

    @Override
    public void onDestroy() {
        super.onDestroy();

        //Unregister Receiver
        getActivity().unregisterReceiver(progressReceiver);

        //Ask the activity to refresh the library
        Intent i = new Intent();
        // This refresh request is sent whenever the fragment is destroyed, whether or not a scan
        // was started.
        i.setAction("Activity");
        i.putExtra("action","libraryRefresh");
        getActivity().sendBroadcast(i);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_fragment_intro_page3, container, false);

        //Receiver
        progressReceiver = new ProgressReceiver();
        // Each matching broadcast is expected to carry "action" and "value" extras, which
        // ProgressReceiver reads.
        IntentFilter progressFilter = new IntentFilter("ScanActivity");
        getActivity().registerReceiver(progressReceiver, progressFilter);

        final Button startButton = (Button)v.findViewById(R.id.button);
        final Button skipButton = (Button)v.findViewById(R.id.button1);
        final CustomTextView messageText = (CustomTextView)v.findViewById(R.id.textView1);
        progressBar = (NumberProgressBar)v.findViewById(R.id.progressBar);


        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //If Not Running
                if(!MediaUtils.isScannerRunning(getActivity())){
                    //Start Service
                    Intent i = new Intent();
                    i.setClass(getActivity(), Scanning.class);
                    getActivity().startService(i);

                    // first_Time is cleared as soon as the scan starts, so it stays cleared even
                    // if the user skips afterwards; commit writes it synchronously.
                    SharedPreferences.Editor edit = getActivity().getSharedPreferences(MediaUtils.prefName, Context.MODE_MULTI_PROCESS).edit();
                    edit.putBoolean("first_Time", false);
                    edit.commit();

                    //Animation
                    startButton.animate().alpha(0).setDuration(1000);
                    messageText.animate().alpha(0).setDuration(1000);
                    // Clicks are blocked at once so a second tap during the fade cannot start
                    // another scan; the 1000 ms delay below matches the fade, after which the
                    // faded views leave the layout.
                    startButton.setClickable(false);
                    //Post
                    startButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startButton.setVisibility(View.GONE);
                            messageText.setVisibility(View.GONE);
                            skipButton.setClickable(true);
                            skipButton.animate().alpha(1);
                            progressBar.animate().alpha(1);
                        }
                    },1000);
                }else {
                    // With a scan already running, no service is started and the preference is
                    // left unchanged; only the skip button fades in, and the progress bar stays
                    // hidden even though the receiver keeps updating it.
                    skipButton.setClickable(true);
                    skipButton.animate().alpha(1);
                }
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip ends the host activity directly, and this fragment's onDestroy then sends
                // the refresh broadcast.
                getActivity().finish();
            }
        });

        return v;
    }

    //Progress Receiver
    class ProgressReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only "max" and "progress" are handled; any other action is ignored.
            String action = intent.getExtras().getString("action");
            if(action.equals("max")){
                progressBar.setMax(intent.getExtras().getInt("value"));
            }else if(action.equals("progress")) {
                progressBar.setProgress(intent.getExtras().getInt("value"));

                // Example: after "max" with value 120, progress 119 leaves the activity open,
                // while progress 120 finishes it.
                if(progressBar.getMax() == progressBar.getProgress()){
                    getActivity().finish();
                }
            }
        }
    }

}
