/*
 * Checked exception that carries only a message for a failed deletion.
 */
package de.calbeto.musicfolderplayer.donatg;

/**
 * Thrown when a file or folder cannot be deleted.
 */
public class FileDeletionException extends Exception {
	public FileDeletionException(String message) {
		super(message);
	}
}
