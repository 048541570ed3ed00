/*
 * Intro page that starts the library scan and shows its progress. A receiver for "ScanActivity"
 * broadcasts sets the bar's maximum and position from their "value" extra. The scan button starts
 * the Scanning service only when it is not already running, records that the first run is over,
 * and swaps the button and text for the title, progress bar and done button. Destroying the page
 * unregisters the receiver and broadcasts a library refresh request.
 */
package com.DradaVio.VcMusicPlayer;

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

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;

import unnamed.MediaUtils;

public class FragmentIntroPage3 extends Fragment {
    ProgressReceiver progressReceiver; NumberProgressBar progressBar;

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(progressReceiver);
        Intent intent=new Intent();
        intent.setAction("Activity");
        intent.putExtra("action","libraryRefresh");
        getActivity().sendBroadcast(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fragment_intro_page1, container, false);
        // Registered once per fragment: the pager may create the view again, and onDestroy
        // unregisters only the receiver held here.
        if(progressReceiver==null) {
            progressReceiver= new ProgressReceiver();
            IntentFilter filter = new IntentFilter("ScanActivity");
            getActivity().registerReceiver(progressReceiver,filter);
        }
        final Button scanMusic=(Button)view.findViewById(R.id.button);
        final Button done=(Button)view.findViewById(R.id.button1);
        final CustomTextView title= (CustomTextView) view.findViewById(R.id.track_name);
        final CustomTextView info= (CustomTextView) view.findViewById(R.id.textView1);
        progressBar= (NumberProgressBar) view.findViewById(R.id.track_info_collection);
        scanMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the scanner is already running, no service starts and the preference is not
                // written. The title and done button appear without the fade-out, and the progress
                // bar stays hidden.
                if(!MediaUtils.isScannerRunning(getActivity())) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), Scanning.class);
                    getActivity().startService(intent);
                    SharedPreferences preferences = getActivity().getSharedPreferences(MediaUtils.prefName, Context.MODE_MULTI_PROCESS);
                    SharedPreferences.Editor edit = preferences.edit();
                    // Written with commit, which saves synchronously before the animations start.
                    edit.putBoolean("first_Time", false);
                    edit.commit();
                    scanMusic.animate().alpha(0).setDuration(1000);
                    info.animate().alpha(0).setDuration(1000);
                    // Made unclickable at once so a second tap during the 1000 ms fade cannot
                    // start another scan.
                    scanMusic.setClickable(false);
                    scanMusic.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scanMusic.setVisibility(View.GONE);
                            info.setVisibility(View.GONE);
                            title.animate().alpha(1);
                            // Done becomes clickable only after the fade has finished and the scan
                            // button is gone.
                            done.setClickable(true);
                            done.animate().alpha(1);
                            progressBar.animate().alpha(1);
                        }
                    }, 1000);
                }else{
                    title.animate().alpha(1);
                    done.setClickable(true);
                    done.animate().alpha(1);
                }
            }
        });
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        return view;
    }

    /**
     * Expects an "action" extra of "max" or "progress" and an int "value". Any other action leaves
     * the bar unchanged.
     */
    class ProgressReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getExtras().getString("action");
            if(action.equals("max"))
                progressBar.setMax(intent.getExtras().getInt("value"));
            else if(action.equals("progress"))
                progressBar.setProgress(intent.getExtras().getInt("value"));
        }
    }
}
