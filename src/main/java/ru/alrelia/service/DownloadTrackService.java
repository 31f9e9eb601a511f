/*
 * Downloads the songs in the SONGS extra one after another into music_files in the app cache, and
 * broadcasts progress after each completed file. Duration, byte and song totals are kept in
 * instance fields across every intent this instance handles. A START state is broadcast at
 * creation and FINISH at destruction. On destruction the batch is either saved as a LoadedItem or
 * handed to DeleteTrackService. Another thread can halt the loop between songs through the static
 * setShouldContinue.
 */
package ru.alrelia.service;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;

import ru.alrelia.data.GenericStream;
import ru.alrelia.data.LoadedItem;
import ru.alrelia.data.Song;
import ru.alrelia.util.ModelDelegate;
import ru.alrelia.util.SettingsHelper;
import ru.alrelia.util.Utilities;

public class DownloadTrackService extends IntentService {

	public static final String DOWNLOAD_BROADCAST = "ru.radio.dorogka.DOWNLOAD_BROADCAST";
	public static final String TRACKS_DOWNLOADED_BROADCAST = "ru.radio.dorogka.TRACKS_DOWNLOADED_BROADCAST";
	public static final String STATE_DOWNLOAD_BROADCAST = "ru.radio.dorogka.STATE_DOWNLOAD_BROADCAST";
	public static final String SONGS = "songs";
	public static final String MINUTES_DOWNLOADED_RESPONSE = "minutes_downloaded_response";
	public static final String MB_DOWNLOADED_RESPONSE = "mb_downloaded_response";
	public static final String TRACKS_DOWNLOADED_RESPONSE = "tracks_downloaded_response";
	public static final String STREAM = "stream";
	public static final String FILE_DIR = "music_files";
	public static final String STATE = "state";
	public static final String START_DOWNLOAD = "START_DOWNLOAD";
	public static final String FINISH_DOWNLOAD = "FINISH_DOWNLOAD";
	public static final String ERROR = "ERROR";

	private String mFilePath;
	private ArrayList<LoadedItem> mLoadedItems;
	private GenericStream mStream;
	/**
	 * The sum of mark spans, added before each download starts, so a song whose download then
	 * fails still counts.
	 */
	private int mStreamDuration = 0;
	/**
	 * Bytes of downloaded files, converted to megabytes for broadcasts and LoadedItem.
	 */
	private int mMemoryCapacity = 0;
	/**
	 * Songs whose download finished. In onDestroy their count decides whether the batch is kept or
	 * deleted.
	 */
	private ArrayList<Song> mSongsFiles = new ArrayList<Song>();

	/**
	 * Static and volatile so a call from another thread is seen here. It is read once per song, so
	 * a file already in progress still completes.
	 */
	private static volatile boolean shouldContinue = true;

	public DownloadTrackService() {
		super("DownloadTrackService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Sent from onCreate, so it goes out once per service instance, not once per intent.
		sendBroadcast(STATE_DOWNLOAD_BROADCAST, START_DOWNLOAD);
	}

	@Override
	public void onDestroy() {
		// An IntentService is destroyed after its queue empties, so this wraps up every intent the
		// instance handled. Two or fewer finished songs: files are deleted. Three or more: they
		// are recorded.
		if (mSongsFiles != null && mSongsFiles.size() > 0) {
			// Too few tracks to keep: remove the downloaded files again
			if (mSongsFiles.size() <= 2) {
				ArrayList<String> mp4s = new ArrayList<String>();
				for (Song song : mSongsFiles) {
					mp4s.add(song.getFile_mp4());
				}
				Intent intent = new Intent(this, DeleteTrackService.class);
				intent.putExtra(DeleteTrackService.NAME_ARRAYLIST, mp4s);
				startService(intent);
			} else {
				LoadedItem loadedItem = new LoadedItem();
				loadedItem.setStream(mStream);
				loadedItem.setData(mSongsFiles);
				loadedItem.setDate(new Date());
				loadedItem.setDuration(Utilities.millsToMinutes(mStreamDuration));
				loadedItem.setMemoryCapacity(Utilities.bytesToMb(mMemoryCapacity));
				
				// Appends to the list read in initData, then writes it back to ModelDelegate
				// before persisting.
				mLoadedItems.add(loadedItem);
				ModelDelegate.setLoadedItems(mLoadedItems);
				SettingsHelper.saveLoadedItems(this);
			}
		}

		sendBroadcast(STATE_DOWNLOAD_BROADCAST, FINISH_DOWNLOAD);
		
		Intent intent = new Intent("ru.alrelia.download_finish_receiver");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);

		super.onDestroy();
	}

