package com.allenix.tv.screens;

import com.allenix.tv.data.Library;
import com.allenix.tv.data.MediaItem;
import com.allenix.tv.ui.Backdrop;

/**
 * What a screen needs from its container: navigation, playback, the shared backdrop, the library
 * and status feedback.
 */
public interface Host {

    /** Open a title's page. */
    void openDetails(MediaItem item);

    /** Start playback of a title or episode. */
    void play(MediaItem item, int season, int episode, int totalEpisodes,
            String episodeTitle);

    /** Navigate to a section by id. */
    void navigate(String id);

    /** The shared backdrop. */
    Backdrop backdrop();

    Library library();

    void setLoading(boolean loading);

    void message(String text);
}
