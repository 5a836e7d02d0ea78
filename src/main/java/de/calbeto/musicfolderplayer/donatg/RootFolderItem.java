/*
 * Plain pair of a display name and a path for one root folder row.
 */
package de.calbeto.musicfolderplayer.donatg;

/**
 * One row of RootFoldersActivity: the shown name and the folder path.
 */
public class RootFolderItem {
	public String name;
	public String path;
}
