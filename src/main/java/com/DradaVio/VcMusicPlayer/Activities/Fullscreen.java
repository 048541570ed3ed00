/*
 * Plays a list of video files full screen, starting at the index and millisecond time passed in
 * the launching intent. When the user presses back or the last MP4 finishes, it returns the
 * current index and time as the activity result. Only entries whose names end in .MP4 (any case)
 * count as tracks; the previous and next buttons, completion and the thumbnail list each change
 * the shared position index and load that file into the VideoView. A java.util.Timer task copies
 * the playback second into the seek bar once per second; each path that pauses or switches video
 * cancels it, and onPrepared starts a fresh one. Touch gestures on the video seek horizontally,
 * change music volume vertically, and a tap toggles the control overlay together with the
 * fullscreen window flag.
 */
package com.DradaVio.VcMusicPlayer.Activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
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

import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Scrolltabs;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.ThumbnailListAdapter;

public class Fullscreen extends Activity{


	VideoView videoView;
	CustomTextView elapsedText;
	CustomTextView durationText;
	ImageButton playButton;
	ImageButton prevButton;
	ImageButton nextButton;
	RelativeLayout controlLayout;
	SeekBar seekBar;
	CustomTextView titleText;
	WindowManager.LayoutParams windowParams;
	/**
	 * Milliseconds captured in onPause and sought back to in onResume.
	 */
	int savedPosition=0;
	/**
	 * Set in onPrepared from the file's metadata: true only when width and height are both under
	 * 680. When true, drag gestures seek live; otherwise the seek is applied once when the finger
	 * lifts.
	 */
	boolean seekable=false;
	ArrayList<File> files;
	/**
	 * Index into files, counting all entries, not just the MP4 ones.
	 */
	int position;
	/**
	 * Start time in milliseconds from the intent. onPrepared applies it once and resets it to 0,
	 * so later files start from the beginning.
	 */
	int seekOnPrepare=0;
	Timer progressTimer=null;
	TimerTask progressTask=null;
	/**
	 * Whether playback is wanted; onResume only restarts the video when this is true, and drag
	 * gestures are ignored while it is false.
	 */
	boolean playing=true;
	int screenWidth;
	/**
	 * mp4Count and trackNumber together give the 1-based "trackNumber/mp4Count" label.
	 */
	int mp4Count=0;
	int trackNumber=0;
	/**
	 * Milliseconds of seek per pixel of horizontal drag; a 25 px move shifts the target by 2500
	 * ms.
	 */
	int seekStep=100;
	/**
	 * One id per entry of files, at the same index; only the MP4 entries' ids are passed to the
	 * thumbnail adapter.
	 */
	ArrayList<Integer> albumIds;
	

	public boolean isControlVisible(){
		return (controlLayout.getVisibility()==View.VISIBLE);
	}
	/**
	 * Alpha, visibility and enabled state are changed together so the hidden overlay neither shows
	 * nor responds.
	 */
	public void hideControls(){
		controlLayout.setAlpha(0);
		controlLayout.setVisibility(View.INVISIBLE);
		controlLayout.setEnabled(false);

	}
	private void showControls(){
		controlLayout.setAlpha(1);
		controlLayout.setVisibility(View.VISIBLE);
		controlLayout.setEnabled(true);
	}
	
