/*
 * Keeps only the last playlist it was handed, in a volatile static field that other threads see;
 * loading and expanding both just replace it.
 */
package com.raltemex.ceramahhabibluthfioffline;

/**
 * The audio side of the playlist manager: it serves the playlist it was last handed. No player is
 * part of this project.
 */
final class AudioService
{
    static volatile Playlist playlist;

    private AudioService()
    {
    }

    static void onPlaylistLoaded(Playlist playlist)
    {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist)
    {
        AudioService.playlist = playlist;
    }
}
