package de.calbeto.musicfolderplayer.donatg;

/**
 * Holder for session data; AppState only declares a field of this type.
 */
public class SessionInfo {
}
