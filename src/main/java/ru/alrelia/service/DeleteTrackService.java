/*
 * Deletes track files, one per name in the NAME_ARRAYLIST extra, from the music_files folder in
 * the app cache. A name whose resolved path falls outside that folder is skipped instead of
 * deleted.
 */
package ru.alrelia.service;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DeleteTrackService extends IntentService {

	private static final String FILE_DIR = "music_files";
	public static final String NAME_ARRAYLIST = "name_arraylist";

	public DeleteTrackService() {
		super("DeleteTrackService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ArrayList<String> filenames = intent.getStringArrayListExtra(NAME_ARRAYLIST);
		File directory = new File(getApplicationContext().getCacheDir(), FILE_DIR);

		for (String name : filenames) {
			File file = new File(getApplicationContext().getCacheDir(), FILE_DIR + "/" + name);
			if (isInsideDirectory(directory, file)) {
				file.delete();
			}
		}
	}

	private static boolean isInsideDirectory(File directory, File file) {
		try {
			// The appended separator stops a sibling folder such as music_files2 from matching.
			// Canonical paths resolve ".." segments, and any I/O failure counts as outside.
			String directoryPath = directory.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(directoryPath);
		} catch (IOException e) {
			return false;
		}
	}
}
