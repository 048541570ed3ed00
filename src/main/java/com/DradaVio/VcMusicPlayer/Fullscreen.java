/*
 * Plays the files of a playlist full screen in a VideoView, with a control overlay, a thumbnail
 * list of the playlist's .MP4 entries, and touch gestures for seeking and volume. onCreate reads
 * the start time, index, file list and album ids from the launching intent and loads one video. It
 * then wires the list, buttons and completion listener, and each track change goes through
 * setVideoPath and lands in onPrepared. onPrepared sets the seek bar range, applies any pending
 * start seek, refreshes the time labels and starts a one-second Timer that copies the playback
 * position into the seek bar. progressTimer and progressTask are shared state: paths that pause,
 * suspend or switch the video cancel and null both first. Leaving by Back or at the end of the
 * list returns a time and the current index to the caller through setResult.
 */
package com.DradaVio.VcMusicPlayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.ThumbnailListAdapter;

public class Fullscreen extends Activity {
	
	VideoView videoView;
	/**
	 * Playback position in milliseconds, captured in onPause and restored in onResume.
	 */
	int savedPosition=0;
	ArrayList<File> playlist;
	/**
	 * Index into the full playlist, not into the filtered .MP4 list; this is the value broadcast
	 * and returned as "pos".
	 */
	int currentIndex;
	CustomTextView currentTimeText,durationText;
	ImageButton playButton,nextButton,prevButton;
	RelativeLayout controlLayout;
	SeekBar seekBar;
	CustomTextView descriptionText;
	int screenWidth;
	WindowManager.LayoutParams windowParams;
	/**
	 * Parallel to playlist: entry i is the album id handed to the thumbnail adapter for file i.
	 */
	ArrayList<Integer> albumIds;
	/**
	 * Set in onPrepared from the video size; when true a horizontal drag seeks on every move,
	 * otherwise only once on release.
	 */
	boolean seekable=false;
	/**
	 * Start time from the intent, applied by the first onPrepared and then cleared, so later
	 * tracks start from their beginning.
	 */
	int pendingSeekPosition = 0;
	
	Timer progressTimer=null;
	TimerTask progressTask=null;
	/**
	 * The user's play or pause choice; onResume restarts only when true, and drag gestures act
	 * only while it is true.
	 */
	boolean playing=true;
	/**
	 * Number of .MP4 entries, and below the 1-based place of the current one among them, shown as
	 * "n/m".
	 */
	int trackCount=0;
	int trackNumber=0;
	/**
	 * Milliseconds of seek per pixel of horizontal drag; a 15 px move shifts the target by 1500
	 * ms.
	 */
	int seekSpeed=100;
	
	/**
	 * Used by tap handling to decide between hiding and showing the overlay.
	 */
	public boolean isControlsVisible()
	{
		return controlLayout.getVisibility()==View.VISIBLE;
	}
	/**
	 * Alpha, visibility and enabled state change together here and in showControls, so each fully
	 * reverses the other.
	 */
	public void hideControls()
	{
		controlLayout.setAlpha(0f);
		controlLayout.setVisibility(View.INVISIBLE);
		controlLayout.setEnabled(false);
	}
	private void showControls() {
		controlLayout.setAlpha(1f);
		controlLayout.setVisibility(View.VISIBLE);
		controlLayout.setEnabled(true);		
	}
	/**
	 * Reports the new index to a receiver listening for "AudioService"; the list, prev and next
	 * handlers call it, automatic advance on completion does not.
	 */
	private void sendPositionBroadcast() {
		Intent intent = new Intent();
	    intent.setAction("AudioService"); 
	    intent.putExtra("action", "dontSend");
	    intent.putExtra("position",currentIndex);
	    sendBroadcast(intent);
	}
	@Override
	protected void onPause() {
		// The progress task reads videoView, which suspend releases. onPrepared starts a new one
		// once onResume has reopened the video.
		if(progressTimer!=null && progressTask!=null){
			progressTimer.cancel();
			progressTask.cancel();
			progressTimer=null;
			progressTask=null;
		}
		savedPosition=videoView.getCurrentPosition();
		videoView.suspend();
		super.onPause();
	}
	
