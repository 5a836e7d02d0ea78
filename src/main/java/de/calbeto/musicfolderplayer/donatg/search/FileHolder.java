/*
 * Pairs a search hit's File with its display name, which is the file's last path segment.
 */
package de.calbeto.musicfolderplayer.donatg.search;

import android.content.Context;

import java.io.File;

/**
 * A search hit's file with the name shown for it.
 */
public class FileHolder {

    private File file;

    public FileHolder(File file, Context context) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }
}
