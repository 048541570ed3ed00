/*
 * Keeps a local SQLite store of audio and video entries, playlists and play statistics, and
 * mirrors deletions and id changes into the platform MediaStore and into cached image files. A
 * nested SQLiteOpenHelper creates the Audio and Playlist tables. Each playlist also gets its own
 * table, named "table" plus a number and recorded in Playlist.table_name, whose rows hold Audio
 * ids. Every public method opens a database through the shared helper, builds its SQL by string
 * concatenation, and closes the database before returning, so no connection is kept between calls.
 * Results come back as SingleDataHolder objects, and some methods reuse fields such as id and
 * artist to carry counts and names.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;

import java.io.File;
import java.util.ArrayList;

public class SongDatabase {	
	/**
	 * Used for image paths, while the helper keeps its own reference for the content resolver and
	 * broadcasts; the constructor passes the same object to both.
	 */
	Context context;
	DatabaseHelper dbHelper;

	/**
	 * Opens the database file "All_Songs" at version 2; an installed database with a lower version
	 * goes through onUpgrade.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {
		private Context context;
		public DatabaseHelper(Context context) {
			super(context, "All_Songs", null, 2);	
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				// Audio.id is not autoincremented: insertSong supplies it, and findSongsInFile
				// fills it from MediaStore _id, which is why deleteSong can delete the same id
				// from MediaStore. Rows with av=0 count as tracks and rows with av=1 as videos.
				// favourite, last_played and total_played default to 0, so a new row counts as not
				// favourite and never played.
				db.execSQL("CREATE TABLE "
						+ "Audio"
						+ "(id INTEGER PRIMARY KEY,"
						+"album_id INTEGER,"
						+"artist_id INTEGER ,"
						+"name VARCHAR,album VARCHAR," +
						"artist VARCHAR,"
						+"genre VARCHAR,time VARCHAR,url VARCHAR,"
						+"favourite INTEGER DEFAULT 0,created_at INTEGER ,"
						+"last_played INTEGER DEFAULT 0,total_played INTEGER DEFAULT 0,"
						+"av INTEGER );");

				// Maps a playlist's display name to the name of the table that holds its track
				// ids.
				db.execSQL("CREATE TABLE Playlist(id INTEGER PRIMARY KEY AUTOINCREMENT,"+
						"name VARCHAR,table_name VARCHAR);");	
			} catch (Exception e) {
				// Errors are logged and shown as a toast rather than rethrown, so a failed CREATE
				// does not stop the helper from opening the database.
				Log.e("error while creating database", e.toString());	
				MediaUtils.showToastOnMainThread(context,e.toString());
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			try {
				// Only Audio is dropped; Playlist and the per-playlist tables keep their rows.
				// onCreate then recreates Audio first, and its CREATE TABLE Playlist throws
				// because Playlist still exists; that exception is caught and shown inside
				// onCreate.
				db.execSQL("DROP TABLE  IF EXISTS Audio;");
				onCreate(db);
			} catch (Exception e) {
				MediaUtils.showToastOnMainThread(context,e.toString());
			}
		}
	}
	public SongDatabase(Context context) {
		this.context = context;
		dbHelper = new DatabaseHelper(context);
	}
	
	//insert song in database
	public void insertSong(SingleDataHolder song) {
		// Columns not put here (favourite, last_played, total_played) take their table defaults.
		// SQLiteDatabase.insert reports a duplicate id by returning -1 instead of throwing, and
		// that result is ignored.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("id", song.id);
		values.put("album_id", song.albumId);
		values.put("artist_id", song.artistId);
		values.put("name", song.name);
		values.put("album", song.album);
		values.put("artist", song.artist);
		values.put("genre", song.genre);
		values.put("time", song.time);
		values.put("url", song.path);
		values.put("created_at", song.createdAt);
		values.put("av", song.av);
		db.insert("Audio", null, values);
		db.close();
	}
	
	//find songs in specified file's directory
	public ArrayList<SingleDataHolder> findSongsInFile(File file) {
		// First checks whether this exact path is already stored; the answer picks which of the
		// two branches below runs.
		String query = "select id from Audio"
				+" where url='"+MediaUtils.escapeQuotes(file.getPath())+"';";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery(query,null);
		ArrayList<SingleDataHolder> toSave = new ArrayList<SingleDataHolder>();
		// The path is known locally, so every stored row under the parent directory is returned.
		// The LIKE pattern also matches deeper folders: for /music/a/x.mp3 it is '/music/a/%',
		// which matches /music/a/sub/y.mp3 as well.
		if(c.moveToFirst()) {
			// Closed before querySongs runs, since querySongs opens and closes its own database.
			db.close();
			c.close();
			//fetch all files in this directory from database
			query = "select * from Audio"
					+ " where url like '"+MediaUtils.escapeQuotes(file.getParent())+"/%';";
			toSave = querySongs(query);
		} else {
			db.close();
			c.close();
			// The path is not in Audio, so the platform MediaStore is consulted instead.
			String selection = "_data = '"+MediaUtils.escapeQuotes(file.getPath())+"'";
			String[] projection = {"_id","_data"};
			Cursor cc = context.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					projection, 
					selection,
					null,
					null);
			// When MediaStore also lacks the file, its metadata is read from the file itself and
			// added to the result, and a media scan of it is requested.
			if(!cc.moveToFirst()) {
				SingleDataHolder song = MediaUtils.readMetadata(file.getPath());
				toSave.add(song);
				MediaUtils.scanMediaFile(file.getAbsolutePath(), dbHelper.context);
			}
			cc.close();
			//go through mediastore file
			selection = "_data LIKE '"+MediaUtils.escapeQuotes(file.getParent())+"/%'";
			String[] projection2 = {"_id","title",
					"album_id","artist_id",
					"_display_name","artist",
					"album","duration",
					"_data"};
			Cursor cursor = context.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					projection2, 
					selection,
					null,
					null);
			while (cursor.moveToNext()){
				SingleDataHolder song = new  SingleDataHolder();
				song.id = cursor.getInt(cursor.getColumnIndex("_id"));
				song.albumId = cursor.getInt(cursor.getColumnIndex("album_id"));
				song.artistId = cursor.getInt(cursor.getColumnIndex("artist_id"));
				song.album = cursor.getString(cursor.getColumnIndex("album"));
				song.artist = cursor.getString(cursor.getColumnIndex("artist"));
				song.path = cursor.getString(cursor.getColumnIndex("_data"));
				// Every MediaStore row read here is audio, so av is fixed to 0.
				song.av = 0;
				song.name= cursor.getString(cursor.getColumnIndex("title"));
				// A null title falls back to the display name.
				if(song.name==null) {
					song.name = cursor.getString(cursor.getColumnIndex("_display_name"));
				}
				String time = "";
				// Converts the duration from milliseconds. 3725000 ms gives 3725 s, min 62, h 1,
				// sec 5, so the result is "1:02:05". 185000 ms gives 185 s with h 0, so the result
				// is "03:05".
				long finalTimerDur = cursor.getLong(cursor.getColumnIndex("duration"));
				finalTimerDur = finalTimerDur/1000;
				long min = finalTimerDur/60;
				long h = min/60;
				long sec = finalTimerDur%60;
				if(h>0){
					time += String.format("%d:%02d:%02d", h, min%60,sec);
				}else{
					time += String.format("%02d:%02d", min,sec);
				}
				song.time = time;
				toSave.add(song);
			}
			cursor.close();
			// Sent only on this MediaStore branch, as a broadcast with action "AudioService" and
			// extra action=cleanUpDatabase.
			Intent intent = new Intent();
			intent.setAction("AudioService");
			intent.putExtra("action", "cleanUpDatabase");
			dbHelper.context.sendBroadcast(intent);
		}
		return toSave;
	}
	
	//query the song with the given id
	public SingleDataHolder getSongById(int id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// With no matching row, this holder comes back with no fields set from the database; id is
		// assigned only when the row is found.
		SingleDataHolder song = new SingleDataHolder();
		Cursor s = db.rawQuery("select * from Audio"
				+" where id="+id+";", null);
		if(s.moveToFirst()) {
			song.id = id;
			song.albumId = s.getInt(s.getColumnIndex("album_id"));
			song.artistId = s.getInt(s.getColumnIndex("artist_id"));
			song.name = s.getString(s.getColumnIndex("name"));
			song.album = s.getString(s.getColumnIndex("album"));
			song.artist = s.getString(s.getColumnIndex("artist"));
			song.time = s.getString(s.getColumnIndex("time"));
			song.path = s.getString(s.getColumnIndex("url"));
			song.av = s.getInt(s.getColumnIndex("av"));
		}
		s.close();
		db.close();
		return song;
	}
	
	//count songs with av=0
	public int countTracks() {
		// Counts only av=0 rows; countVideos below counts av=1 rows.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int rows = 0;
		Cursor c = db.rawQuery("SELECT COUNT(id) FROM Audio"+
				" WHERE av=0;",null);
		if(c.moveToFirst()) {
			rows = c.getInt(0);
		}
		c.close();
		db.close();
		return rows;
	}
	public int countVideos() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int rows = 0;
		Cursor c = db.rawQuery("SELECT COUNT(id) FROM Audio"+
				" WHERE av=1;",null);
		if(c.moveToFirst()) {
			rows = c.getInt(0);
		}
		c.close();
		db.close();
		return rows;
	}
	public int countAlbums() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int rows = 0;
		// GROUP BY returns one row per distinct album_id, so the result is the cursor's row count
		// rather than the COUNT value. For album ids 5, 5 and 7 there are two rows, giving 2.
		Cursor c = db.rawQuery("SELECT COUNT(album_id) FROM "+
				"Audio WHERE av=0 GROUP BY album_id;",null);
		rows = c.getCount();
		c.close();
		db.close();
		return rows;
	}
	public int countArtists() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int rows = 0;
		// Groups by the artist text, not by artist_id, so an artist whose name is stored two
		// different ways counts twice.
		Cursor c = db.rawQuery("SELECT COUNT(artist) FROM "+
				"Audio WHERE av=0 GROUP BY artist;",null);
		rows = c.getCount();
		c.close();
		db.close();
		return rows;
	}
	//delete the given songs
	public void deleteSongs(ArrayList<SingleDataHolder> songs) {
		int size = songs.size();
		for(int i=0;i<size;i++) {
			SingleDataHolder song = songs.get(i);
			deleteSong(song);
		}
		// The caller's list is emptied after every song in it has been deleted.
		songs.clear();
	}
	//get number of items in this album
	private int countSongsInAlbum(SingleDataHolder song) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int rows = 0;
		// Counts rows of every av value; deleteSong calls this after removing the row, so 0 means
		// no remaining row uses this album_id.
		Cursor c = db.rawQuery("SELECT COUNT(id) FROM Audio"+
				" WHERE album_id="+song.albumId+";",null);
		if(c.moveToFirst()) {
			rows = c.getInt(0);
		}
		c.close();
		db.close();
		return rows;
	}
	
	//get number of song in this artist
	private int countSongsByArtist(SingleDataHolder song) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int rows = 0;
		Cursor c = db.rawQuery("SELECT COUNT(id) FROM Audio"+
				" WHERE artist_id="+song.artistId+";",null);
		if(c.moveToFirst()) {
			rows = c.getInt(0);
		}
		c.close();
		db.close();
		return rows;
	}
	
	//delete a particular song
	public void deleteSong(SingleDataHolder song) {
		// The order matters: the Audio row is deleted first, so the album and artist counts below
		// reflect only the remaining rows.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentResolver resolver = dbHelper.context.getContentResolver();
		db.execSQL("delete from Audio where id="+song.id+";");
		// Deletes the MediaStore entry with the same id, relying on Audio ids matching MediaStore
		// ids.
		Uri deleteUri = ContentUris.withAppendedId(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.id);
		resolver.delete(deleteUri, null, null);
		File bigImageFile = null;
		File smallImageFile = null;
		if(song.av==0) {
			// Images of av=0 songs are keyed by albumId and artistId joined by "_", e.g.
			// album 12 and artist 3 give "12_3". Other songs use "v" plus albumId.
			bigImageFile = new File(MediaUtils.getBigImagePath(context, ""+song.albumId+"_"+song.artistId));
			smallImageFile = new File(MediaUtils.getSmallImagePath(context, ""+song.albumId+"_"+song.artistId));
			// The artist image is keyed by artist name but is removed only when no row with the
			// same artist_id remains.
			File artFile = new File(MediaUtils.getArtistImagePath(context,song.artist));
			if(artFile.exists() && countSongsByArtist(song)==0) {
				artFile.delete();
			}
		} else {
			bigImageFile = new File(MediaUtils.getBigImagePath(context, "v"+song.albumId));
			smallImageFile = new File(MediaUtils.getSmallImagePath(context, "v"+song.albumId));
		}
		// Both album images are removed only when no remaining row shares the album_id.
		int noOfItems = countSongsInAlbum(song);
		if(bigImageFile.exists() && noOfItems==0) {
			bigImageFile.delete();
		}
		if(smallImageFile.exists() && noOfItems==0) {
			smallImageFile.delete();
		}
		db.close();
	}
	
	//get number of items in genre
	public int countGenres() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int rows = 0;
		Cursor c = db.rawQuery("SELECT COUNT(genre) FROM Audio"+
				" WHERE av=0 GROUP BY genre;",null);
		// Yields one row per distinct genre value, and NULL genres form a group of their own, so
		// the result is the number of groups.
		rows = c.getCount();
		c.close();
		db.close();
		return rows;
	}
	//get number of favourites
	public int countFavourites() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int rows = 0;
		Cursor c = db.rawQuery("SELECT COUNT(id) FROM Audio"+
				" WHERE favourite=1 ;",null);
		if(c.moveToFirst()) {
			rows = c.getInt(0);
		}
		c.close();
		db.close();
		return rows;
	}
	public int countRecent()  {
		// The window is 24*3600*1000 = 86,400,000 ms, so last_played must be stored as epoch
		// milliseconds for the comparison to hold.
		long tim = System.currentTimeMillis() - (24*3600*(1000));
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int rows = 0;
		Cursor c = db.rawQuery("SELECT COUNT(id) FROM Audio"+
				" WHERE last_played>"+tim+" ;",null);
		if(c.moveToFirst()) {
			rows = c.getInt(0);
		}
		c.close();
		db.close();
		return rows;
	}
	public int countMostPlayed() {
		// Counts rows whose play count is strictly above the average over all rows. For counts 0,
		// 0, 3 and 5 the average is 2, so the result is 2. When every count is equal, the result
		// is 0.
		String query = "SELECT COUNT(id) FROM Audio"+
				" WHERE " +"(SELECT AVG(total_played)FROM Audio)<"
				+"total_played;";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int rows = 0;
		Cursor c = db.rawQuery(query,null);
		if(c.moveToFirst()) {
			rows = c.getInt(0);
		}
		c.close();
		db.close();
		return rows;
	}
	
	public int countNeverPlayed() {
		// Has no av filter, so videos are counted along with tracks.
		String query = "SELECT COUNT(id) FROM Audio"+
				" WHERE " +"total_played= 0;";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int rows = 0;
		Cursor c = db.rawQuery(query,null);
		if(c.moveToFirst()) {
			rows = c.getInt(0);
		}
		c.close();
		db.close();
		return rows;
	}
	
	//get Recently added songs
	public int countNewlyAdded() {
		// 5*24*3600*1000 = 432,000,000 still fits in an int, so the product is computed before the
		// subtraction without overflowing. created_at is compared in epoch milliseconds.
		long until = System.currentTimeMillis() - (5*24*3600*(1000));
		String query = "SELECT COUNT(id) FROM "
					+"Audio"
					+ " WHERE created_at > "+until+";";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int rows = 0;
		Cursor c = db.rawQuery(query,null);
		if(c.moveToFirst()) {
			rows = c.getInt(0);
		}
		c.close();
		db.close();
		return rows;
	}

	//add songs to table
	public void addSongIdsToTable(String name, ArrayList<SingleDataHolder> tracks) {
		// name is used directly as the table name. Each track adds one row holding only its id,
		// and nothing rejects duplicates.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int size = tracks.size();
		for(int i=0;i<size;i++) {
			ContentValues values = new ContentValues();
			SingleDataHolder track = tracks.get(i);
			values.put("id", track.id);
			db.insert(name, null, values);
		}
		db.close();
	}

	//get highest playlist id
	public int getMaxPlaylistId() {
		int rows = 0;
		// max(id) returns one row even when Playlist is empty, and in that case its value is NULL.
		String query = "select max(id) from Playlist ;";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery(query,null);
		if(c.moveToFirst()) {
			rows  = c.getInt(0);
		}
		c.close();
		db.close();
		return rows;
	}
	
	//create new playlist with the given name and tracks
	public String createPlaylist(String name, ArrayList<SingleDataHolder> tracks) {
		// The table suffix is the highest playlist id plus one; with a highest id of 3 the table
		// is "table4". Playlist ids come from AUTOINCREMENT, so a row's id can differ from the
		// suffix in its table_name, and the link between them is kept only through table_name.
		int reqId = getMaxPlaylistId()+1;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String s;
		int size = tracks.size();
		// No transaction wraps these steps, so a failure after the CREATE leaves the earlier
		// statements applied, and the failure message is returned instead.
		try {
			String table = "table"+reqId;
			db.execSQL("CREATE TABLE "+table+
					"(id INTEGER REFERENCES "+
					"Audio(id) " +
					"ON DELETE CASCADE);");
			ContentValues values = new ContentValues();
			values.put("name",name);
			values.put("table_name",table);
			db.insert("Playlist", null, values);
			for(int i=0;i<size;i++) {
				SingleDataHolder track = tracks.get(i);
				values = new ContentValues();
				values.put("id", track.id);
				db.insert(table, null, values);
			}
		}catch (Exception e) {
			Log.e("create Playlist", e.toString());
			return "UnSuccessful in Creating Playlist "+name;
		}
		s= "Successfully Created Playlist "+name;
		db.close();
		return s;
	}

	//query rows and count the entries of the table named in the third column
	public ArrayList<SingleDataHolder> getPlaylists(String query) {
		ArrayList<SingleDataHolder> list = new ArrayList<SingleDataHolder>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The query must return the playlist name in column 1 and the table name in column 2, as
		// select * from Playlist does. For each row, song.id receives that table's track count and
		// song.artist receives the playlist name.
		Cursor c = db.rawQuery(query, null);
		while(c.moveToNext()) {
			SingleDataHolder song = new SingleDataHolder();
			query = "select "+"count(id)"+" from "+MediaUtils.escapeQuotes(c.getString(2))+";";
			Cursor cd = db.rawQuery(query, null);
			if(cd.moveToFirst()) {
				song.id = cd.getInt(0);
			}
			song.artist = c.getString(1);
			cd.close();
			list.add(song);
		}
		c.close();
		db.close();
		return list;
	}
	
	//query and get the list of songs from the list of id's obtained from a table
	public ArrayList<SingleDataHolder> querySongsFromIds(String query) {
		ArrayList<SingleDataHolder> list = new ArrayList<SingleDataHolder>();
		ArrayList<Integer> ids = new ArrayList<Integer>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cd = db.rawQuery(query, null);
		// Phase one collects ids from the query's first column. Phase two loads each matching
		// Audio row, keeping the first query's order and skipping ids that are no longer in Audio.
		while(cd.moveToNext()) {
			ids.add(cd.getInt(0));
		}
		cd.close();
		int size = ids.size();
		for(int i=0;i<size;i++) {
			query = "select * from Audio"
					+" where id="+ids.get(i)+";";
			Cursor c = db.rawQuery(query, null);
			if(c.moveToFirst()) {
				SingleDataHolder song = new SingleDataHolder();
				song.id = c.getInt(c.getColumnIndex("id"));
				song.albumId = c.getInt(c.getColumnIndex("album_id"));
				song.artistId = c.getInt(c.getColumnIndex("artist_id"));
				song.name = c.getString(c.getColumnIndex("name"));
				song.album = c.getString(c.getColumnIndex("album"));
				song.artist = c.getString(c.getColumnIndex("artist"));
				song.time = c.getString(c.getColumnIndex("time"));
				song.path = c.getString(c.getColumnIndex("url"));
				song.av = c.getInt(c.getColumnIndex("av"));
				list.add(song);
			}
			c.close();
		}
		db.close();
		return list;
	}
	
	//query and get the list of songs from the list of id's obtained
	public ArrayList<SingleDataHolder> getPlaylistTracks(String query) {
		ArrayList<SingleDataHolder> list = new ArrayList<SingleDataHolder>();
		ArrayList<Integer> ids = new ArrayList<Integer>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Same two-phase lookup as querySongsFromIds; ids missing from Audio are left out, and
		// repeated ids give repeated songs.
		Cursor cd = db.rawQuery(query, null);
		while(cd.moveToNext()) {
			ids.add(cd.getInt(0));
		}
		cd.close();
		int size = ids.size();
		for(int i=0;i<size;i++) {
			query = "select * from Audio"
					+" where id="+ids.get(i)+";";
			Cursor c = db.rawQuery(query, null);
			if(c.moveToFirst()) {
				SingleDataHolder song = new SingleDataHolder();
				song.id = c.getInt(c.getColumnIndex("id"));
				song.albumId = c.getInt(c.getColumnIndex("album_id"));
				song.artistId = c.getInt(c.getColumnIndex("artist_id"));
				song.name = c.getString(c.getColumnIndex("name"));
				song.album = c.getString(c.getColumnIndex("album"));
				song.artist = c.getString(c.getColumnIndex("artist"));
				song.time = c.getString(c.getColumnIndex("time"));
				song.path = c.getString(c.getColumnIndex("url"));
				song.av = c.getInt(c.getColumnIndex("av"));
				list.add(song);
			}
			c.close();
		}
		db.close();
		return list;
	}
	
	//query and get the list of songs id from the list of id's obtained
	public ArrayList<Integer> getPlaylistTrackIds(String query) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		ArrayList<Integer> ids = new ArrayList<Integer>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Returns only the ids from the query that still exist in Audio, in their original order.
		Cursor cd = db.rawQuery(query, null);
		while(cd.moveToNext()) {
			ids.add(cd.getInt(0));
		}
		cd.close();
		int size = ids.size();
		for(int i=0;i<size;i++) {
			query = "select id from Audio"
					+" where id="+ids.get(i)+";";
			Cursor c = db.rawQuery(query, null);
			if(c.moveToFirst()) {
				list.add(c.getInt(0));
			}
			c.close();
		}
		db.close();
		return list;
	}
	
	//get playlist names
	public String[] getPlaylistNames() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT name FROM "
				+ "Playlist ;", null);
		// The array is sized from the cursor's row count, so each name fills exactly one slot.
		String[] playlists = new String[c.getCount()];
		int i=0;
		while(c.moveToNext()) {
			playlists[i] = c.getString(0);
			i++;
		}
		c.close();
		db.close();
		return playlists;
	}
	
	public int countPlaylists() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int rows = 0;
		Cursor c = db.rawQuery("SELECT COUNT(id) FROM "
				+ "Playlist ;",null);
		if(c.moveToFirst()) {
			rows = c.getInt(0);
		}
		c.close();
		db.close();
		return rows;
	}
	
	//update song last played time
	public void setLastPlayed(int id, long lastPlayed) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// lastPlayed should be epoch milliseconds, because countRecent compares last_played
		// against the current time in milliseconds.
		db.execSQL("UPDATE Audio SET "+
				"last_played="+lastPlayed+
				" WHERE id="+id+";"
				);
		db.close();
	}
	public void incrementTotalPlayed(int id, long totalPlayed) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// totalPlayed is added to the stored count rather than replacing it; passing 1 records one
		// more play.
		db.execSQL("UPDATE Audio SET "+
				"total_played=total_played+"+
				totalPlayed +
				" WHERE id="+id+";"
				);
		db.close();
	}
	//mark favourites
	public void markFavourites(ArrayList<Integer> ids) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int size = ids.size();
		// Runs one UPDATE per id; ids with no matching row change nothing.
		for(int i=0;i<size;i++) {
			String id = String.valueOf(ids.get(i));
			String query = "UPDATE Audio"+
					" SET favourite=1 WHERE id="+id+";";
			db.execSQL(query);
		}
		db.close();
	}
	
	//add favourite
	public void addFavourite(int id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String query = "UPDATE Audio"+
				" SET favourite=1 WHERE id="+id+";";
		db.execSQL(query);
		db.close();
	}
	
	//unmark
	public void removeFavourite(int id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String query = "UPDATE Audio"+
				" SET favourite=0 WHERE id="+id+";";
		db.execSQL(query);
		db.close();
	}
	//check if this song is marked as favourite
	public boolean isFavourite(int id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String query = "SELECT id FROM "
				+"Audio WHERE "
				+ "favourite=1 AND id="+id+";";
		Cursor c = db.rawQuery(query,null);
		// True only when the row exists and has favourite=1; a missing id gives false.
		if(c.moveToFirst()) {
			c.close();
			db.close();
			return true;
		} else {
			c.close();
			db.close();
			return false;
		}
	}

	//all stored fields are fetched
	public ArrayList<SingleDataHolder> querySongs(String query) {
		ArrayList<SingleDataHolder> list = new ArrayList<SingleDataHolder>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Columns are looked up by name, so the query must return id, album_id, artist_id, name,
		// album, artist, time, url and av, as select * from Audio does.
		Cursor c = db.rawQuery(query, null);
		while(c.moveToNext()) {
			SingleDataHolder song = new SingleDataHolder();
			song.id = c.getInt(c.getColumnIndex("id"));
			song.albumId = c.getInt(c.getColumnIndex("album_id"));
			song.artistId = c.getInt(c.getColumnIndex("artist_id"));
			song.name = c.getString(c.getColumnIndex("name"));
			song.album = c.getString(c.getColumnIndex("album"));
			song.artist = c.getString(c.getColumnIndex("artist"));
			song.time = c.getString(c.getColumnIndex("time"));
			song.path = c.getString(c.getColumnIndex("url"));
			song.av = c.getInt(c.getColumnIndex("av"));
			list.add(song);
		}
		c.close();
		db.close();
		return list;
	}
	public ArrayList<SingleDataHolder> getAlbums(String query) {
		ArrayList<SingleDataHolder> list = new ArrayList<SingleDataHolder>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Columns are read by position, so the query must select them in this order; column 5 is
		// read as an int into Time, not into time.
		Cursor c = db.rawQuery(query, null);
		while(c.moveToNext()) {
			SingleDataHolder song = new SingleDataHolder();
			song.id = c.getInt(0);
			song.albumId = c.getInt(1);
			song.artistId = c.getInt(2);
			song.artist = c.getString(3);
			song.album = c.getString(4);
			song.Time = c.getInt(5);
			list.add(song);
		}
		c.close();
		db.close();
		return list;
	}
	public ArrayList<SingleDataHolder> getGroups(String query) {
		ArrayList<SingleDataHolder> list = new ArrayList<SingleDataHolder>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Only two positional columns are read: column 0 into id and column 1 into artist.
		Cursor c = db.rawQuery(query, null);
		while(c.moveToNext()) {
			SingleDataHolder song = new SingleDataHolder();
			song.id = c.getInt(0);
			song.artist = c.getString(1);
			list.add(song);
		}
		c.close();
		db.close();
		return list;
	}

	public void removeFromPlaylist(ArrayList<Integer> ids,
			String playlistName) {
		int size = ids.size();
		// Resolves the playlist's table through its display name before any delete runs. Each id
		// then deletes every row carrying that id in the table, duplicates included.
		String table = getPlaylistTable(playlistName);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		for(int i=0;i<size;i++) {
			String query = "delete from "+table+
					" where "+
					"id="+String.valueOf(ids.get(i));
			db.execSQL(query);
		}
		db.close();
	}

	public String getPlaylistTable(String name) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String query = "select table_name from "
				+"Playlist where "+
				"name='"+MediaUtils.escapeQuotes(name)+"';";
		Cursor c = db.rawQuery(query, null);
		// Stays empty when no playlist has this name, and that empty value is what gets returned.
		String table="";
		if(c.moveToFirst()) {
			table = c.getString(0);
		}
		db.close();
		c.close();
		return MediaUtils.escapeQuotes(table);
	}
	
	public void deletePlaylist(String name) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The name is escaped once and reused in both the lookup and the final delete.
		name = MediaUtils.escapeQuotes(name);
		String query = "select table_name FROM "
				+"Playlist WHERE "
				+"name='"+name+"';";
		Cursor c = db.rawQuery(query,null);
		String table = "";
		if(c.moveToFirst()) {
			table = c.getString(0);
		}
		// The playlist's table is dropped before its Playlist row is deleted, using the table_name
		// read above.
		query = "DROP TABLE "+table+";";
		db.execSQL(query);
		query = "delete from Playlist"
				+" where name='"+name+"';";
		db.execSQL(query);
		db.close();
		c.close();
	}

	public void updateSong(SingleDataHolder song,
			SingleDataHolder oldSong) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String query;
		// Rewrites the row found by oldSong.id with the new ids and path, while favourite, play
		// counts and the other columns stay as they were. Cached images keyed by the old ids are
		// then renamed to the new keys, and an image is deleted if its rename fails.
		if(oldSong.av==0) {
			query = "UPDATE Audio"
					+" SET id = "+song.id+" ,"
					+"album_id = "+song.albumId+" ,"
					+"artist_id = "+song.artistId+" ,"
					+"url = '"+MediaUtils.escapeQuotes(song.path)+"' WHERE "
					+"id = "+oldSong.id+";";
			db.execSQL(query);
			//update images if available
			File imToChangeBig = new File(MediaUtils.getBigImagePath(context,""+oldSong.albumId+"_"+oldSong.artistId));
			File imToChangeSmall = new File(MediaUtils.getSmallImagePath(context,""+oldSong.albumId+"_"+oldSong.artistId));
			if(imToChangeBig.exists()) {
				boolean renamed = imToChangeBig.renameTo(new File(MediaUtils.getBigImagePath(context,""+song.albumId+"_"+song.artistId)));
				if(!renamed)
					imToChangeBig.delete();
			}
			if(imToChangeSmall.exists()) {
				boolean renamed = imToChangeSmall.renameTo(new File(MediaUtils.getSmallImagePath(context,""+song.albumId+"_"+song.artistId)));
				if(!renamed)
					imToChangeSmall.delete();
			}
		} else {
			// For rows other than av=0, album_id is set from song.id, not from song.albumId.
			// Doubling each single quote keeps the path inside its SQL string literal.
			query = "UPDATE Audio"
					+" SET id = "+song.id+" ,"
					+"album_id = "+song.id+" ,"
					+"url = '"+song.path.replace("'","''")+"' WHERE "
					+"id = "+oldSong.id+";";
			db.execSQL(query);
			// Images for these rows are keyed by "v" plus albumId, matching the keys used in
			// deleteSong.
			File imToChangeBig = new File(MediaUtils.getBigImagePath(context,"v"+oldSong.albumId));
			File imToChangeSmall = new File(MediaUtils.getSmallImagePath(context,"v"+oldSong.albumId));
			if(imToChangeBig.exists()) {
				boolean renamed = imToChangeBig.renameTo(new File(MediaUtils.getBigImagePath(context,"v"+song.albumId)));
				if(!renamed)
					imToChangeBig.delete();
			}
			if(imToChangeSmall.exists()) {
				boolean renamed = imToChangeSmall.renameTo(new File(MediaUtils.getSmallImagePath(context,"v"+song.albumId)));
				if(!renamed)
					imToChangeSmall.delete();
			}
		}
	}
}