	/**
	 * Reopens the video that onPause suspended, at the position saved there, and plays it again
	 * unless the user had paused it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		videoView.seekTo(savedPosition);
		videoView.resume();
		if(playing)
			videoView.start();
	}
	
	/**
	 * Returns false for every key, so none is reported as consumed; only Back has an effect.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if(progressTimer!=null && progressTask!=null){
				progressTimer.cancel();
				progressTask.cancel();
				progressTimer=null;
				progressTask=null;
			}
        	Intent intent = new Intent();
        	intent.setClass( getApplicationContext(), Scrolltabs.class );	    
    	    // The position is read before stopPlayback on the next lines releases the player.
    	    intent.putExtra("times",videoView.getCurrentPosition()); 	    
    	    intent.putExtra("pos",currentIndex);
    	    videoView.stopPlayback();
    	    setResult(RESULT_OK, intent);
        	finish();
        }
        return false;
    }
	
	/**
	 * Builds the view references, loads the first video and registers every listener; playback
	 * state is then driven by the listeners and onPrepared.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullscreen);
		
		currentTimeText=(CustomTextView)findViewById(R.id.textView1);
		durationText=(CustomTextView)findViewById(R.id.textView2);
		playButton=(ImageButton)findViewById(R.id.button1);
		nextButton=(ImageButton)findViewById(R.id.button2);
		prevButton=(ImageButton)findViewById(R.id.button3);
		controlLayout=(RelativeLayout)findViewById(R.id.control);
		seekBar=(SeekBar)findViewById(R.id.seekBar1);
		descriptionText=(CustomTextView)findViewById(R.id.textdes);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Consume touches on the controls while they are shown
		controlLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v,MotionEvent event) {
				// Returning true while the bar is visible consumes the touch; when hidden, false
				// leaves the event unhandled.
				return controlLayout.getVisibility()==View.VISIBLE;
			}
		});
		
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth=display.getWidth();
		windowParams=getWindow().getAttributes();
		
		videoView=(VideoView)findViewById(R.id.fullvideo);	
		seekBar.getProgressDrawable().setColorFilter(Color.rgb(186, 85, 211), PorterDuff.Mode.SRC_IN);	
		
		// Extras used: "time" (ms), "pos", "list", "albumIds", and "tuto", which selects a Uri
		// instead of a playlist file.
		Bundle bundle=getIntent().getExtras();
		int seekPosition=bundle.getInt("time");
		currentIndex=bundle.getInt("pos");
		playlist=(ArrayList<File>) bundle.get("list");
		albumIds=bundle.getIntegerArrayList("albumIds");
		
		// Even when a Uri is played, playlist is still read below to build the list and track
		// counter.
		if(bundle.getBoolean("tuto")==true){ 
			videoView.setVideoURI((Uri)bundle.get("uripath"));
		} else {
			videoView.setVideoPath(playlist.get(currentIndex).getPath());
		}
		videoView.start();
		// The start seek is deferred to onPrepared, where the duration and seek bar range are
		// known.
		pendingSeekPosition = seekPosition;
		
		//Set the adapter
		final ArrayList<String> fullplaylist=new ArrayList<String>();
		final ArrayList<Integer> albums=new ArrayList<Integer>();
		final ArrayList<Integer> position=new ArrayList<Integer>();
		// Builds the filtered list: names, original indices in position, and album ids. Example:
		// [a.mp4, b.mp3, c.mp4, d.mp4] with currentIndex 2 gives position [0,2,3], trackCount 3,
		// and one .MP4 before index 2.
		for(int i=0;i<playlist.size();i++){
			if(playlist.get(i).getName().toUpperCase().endsWith(".MP4")){
				
				trackCount++;
				fullplaylist.add(playlist.get(i).getName());
				position.add(i);
						
				albums.add(albumIds.get(i));
				if(i<=currentIndex-1){
					trackNumber++;
				}
			}
		}
		
		CustomTextView playingText=(CustomTextView)findViewById(R.id.txtplaying);
		// Turns the count of earlier .MP4 entries into a 1-based number; the example above shows
		// "2/3".
		trackNumber++;
		playingText.setText(trackNumber+"/"+trackCount);
		final ListView list=(ListView)findViewById(R.id.fulllist);
		list.setBackgroundResource(android.R.color.black);
		list.getBackground().setAlpha(0-120);
		list.setDividerHeight(3);
		final ThumbnailListAdapter adapter=new ThumbnailListAdapter(getApplicationContext(),fullplaylist,albums);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int arg2,
					long arg3) {
				if(progressTimer!=null && progressTask!=null){
					progressTimer.cancel();
					progressTask.cancel();
					progressTimer=null;
					progressTask=null;
				}
				// Maps the tapped row back to a playlist index through position, since rows hold
				// only .MP4 files.
				currentIndex=position.get(list.getPositionForView(v));
				sendPositionBroadcast();
				videoView.setVideoPath(playlist.get(currentIndex).getPath());
				videoView.start();
				playing=true;
				playButton.setBackgroundResource(R.drawable.play26);
				CustomTextView playingText=(CustomTextView)findViewById(R.id.txtplaying);
				// The number comes from the row itself, not from stepping the old value.
				trackNumber=list.getPositionForView(v)+1;
				playingText.setText(trackNumber+"/"+trackCount);	
			}			
		});
		
		ImageButton  showlist=(ImageButton )findViewById(R.id.showlist);
		showlist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(list.getVisibility()==View.VISIBLE){
					list.setEnabled(false);
					list.setVisibility(View.INVISIBLE);
				}else{
					list.setEnabled(true);
					list.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// The list starts hidden and disabled; the showlist button toggles both.
		list.setVisibility(View.INVISIBLE);
		list.setEnabled(false);
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
								
			}
			@Override
			public void onStartTrackingTouch( SeekBar seekBar) {

			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// Only user drags seek; the timer's setProgress arrives with fromUser false and
				// just refreshes labels. Progress is in seconds, seekTo takes ms.
				if(fromUser){
					videoView.seekTo(progress*1000);
					Fullscreen.this.seekBar.setProgress(progress);
				}
			    
				// Example: position 3725000 ms gives 3725 s, 62 min, 1 h, shown as "1:02:05" when
				// the duration reaches an hour; 125000 ms in a shorter video shows "02:05".
				int  seconds=(videoView.getCurrentPosition()/1000);
				int  minutes=(videoView.getCurrentPosition()/1000)/60;
				int  hours=((videoView.getCurrentPosition()/1000)/60)/60;
				int tseconds=videoView.getDuration()/1000;
				int tminutes=(videoView.getDuration()/1000)/60;
				int thours=((videoView.getDuration()/1000)/60)/60;
				if(thours>0){
					currentTimeText.setText(String.format("%d:%02d:%02d", hours, minutes%60,seconds%60));
					durationText.setText(String.format("%d:%02d:%02d", thours, tminutes%60,tseconds%60));
				}else{
					currentTimeText.setText(String.format("%02d:%02d", minutes,seconds%60));
					durationText.setText(String.format("%02d:%02d", tminutes,tseconds%60));
				}
				
			}
		});	
		
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resuming here does not pass through onPrepared, so this branch makes its own
				// timer, first firing at once rather than after a second.
				if(videoView.isPlaying()){
					playing=false;
					videoView.pause();
					if(progressTimer!=null && progressTask!=null){
						progressTimer.cancel();
						progressTask.cancel();
						progressTimer=null;
						progressTask=null;
					}	
					playButton.setBackgroundResource(R.drawable.play1);
					
				}
				else{
					playing=true;
					videoView.start();
					progressTask=new TimerTask() {					
							@Override
							public void run() {
								if(videoView!=null){
									seekBar.setProgress(videoView.getCurrentPosition()/1000);	
								}							
							}					
					};
					progressTimer= new Timer();
					progressTimer.scheduleAtFixedRate(progressTask, 0, 1000);
					
					playButton.setBackgroundResource(R.drawable.play26);
				}
				
			}
		});
		
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(progressTimer!=null && progressTask!=null){
					progressTimer.cancel();
					progressTask.cancel();
					progressTimer=null;
					progressTask=null;
				}	
				// Scans backward for the nearest earlier .MP4; that is exactly one step back in
				// the filtered order, so trackNumber drops by one.
				boolean found=false;
				for(int i=currentIndex-1;i>=0;i--){
					if(playlist.get(i).getName().toUpperCase().endsWith(".MP4")){
						currentIndex=i;
						sendPositionBroadcast();
						videoView.setVideoPath(playlist.get(i).getPath());
						videoView.start();
						playing=true;
						playButton.setBackgroundResource(R.drawable.play26);
						CustomTextView playingText=(CustomTextView)findViewById(R.id.txtplaying);
						trackNumber--;
						playingText.setText(trackNumber+"/"+trackCount);
						found=true;
						break;
					}
				}
				if(!found){
					Toast.makeText(getApplicationContext(), "start of the track", Toast.LENGTH_SHORT).show();
				}
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The timer is cancelled only once a later .MP4 is found, so at the end of the
				// list the current one keeps running.
				boolean found=false;
				for(int i=currentIndex+1;i<playlist.size();i++){
					if(playlist.get(i).getName().toUpperCase().endsWith(".MP4")){
						if(progressTimer!=null && progressTask!=null){
							progressTimer.cancel();
							progressTask.cancel();
							progressTimer=null;
							progressTask=null;
						}	
						currentIndex=i;
						sendPositionBroadcast();
						videoView.setVideoPath(playlist.get(i).getPath());
						videoView.start();
						playing=true;
						playButton.setBackgroundResource(R.drawable.play26);
						CustomTextView playingText=(CustomTextView)findViewById(R.id.txtplaying);
						trackNumber++;
						playingText.setText(trackNumber+"/"+trackCount);
						found=true;
						break;
					}
				}
				if(!found){
					
					Toast.makeText(getApplicationContext(), "end of the track", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		// Advances to the next .MP4 without broadcasting; when none is left, playback stops and
		// the activity finishes with "times" 1000 and the last index.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if(progressTimer!=null && progressTask!=null){
					progressTimer.cancel();
					progressTask.cancel();
					progressTimer=null;
					progressTask=null;
				}	
				boolean found=false;
				for(int i=currentIndex + 1;i<playlist.size();i++){
					if(playlist.get(i).getName().toUpperCase().endsWith(".MP4")){
						currentIndex=i;
						videoView.setVideoPath(playlist.get(i).getPath());
						videoView.start();
						CustomTextView playingText=(CustomTextView)findViewById(R.id.txtplaying);
						trackNumber++;
						playingText.setText(trackNumber+"/"+trackCount);
						found=true;
						break;
					}
				}
				if(!found){
					if(progressTimer!=null && progressTask!=null){
						progressTimer.cancel();
						progressTask.cancel();
						progressTimer=null;
						progressTask=null;
					}
					videoView.stopPlayback();   	
	        	    Intent intent = new Intent();
		        	intent.setClass( getApplicationContext(), Scrolltabs.class );	    
	        	    intent.putExtra("times",1000); 	    
	        	    intent.putExtra("pos",currentIndex);	    	    
	        	    setResult(RESULT_OK, intent);
		        	finish();
				}
			}
		});
		
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Range in whole seconds; a 95500 ms video gives max 95.
				seekBar.setMax(videoView.getDuration()/1000);	
				// Nonzero only for the first prepared video, because it is zeroed right after.
				if (pendingSeekPosition != 0) {
					videoView.seekTo(pendingSeekPosition);
				}
				pendingSeekPosition = 0;
				controlLayout.setBackgroundResource(android.R.drawable.alert_dark_frame);
				controlLayout.getBackground().setAlpha(0-140);		
				seekBar.setProgress(videoView.getCurrentPosition()/1000);
				
				int  seconds=videoView.getCurrentPosition()/1000;
				int  minutes=(videoView.getCurrentPosition()/1000)/60;
				int  hours=(minutes)/60;
				int tseconds=(videoView.getDuration()/1000);
				int tminutes=(videoView.getDuration()/1000)/60;
				int thours=((videoView.getDuration()/1000)/60)/60;
				if(thours>0){
					currentTimeText.setText(String.format("%d:%02d:%02d", hours, minutes%60,seconds%60));
					durationText.setText(String.format("%d:%02d:%02d", thours, tminutes%60,tseconds%60));
				}else{
					currentTimeText.setText(String.format("%02d:%02d", minutes,seconds%60));
					durationText.setText(String.format("%02d:%02d", tminutes,tseconds%60));
				}			
				
				descriptionText.setText("  "+playlist.get(currentIndex).getName()+"  ");
				
				// Drops any timer left from an earlier path so one task feeds the seek bar per
				// prepared video; the new one first fires after 1000 ms.
				if(progressTask!=null || progressTimer!=null){
					progressTask.cancel();
					progressTimer.cancel();
					progressTask=null;
					progressTimer=null;
				}
				progressTask=new TimerTask() {					
					@Override
					public void run() {
						if(videoView!=null){
							seekBar.setProgress(videoView.getCurrentPosition()/1000);	
						}
					}					
				};
				
				progressTimer= new Timer();
				progressTimer.scheduleAtFixedRate(progressTask, 1000, 1000);
				// Decides seekable from the file's size: 640x360 gives true, 1280x720 false. A
				// metadata or parse exception leaves the previous value.
				try{
					MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();
					mRetriever.setDataSource(playlist.get(currentIndex).getPath());  
				    int width = Integer.parseInt(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
				    int height = Integer.parseInt(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)); 
				    if(width<680 && height <680){
				    	seekable=true;
				    }
				    else{
				    	seekable=false;
				    }
				    mRetriever.release();
				}
				catch(Exception e){
					e.printStackTrace();
				}				
			}
		});
					
		// Fields persist across events of one gesture. gestureMode is 0 before a drag is
		// recognised, 1 for horizontal seek, -1 for vertical volume; once set, the other kind is
		// blocked until ACTION_UP resets it.
		videoView.setOnTouchListener(new View.OnTouchListener() {
			AudioManager audioManager; 
			int downX=0;
			int downY=0;
			int lastX=0;
			int lastY=0;
			int seekPosition=0;	
			CustomTextView tx=(CustomTextView)findViewById(R.id.fulltext);
			int gestureMode=0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
				    downX=(int)event.getX();
				    downY=(int)event.getY();
				    lastX=downX;
				    lastY=downY;
				    	
				}
				else if(event.getAction()==MotionEvent.ACTION_MOVE){
					if(playing==true){
						// Horizontal when this move's x change beats its y change and x has left a
						// 10 px band around the down point.
						if((Math.abs(event.getX()-lastX)>Math.abs(event.getY()-lastY))  && (event.getX()>downX+10 || event.getX()<downX-10) && gestureMode>=0){						
							// The first horizontal move pauses playback and seeds the target from
							// the current position.
							if(gestureMode==0){
								videoView.pause();
								seekPosition=videoView.getCurrentPosition();
							}
							if(event.getX()-lastX>0){
								tx.setVisibility(View.VISIBLE);	
								// The target accumulates per move; a 12 px step right adds 1200
								// ms.
								seekPosition=seekPosition+(int)Math.abs(event.getX()-lastX)*seekSpeed;
								if(seekable){
									videoView.seekTo(videoView.getCurrentPosition()+(int)Math.abs(event.getX()-lastX)*seekSpeed);
								}
								int  seconds=seekPosition/1000;
								int  minutes=(seekPosition/1000)/60;
								int  hours=((seekPosition/1000)/60)/60;
								// Forward drags choose the hour format from the target position;
								// backward drags below choose it from the duration.
								if(((seekPosition/1000)/60)/60>0){
									tx.setText(String.format("%d:%02d:%02d", hours, minutes%60,seconds%60)+" / "+String.format("%d:%02d:%02d", ((videoView.getDuration()/1000)/60)/60,videoView.getDuration()/1000/60%60,videoView.getDuration()/1000%60));
								}
								else{
									tx.setText(String.format("%02d:%02d", minutes,seconds%60)+" / "+String.format("%02d:%02d", videoView.getDuration()/1000/60,videoView.getDuration()/1000%60));
								}
							}
							else if(event.getX()-lastX<0){	
								tx.setVisibility(View.VISIBLE);
								if(seekable){
									videoView.seekTo(videoView.getCurrentPosition()-(int)Math.abs(event.getX()-lastX)*seekSpeed);
								}
								seekPosition=seekPosition-(int)Math.abs(event.getX()-lastX)*seekSpeed;
								int  seconds=seekPosition/1000;
								int  minutes=(seekPosition/1000)/60;
								int  hours=((seekPosition/1000)/60)/60;
								if(((videoView.getDuration()/1000)/60)/60>0){
									tx.setText(String.format("%d:%02d:%02d", hours, minutes%60,seconds%60)+" / "+String.format("%d:%02d:%02d", ((videoView.getDuration()/1000)/60)/60,videoView.getDuration()/1000/60%60,videoView.getDuration()/1000%60));
								}
								else{
									tx.setText(String.format("%02d:%02d", minutes,seconds%60)+" / "+String.format("%02d:%02d", videoView.getDuration()/1000/60,videoView.getDuration()/1000%60));
								}
							}
							gestureMode=1;
						}
						else if((Math.abs(event.getX()-lastX)<Math.abs(event.getY()-lastY)) && (event.getY()>downY+10 || event.getY()<downY-10) && gestureMode<=0){
							tx.setVisibility(View.VISIBLE);
							// Volume steps are vertical pixels over 4, raised when moving up
							// (negative y change); 20 px up adds 4 steps, and flags 0 shows no
							// system volume UI.
							int vox=(int)Math.abs(event.getY()-lastY)/4;
							if(event.getY()-lastY<0){
								if(audioManager==null){
									audioManager=(AudioManager)getSystemService(AUDIO_SERVICE);	
								}
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
									    audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)+vox,
									    0);
							}
							else {
								if(audioManager==null){
									audioManager=(AudioManager)getSystemService(AUDIO_SERVICE);	
								}
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
									    audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)-vox,
									    0);
							}
							tx.setText(""+audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
							gestureMode=-1;
						}	
						// Updated after every handled move so each delta measures only the latest
						// step.
						lastY= (int)event.getY();
						lastX=(int)event.getX();		
					}	
				}
				else if(event.getAction()==MotionEvent.ACTION_UP){
					// After a horizontal drag, a non-seekable video jumps to the accumulated
					// target on release; a seekable one is already there.
					if(gestureMode==1){
						if(seekable==false){
							videoView.seekTo(seekPosition);
							videoView.start();
						}
						else{
							videoView.start();
						}	
					}
					tx.setVisibility(View.INVISIBLE);
					// With no drag recognised this counts as a tap. Because && binds tighter than
					// ||, staying within 5 px on either axis is enough to toggle the overlay and
					// the fullscreen flag.
					if(gestureMode==0){
						if(isControlsVisible() && (!(event.getX()>downX+5) && !(event.getX()<downX-5) || !(event.getY()>downY+5) && !(event.getY()<downY-5))){
							hideControls();
							getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						}
						else if(!(event.getX()>downX+5) && !(event.getX()<downX-5) || !(event.getY()>downY+5) && !(event.getY()<downY-5)){
							showControls();
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						}
						
					}
					// Reset so the next gesture can pick either direction again.
					gestureMode=0;
				}				
				return true;
			}				
		});
	}
	
	/**
	 * Nothing beyond the superclass; timers are stopped in onPause and on the exit paths.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
