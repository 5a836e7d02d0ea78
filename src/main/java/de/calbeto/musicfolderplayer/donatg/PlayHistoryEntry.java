/*
 * Plain record of one played item: the browse entry, the file position within it, a timestamp, and
 * whether favorites or a playlist was playing, and which one; toString prints every field.
 */
package de.calbeto.musicfolderplayer.donatg;

public class PlayHistoryEntry {
	public BrowseEntry listEntity;
	public int filePosition;
	public long timestamp;
	
	public boolean favoritesPlaying;
	public boolean playlistPlaying;
	public BrowseEntry playingPlaylist;

    @Override
    public String toString() {
        return "PlayHistoryEntry{" +
                "listEntity=" + listEntity +
                ", filePosition=" + filePosition +
                ", timestamp=" + timestamp +
                ", isFavoritesPlaying=" + favoritesPlaying +
                ", isPlaylistPlaying=" + playlistPlaying +
                ", playingPlaylist=" + playingPlaylist +
                '}';
    }
}
