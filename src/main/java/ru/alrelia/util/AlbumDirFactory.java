package ru.alrelia.util;

import android.os.Environment;

import java.io.File;

/**
 * Folder for the camera photos: the album inside the public pictures folder.
 */
public class AlbumDirFactory {

    public File getAlbumStorageDir(String albumName) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
    }
}
