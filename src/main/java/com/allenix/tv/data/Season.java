package com.allenix.tv.data;

/** A TV season as listed in TMDB's seasons array. */
public class Season {
    /**
     * Tmdb.seasons builds these only when both number and episodeCount are above zero, so season 0
     * never appears.
     */
    public final int number;
    public final int episodeCount;

    public Season(int number, int episodeCount) {
        this.number = number;
        this.episodeCount = episodeCount;
    }
}
