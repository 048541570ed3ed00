/*
 * Runs image work that arrives only as broadcasts with action "ImageDownloadService" and an
 * "action" extra. It queues every task on one single-thread executor, so they run one at a time in
 * order of arrival. For album art it first copies the MediaStore artwork into large and small
 * cache files. Only when MediaStore has no artwork and a network is available does it queue a
 * network download for the track. Two settings flags are read from preferences at creation and can
 * be changed later by broadcast.
 */
package com.DradaVio.VcMusicPlayer;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Media;

import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AlbumArtDownloadTask;
import unnamed.ImageDownloadTask;
import unnamed.MediaUtils;
import unnamed.SongDatabase;

public class ImageDownloadService extends Service {
	ExecutorService executor;
	CommandReceiver commandReceiver;
	/**
	 * Both flags default to true and are handed to each album-art download task created after they
	 * are set.
	 */
	boolean imageDownloadEnabled,deepSearchEnabled;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// START_NOT_STICKY means the system does not recreate the service after killing it; work
		// reaches it through the receiver, not through start intents.
		return Service.START_NOT_STICKY;
	}
	
	public void onCreate()
	{
		commandReceiver = new CommandReceiver();
		// The receiver stays registered for the service's whole life and is unregistered in
		// onDestroy.
		IntentFilter filter = new IntentFilter("ImageDownloadService");
		registerReceiver(commandReceiver, filter);
		
		//Create single thread executor for task queue
		executor = Executors.newSingleThreadExecutor();
		SharedPreferences preferences = getSharedPreferences(MediaUtils.prefName,Context.MODE_MULTI_PROCESS);
		imageDownloadEnabled = preferences.getBoolean("image_download", true);
		deepSearchEnabled = preferences.getBoolean("deep_search", true);
		super.onCreate();
	}
	
	public void onDestroy()
	{
		if(commandReceiver!=null)
			unregisterReceiver(commandReceiver);
		
		super.onDestroy();
	}
	
	
	/**
	 * Fills the two cache files for an album and artist pair from MediaStore artwork on the
	 * executor. noArtFound records that MediaStore had none, so onPostExecute can fall back to a
	 * network download.
	 */
	class AlbumArtTask extends AsyncTask<Void, Void, Void>
	{
		int trackId,albumId,artistId;
		Context context;
		boolean noArtFound = false;
        @Override    
        protected void onPostExecute(Void result) {
              startTrackArtDownload(result);
        }
        AlbumArtTask(int trackId, int albumId, int artistId, Context context)
        {
        	this.trackId = trackId;
        	this.albumId = albumId;
        	this.artistId = artistId;
        	this.context = context;
        }
        
		@Override
		protected Void doInBackground(Void... params) {
			// Cache files are keyed "albumId_artistId"; album 12 with artist 5 gives "12_5".
			// Nothing is done when both files already exist.
			File bigImageFile = new File(MediaUtils.getBigImagePath(context, ""+albumId+"_"+artistId));
			File smallImageFile = new File(MediaUtils.getSmallImagePath(context,""+ albumId+"_"+artistId));
			if(!bigImageFile.exists()||!smallImageFile.exists())
			{
				@SuppressLint("InlinedApi")
				Cursor albumCursor = context.getContentResolver().query(Audio.Albums.EXTERNAL_CONTENT_URI ,
				          new String[] { Media._ID, Audio.AlbumColumns.ALBUM_ART }, Media._ID+"=?",
				          new String[] { ""+albumId }, null);
				String albumArtPath = null;
				// No matching album row, or a null art column, leaves the path null and sets
				// noArtFound.
				if(albumCursor.moveToFirst())
					albumArtPath = albumCursor.getString(1);
				albumCursor.close();
		
				if(albumArtPath!=null)
				{
					Bitmap bitmap = MediaUtils.decodeBitmapFile(albumArtPath);
					if((!bigImageFile.exists()||!smallImageFile.exists())&&bitmap!=null) 
					{
						// Images over 700 pixels on either side are halved: 1000x800 becomes
						// 500x400, while 700x700 is kept.
						if(bitmap.getWidth()>700||bitmap.getHeight()>700)
							bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()/2, bitmap.getHeight()/2, false);
					
						if(!bigImageFile.exists())
							MediaUtils.saveBitmapToFile(bigImageFile, bitmap);
						if(!smallImageFile.exists())
						{
							// The small copy is forced to 100x100 whatever the source's aspect
							// ratio.
							bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
							MediaUtils.saveBitmapToFile(smallImageFile, bitmap);
						}
					}
					if(bitmap!=null)
						bitmap.recycle();
						
				}
				else
					noArtFound = true;
			}
			return null;
		}
		
		/**
		 * Runs on the main thread after doInBackground. It looks up the song and queues the
		 * network download on the same executor, behind any tasks already waiting, but only when
		 * no local art was found and a network is connected.
		 */
		protected void startTrackArtDownload(Void nothing) {
			if(noArtFound)
			{
				if(MediaUtils.isNetworkConnected(getApplicationContext()))
				{
					SongDatabase songDatabase = new SongDatabase(context);
		            SingleDataHolder singleDataHolder = songDatabase.getSongById(trackId);
		            new AlbumArtDownloadTask(getApplicationContext(),singleDataHolder,deepSearchEnabled,imageDownloadEnabled,false).executeOnExecutor(executor);
				}
			}
			super.onPostExecute(nothing);
			
		}
	};
	
	
	class CommandReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = null;
			if(intent.getExtras()!=null)
				action = intent.getExtras().getString("action");
			
			if(action!=null)
			{
			 // Broadcasts without extras or an action are ignored, as are unknown action names.
			 // Missing id extras read as 0.
			 if(action.equals("downloadAlbumArt"))
	            {
	            	int trackId = intent.getExtras().getInt("trackId");
	            	int albumId = intent.getExtras().getInt("albumId");
	            	int artistId = intent.getExtras().getInt("artistId");
	            	new AlbumArtTask(trackId, albumId, artistId, getApplicationContext()).executeOnExecutor(executor);
	            }
	            else if(action.equals("artistImageDownload"))
	            {
	            	//Download the artist image only when a network is available
	            	if(MediaUtils.isNetworkConnected(getApplicationContext()))
	            	{
						new ImageDownloadTask(getApplicationContext(), intent.getExtras().getString("artist")).executeOnExecutor(executor);
	            	}
	            }
			 else if(action.equals("deepSearch"))
				 deepSearchEnabled = intent.getExtras().getBoolean("deepSearch");
			 else if(action.equals("imageDownload"))
				 imageDownloadEnabled = intent.getExtras().getBoolean("imageDownload");
			}
		}
	}

}