	/**
	 * Runs at the start of each intent. A null saved list becomes empty so that onDestroy can
	 * append to it.
	 */
	private void initData() {
		mStream = ModelDelegate.getCurrentStream();
		mLoadedItems = ModelDelegate.getLoadedItems();
		if (mLoadedItems == null) {
			mLoadedItems = new ArrayList<>();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		initData();
		// Resets the flag so a stop request from an earlier batch does not cancel this one.
		setShouldContinue(true);

		ArrayList<Song> songs = intent.getParcelableArrayListExtra(SONGS);

		try {
			int trackCount = 0;
			for (Song song : songs) {
				if (shouldContinue) {
					trackCount++;
					
					String fileName = song.getFile_mp4();
					String[] current_marks = song.getMarks().split(",");

					int duration = 0;
					if (current_marks.length >= 2) {
						// Duration is the last mark minus the first: marks "0,1500,240000" give
						// 240000, while fewer than two marks give 0. A non-numeric mark throws,
						// ending the batch with ERROR.
						duration = Integer.parseInt(current_marks[current_marks.length - 1]) - Integer.parseInt(current_marks[0]);
					}
					mStreamDuration += duration;

					File file = new File(getApplicationContext().getCacheDir(), FILE_DIR + "/" + fileName);
					// Rejects names that resolve outside music_files, for example names containing
					// "../", before anything is written. The IOException ends the batch with an
					// ERROR broadcast.
					if (!isInsideDirectory(new File(getApplicationContext().getCacheDir(), FILE_DIR), file)) {
						throw new IOException("Invalid file name: " + fileName);
					}
					file.setReadable(true, false);
					createParentDirectories(file);
					
					mFilePath = file.getPath();
					
					URL url = new URL("http://files.radio-media.example/" + fileName);
					
					URLConnection connection = url.openConnection();
					connection.connect();
					int fileLength = connection.getContentLength();
					
					InputStream input = new BufferedInputStream(connection.getInputStream());
					OutputStream output = new FileOutputStream(mFilePath);

					byte[] data = new byte[1024];
					long total = 0;
					int count;
					while ((count = input.read(data)) != -1) {
						total += count;
						output.write(data, 0, count);
					}
					// Without a Content-Length header the length is -1: the bytes read count then
					mMemoryCapacity += fileLength < 0 ? total : fileLength;

					output.flush();
					output.close();
					input.close();

					// A song is recorded only after its whole stream has been copied and closed.
					mSongsFiles.add(song);
					// trackCount equals the number of finished songs here, because any failure
					// leaves the loop.
					tracksDownloadedBroadcast(trackCount, Utilities.millsToMinutes(mStreamDuration), Utilities.bytesToMb(mMemoryCapacity));
				} else {
					// A stop request ends the batch; onDestroy then keeps or deletes whatever has
					// finished.
					stopSelf();
					return;
				}
			}
		} catch (Exception e) {
			// Any failure ends the whole batch. Songs already finished stay in mSongsFiles for
			// onDestroy.
			sendBroadcast(STATE_DOWNLOAD_BROADCAST, ERROR);
		}
	}

	public static synchronized void setShouldContinue(boolean shouldContinue) {
		DownloadTrackService.shouldContinue = shouldContinue;
	}

	private void sendBroadcast(String action, String state) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATE, state);
		sendBroadcast(intent);
	}

	/**
	 * Stores the progress in ModelDelegate and also broadcasts the same three values.
	 */
	private void tracksDownloadedBroadcast(int tracks, int minutes, int memoryCapacity) {
		ModelDelegate.setTracksDownloaded(tracks);
		ModelDelegate.setTimeDownloaded(minutes);
		ModelDelegate.setMbDownloaded(memoryCapacity);

		Intent intent = new Intent();
		intent.setAction(TRACKS_DOWNLOADED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(TRACKS_DOWNLOADED_RESPONSE, tracks);
		intent.putExtra(MINUTES_DOWNLOADED_RESPONSE, minutes);
		intent.putExtra(MB_DOWNLOADED_RESPONSE, memoryCapacity);
		sendBroadcast(intent);
	}

	private static boolean isInsideDirectory(File directory, File file) {
		try {
			String directoryPath = directory.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(directoryPath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Creates any missing folders above the file. If the folders cannot be created, the error
	 * surfaces when FileOutputStream opens the path.
	 */
	private static void createParentDirectories(File inFile) {
		if (inFile != null) {
			File parent = inFile.getParentFile();
			if (parent != null) {
				if (!parent.exists()) {
					parent.mkdirs();
				}
			}
		}
	}
}