	/**
	 * Sends a broadcast with action "AudioService" carrying the current files index. It is called
	 * from the list, previous and next handlers, but not on automatic completion.
	 */
	private void sendPositionBroadcast(){
		
		Intent intent=new Intent();
		intent.setAction("AudioService");
		intent.putExtra("action","dontSend");
		intent.putExtra("position", position);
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
		// The current time is read before suspend releases the player, so onResume can seek back
		// to it.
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
	 * Back cancels the progress timer and returns the current time ("times") and index ("pos") as
	 * the result before finishing. The method returns false for every key, back included.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			
			if(progressTimer!=null && progressTask!=null){
				progressTimer.cancel();
				progressTask.cancel();
				progressTimer=null;
				progressTask=null;
			}
			
			Intent intent=new Intent();
			intent.setClass(getApplicationContext(), Scrolltabs.class);
			// The time is read before stopPlayback, which ends the playback it comes from.
			intent.putExtra("times", videoView.getCurrentPosition());
			intent.putExtra("pos", position);
			videoView.stopPlayback();
			setResult(Activity.RESULT_OK,intent);
			finish();

			

		}
		return false;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullscreen);
		
		elapsedText=(CustomTextView) findViewById(R.id.textView1);
		durationText=(CustomTextView) findViewById(R.id.textView2);
		playButton=(ImageButton) findViewById(R.id.button1);
		nextButton=(ImageButton) findViewById(R.id.button2);
		prevButton=(ImageButton) findViewById(R.id.button3);
		controlLayout=(RelativeLayout) findViewById(R.id.control);
		seekBar=(SeekBar)findViewById(R.id.seekBar1);
		titleText=(CustomTextView) findViewById(R.id.textdes);
		
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				
		// Returning true while the overlay is visible consumes touches on it. When hidden it
		// returns false, so the event is left unconsumed there.
		controlLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean flag=false;
				
				if(controlLayout.getVisibility()==View.VISIBLE)
					flag=true;
				
				return flag;
			}
		});
		
		screenWidth=getWindowManager().getDefaultDisplay().getWidth();
		windowParams=getWindow().getAttributes();
		
		videoView=(VideoView)findViewById(R.id.fullvideo);
		seekBar.getProgressDrawable().setColorFilter(Color.rgb(186, 85, 211), PorterDuff.Mode.SRC_IN);
		
		// The intent must supply "time" (ms), "pos" (index), "list" and "albumIds". Both lists are
		// used below even on the "tuto" path.
		Bundle extras=getIntent().getExtras();
		int times;
		
		times=extras.getInt("time");
		position=extras.getInt("pos");
		
		
		files =(ArrayList<File>) extras.get("list");
		albumIds=extras.getIntegerArrayList("albumIds");
		
		
		// The "tuto" path plays the Uri in "uripath". The title, track count and navigation still
		// come from files.
		if(extras.getBoolean("tuto")){
			videoView.setVideoURI((Uri) extras.get("uripath"));
		}else{
		videoView.setVideoPath(files.get(position).getPath());
		}
		// start is called before the video is prepared, so the requested start time waits in
		// seekOnPrepare until onPrepared.
		videoView.start();
		seekOnPrepare=times;
		
		final ArrayList<String> names=new ArrayList<String>();
		
		final ArrayList<Integer> positionList=new ArrayList<Integer>();
		final ArrayList<Integer> idList=new ArrayList<Integer>();
		
		// Builds the MP4-only row lists and counts MP4 entries before position. Example: files
		// [a.mp4, b.mp3, c.MP4, d.mp4] with position 2 gives positionList [0,2,3] and trackNumber
		// 1, then 2 after the increment, shown as "2/3".
		for (int index = 0; index < files.size(); index++) {
				if(files.get(index).getName().toUpperCase().endsWith(".MP4")){
					mp4Count++;
					names.add(files.get(index).getName());
					positionList.add(index);
					idList.add(albumIds.get(index));
					
					if(index<=position-1){
						trackNumber++;
					}
				}
		}
		CustomTextView playingtext=(CustomTextView)findViewById(R.id.txtplaying);
		trackNumber++;
		playingtext.setText(trackNumber+"/"+mp4Count);
		
		final ListView trackList=(ListView)findViewById(R.id.fulllist);
		trackList.setBackgroundResource(android.R.color.black);
		trackList.getBackground().setAlpha(-120);
		trackList.setDividerHeight(3);
		ThumbnailListAdapter adapter=new ThumbnailListAdapter(getApplicationContext(), names, idList);
							
		trackList.setAdapter(adapter);
		
		// Maps the clicked row through positionList to a files index. The label is rebuilt from
		// the row number, so it stays in step with the list order.
		trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	        @Override
	        public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
	    	
				if(progressTimer!=null && progressTask!=null){
					progressTimer.cancel();
					progressTask.cancel();
					progressTimer=null;
					progressTask=null;
				}
				
				position=positionList.get(trackList.getPositionForView(view));
				
				sendPositionBroadcast();
				
				videoView.setVideoPath(files.get(position).getPath());
								
				videoView.start();
				playing=true;
				playButton.setBackgroundResource(R.drawable.play26);
				
				CustomTextView playing=(CustomTextView)findViewById(R.id.txtplaying);
				
				trackNumber=trackList.getPositionForView(view)+1;
				
				playing.setText(trackNumber+"/"+mp4Count);
			
				
				return;

				}
		});
		
		ImageButton showListButton=(ImageButton)findViewById(R.id.showlist);
		
		// Toggles the thumbnail list, which starts hidden and disabled.
		showListButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(trackList.getVisibility()==View.VISIBLE){
					trackList.setEnabled(false);
					trackList.setVisibility(View.INVISIBLE);
				}
				else{
					trackList.setEnabled(true);
					trackList.setVisibility(View.VISIBLE);
				}
				
			}
		});
		
		trackList.setVisibility(View.INVISIBLE);
		trackList.setEnabled(false);
		// Progress is in seconds. Only user drags seek (progress*1000 ms), but the time labels
		// refresh on every change, including the timer's updates.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser) {
					if(fromUser){
						videoView.seekTo(progress*1000);
						seekBar.setProgress(progress);
					}
				
				int seconds=(videoView.getCurrentPosition()/1000);
				int minutes=(seconds/60);
				int hours=(minutes/60);

				
				int durationSeconds=videoView.getDuration()/1000;
				int durationMinutes=durationSeconds/60;
				int durationHours=durationMinutes/60;
				// The format follows the duration: under an hour gives mm:ss; otherwise h:mm:ss
				// for both labels. Example: 3725 s gives durationHours 1 and "1:02:05".
				if(durationHours>0){
					elapsedText.setText(String.format("%d:%02d:%02d",hours,minutes%60,seconds%60));
					durationText.setText(String.format("%d:%02d:%02d",durationHours,durationMinutes%60,durationSeconds%60));
				}else{
					elapsedText.setText(String.format("%02d:%02d",minutes,seconds%60));
					durationText.setText(String.format("%02d:%02d",durationMinutes,durationSeconds%60));
				}
					
				}
				
			
		});
		
		
		// Pausing stops the timer. Resuming starts a new one with no initial delay, so the bar
		// updates at once.
		playButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			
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
					
				}else{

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
					
					progressTimer=new Timer();
					progressTimer.scheduleAtFixedRate(progressTask, 0, 1000);
					playButton.setBackgroundResource(R.drawable.play26);
				}
				
			}
		});
		
		
		// Scans backward from position for the nearest MP4 and decrements the label count. If none
		// is found it shows a toast and the video keeps playing.
		prevButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(progressTimer!=null && progressTask!=null){
					progressTimer.cancel();
					progressTask.cancel();
					progressTimer=null;
					progressTask=null;
				}
				
				boolean found=false;
					
				for (int index = position-1; index >=0 ; index--) {
				
						if(files.get(index).getName().toUpperCase().endsWith(".MP4")){
							
							found=true;
							position=index;
							sendPositionBroadcast();
							videoView.setVideoPath(files.get(index).getPath());
							videoView.start();
							playing=true;
							playButton.setBackgroundResource(R.drawable.play26);
							CustomTextView playing=(CustomTextView)findViewById(R.id.txtplaying);
							trackNumber=trackNumber-1;
							playing.setText(trackNumber+"/"+mp4Count);
							break;
						}
				}
				
				if(!found)
					Toast.makeText(getApplicationContext(), "start of the track", Toast.LENGTH_SHORT).show();
			}
		});
		
		// Scans forward for the next MP4. The timer is cancelled only once one is found.
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				boolean found=false;
					for (int index = position+1; index < files.size(); index++) {
						
						if(files.get(index).getName().toUpperCase().endsWith(".MP4")){
							
							found=true;
							
							if(progressTimer!=null && progressTask!=null){
								progressTimer.cancel();
								progressTask.cancel();
								progressTimer=null;
								progressTask=null;
							}
							
							position=index;
							sendPositionBroadcast();
							videoView.setVideoPath(files.get(index).getPath());
							
							videoView.start();
							playing=true;
							playButton.setBackgroundResource(R.drawable.play26);
							CustomTextView playing=(CustomTextView)findViewById(R.id.txtplaying);
							trackNumber=trackNumber+1;
							playing.setText(trackNumber+"/"+mp4Count);
							break;
						}
					
					}
					
					if(!found)
						Toast.makeText(getApplicationContext(), "end of the track", Toast.LENGTH_SHORT).show();
		
			}
		});
		
		
		// Advances to the next MP4 without broadcasting and without touching playing or the
		// button. If none follows, it stops playback and returns a result with time 1000 ms and
		// the last index, then finishes.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
					
					boolean found=false;
					
					if(progressTimer!=null && progressTask!=null){
						progressTimer.cancel();
						progressTask.cancel();
						progressTimer=null;
						progressTask=null;
					}
					
					for (int index = position+1; index < files.size(); index++) {
						
						if(files.get(index).getName().toUpperCase().endsWith(".MP4")){
							found=true;
							position=index;
							videoView.setVideoPath(files.get(index).getPath());
							videoView.start();
							CustomTextView playing=(CustomTextView)findViewById(R.id.txtplaying);
							trackNumber=trackNumber+1;
							playing.setText(trackNumber+"/"+mp4Count);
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
					
						Intent intent=new Intent();
						intent.setClass(getApplicationContext(), Scrolltabs.class);
						intent.putExtra("times", 1000);
						intent.putExtra("pos", position);
						setResult(Activity.RESULT_OK,intent);
						finish();
					}

			}
		});
		
		// Runs for each newly loaded file. It sets the seek bar range in seconds, applies any
		// pending start time, refreshes labels and title, restarts the progress timer and reads
		// the frame size.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				
				seekBar.setMax(videoView.getDuration()/1000);
				if(seekOnPrepare!=0)
					videoView.seekTo(seekOnPrepare);
				
				seekOnPrepare=0;
				
				controlLayout.setBackgroundResource(android.R.drawable.alert_dark_frame);
				controlLayout.getBackground().setAlpha(-140);
				seekBar.setProgress(videoView.getCurrentPosition()/1000);

				
				int seconds=(videoView.getCurrentPosition()/1000);
				int minutes=(seconds/60);
				int hours=(minutes/60);
				
				int durationSeconds=videoView.getDuration()/1000;
				int durationMinutes=durationSeconds/60;
				int durationHours=durationMinutes/60;
				if(durationHours>0){
					elapsedText.setText(String.format("%d:%02d:%02d",hours,minutes%60,seconds%60));
					durationText.setText(String.format("%d:%02d:%02d",durationHours,durationMinutes%60,durationSeconds%60));
				}else{
					elapsedText.setText(String.format("%02d:%02d",minutes,seconds%60));
					durationText.setText(String.format("%02d:%02d",durationMinutes,durationSeconds%60));
				}
				titleText.setText("  "+files.get(position).getName() +"  ");
				
				// Any earlier task is cancelled so that only one timer writes to the seek bar.
				if(progressTask!=null || progressTimer!=null){
					progressTask.cancel();
					progressTimer.cancel();
					progressTask=null;
					progressTimer=null;
				}
				progressTask=new TimerTask() {
					@Override
					public void run() {
						if(videoView!=null)
							seekBar.setProgress(videoView.getCurrentPosition()/1000);
					}
				};
				
				progressTimer=new Timer();
				// The first update comes after one second, since the bar was just set above.
				progressTimer.scheduleAtFixedRate(progressTask, 1000, 1000);
				
				// parseInt throws if a size is absent. The exception is caught, and seekable then
				// keeps its previous value.
				try{
				MediaMetadataRetriever metaRetriver=new MediaMetadataRetriever();
				metaRetriver.setDataSource(files.get(position).getPath());

				int height=Integer.parseInt(metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
				int width=Integer.parseInt(metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));


				
				if(width<680 && height<680)
					seekable=true;
				else
					seekable=false;
				metaRetriver.release();
				}catch(Exception e){
					e.printStackTrace();
				}
			
			}
		});
		
		// The gesture state lives in this listener and persists across events. dir locks a gesture
		// to one axis: once it is 1, the volume branch (dir<=0) is skipped, and once it is -1, the
		// seek branch (dir>=0) is skipped, until ACTION_UP resets it.
		videoView.setOnTouchListener(new View.OnTouchListener() {
			int downX=0;
			int downY=0;
			int lastX=0;
			int lastY=0;
			int seekPosition=0;
			AudioManager audioManager;
			CustomTextView gestureToast=(CustomTextView)findViewById(R.id.fulltext);
			// 0 no gesture yet, 1 horizontal seek, -1 vertical volume
			int dir=0;		
			
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						downX=(int)event.getX();
						downY=(int)event.getY();
						lastX=downX;
						lastY=downY;
					}
					else if(event.getAction()==MotionEvent.ACTION_MOVE){
						if(!playing)   //KUNG NAKA PAUSE NGANI PARA PAG TOLA KA -----------> wala nay mahitabo
							return true;
						
						// A move counts as horizontal only when X changed more than Y since the
						// last event and the finger is more than 10 px from the down point on X.
						if(Math.abs(event.getX()-lastX)>Math.abs(event.getY()-lastY) && (event.getX()>downX+10 || event.getX()<downX-10) && dir>=0){
							// The first horizontal move pauses the video and seeds seekPosition
							// with the current time.
							if(dir==0){
								videoView.pause();
								seekPosition=videoView.getCurrentPosition();
							}
							if(event.getX()-lastX>0){
								gestureToast.setVisibility(View.VISIBLE);
								// seekPosition accumulates the drag. Example: starting at 60000
								// ms, moves of +20 px and +30 px give 65000 ms.
								seekPosition=seekPosition+(int)Math.abs(event.getX()-lastX)*seekStep;
								if(seekable)
									videoView.seekTo(videoView.getCurrentPosition()+(int)Math.abs(event.getX()-lastX)*seekStep);

								int seconds=(seekPosition/1000);
								int minutes=(seconds/60);
								int hours=(minutes/60);
								
								
								
								if((seekPosition/1000/60/60)>0){
									gestureToast.setText(String.format("%d:%02d:%02d / %d:%02d:%02d",hours,minutes%60,seconds%60,videoView.getDuration()/1000/60/60,videoView.getDuration()/1000/60%60,videoView.getDuration()/1000%60));
								}else{
									gestureToast.setText(String.format("%02d:%02d / %02d:%02d",minutes,seconds%60,videoView.getDuration()/1000/60,videoView.getDuration()/1000%60));
								}
								
							}else if(event.getX()-lastX < 0){
								gestureToast.setVisibility(View.VISIBLE);
								if(seekable)
									videoView.seekTo(videoView.getCurrentPosition()-(int)Math.abs(event.getX()-lastX)*seekStep);
								
								seekPosition=seekPosition-(int)Math.abs(event.getX()-lastX)*seekStep;
								
								int seconds=(seekPosition/1000);
								int minutes=(seconds/60);
								int hours=(minutes/60);
								
								if((videoView.getDuration()/1000/60/60)>0){
									gestureToast.setText(String.format("%d:%02d:%02d / %d:%02d:%02d",hours,minutes%60,seconds%60,videoView.getDuration()/1000/60/60,videoView.getDuration()/1000/60%60,videoView.getDuration()/1000%60));
								}else{
									gestureToast.setText(String.format("%02d:%02d / %02d:%02d",minutes,seconds%60,videoView.getDuration()/1000/60,videoView.getDuration()/1000%60));
								}
							}
							
							dir=1;  
						}else if(Math.abs(event.getX()-lastX)<Math.abs(event.getY()-lastY) && (event.getY()>downY+10 || event.getY()<downY-10) && dir<=0){
							gestureToast.setVisibility(View.VISIBLE);
							// Volume changes by a quarter of the vertical pixels moved; 40 px
							// gives 10 steps. Moving up (negative Y delta) raises it.
							int movesize=(int)Math.abs(event.getY()-lastY)/4;
							if(event.getY()-lastY<0){
								
								if(audioManager==null){
									audioManager=(AudioManager)getSystemService(AUDIO_SERVICE);
									
								}
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, movesize+audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), 0);
								
							}else{

								if(audioManager==null){
									audioManager=(AudioManager)getSystemService(AUDIO_SERVICE);
								}
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)-movesize, 0);
								
							}
							gestureToast.setText(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)+"");
		
							dir=-1;
						
						}
						
						// The last point is updated on each move, so the next deltas measure only
						// the newest step.
						lastY=(int)event.getY();
						lastX=(int)event.getX();
					}
					else if(event.getAction()==MotionEvent.ACTION_UP){
						// After a horizontal drag, a non-seekable video jumps once to the
						// accumulated seekPosition. In both cases playback resumes.
						if(dir==1){
							
							  if(!seekable){
							  videoView.seekTo(seekPosition); videoView.start(); }
							  else
							videoView.start();
						}
						gestureToast.setVisibility(View.INVISIBLE);
						
						// A gesture that never locked an axis counts as a tap if the finger ended
						// within 5 px of the down point on X or on Y. Hiding the controls re-adds
						// the fullscreen flag; showing them clears it.
						if(dir==0){
							if(isControlVisible() && (!(event.getX()>downX+5 || event.getX()<downX-5) || !(event.getY()>downY+5 || event.getY()<downY-5))){
								hideControls();
								getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
							}else if(!(event.getX()>downX+5 || event.getX()<downX-5) || !(event.getY()>downY+5 || event.getY()<downY-5)){
								showControls();
								getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
							}
						}
						dir=0;
						

					}
					
					// Consuming every event, ACTION_DOWN included, keeps the later move and up
					// events coming to this listener.
					return true;
				}
			});
	}

	/**
	 * Adds nothing to the base class. The progress timer is cancelled in onPause, which runs
	 * before destruction.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
