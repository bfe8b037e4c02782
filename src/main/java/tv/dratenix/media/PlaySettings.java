/*
 * Immutable snapshot of whether playback runs, whether a scrub is in progress, and a generation
 * counter. Each transition returns a new snapshot, or null when it would change nothing, except
 * togglePlay, which always returns one. The generation grows by one each time playing or seeking
 * is entered and stays the same on pause and on end of seeking. A changed generation therefore
 * marks a fresh play or seek session.
 */
package tv.dratenix.media;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class PlaySettings {

    final boolean isPlaying;

    final boolean isSeeking;

    final int generation;

    public PlaySettings(boolean isPlaying, boolean isSeeking, int generation) {
        this.isPlaying = isPlaying;
        this.isSeeking = isSeeking;
        this.generation = generation;
    }

    @NonNull
    public PlaySettings togglePlay() {
        if(isPlaying) {
            return new PlaySettings(false, this.isSeeking, generation);
        }
        return new PlaySettings(true, this.isSeeking, generation + 1);
    }

    @Nullable
    public PlaySettings play() {
        if(isPlaying) {
            return null;
        }
        return new PlaySettings(true, this.isSeeking, generation + 1);
    }

    @Nullable
    public PlaySettings pause() {
        if(!isPlaying) {
            return null;
        }
        return new PlaySettings(false, this.isSeeking, generation);
    }

    @Nullable
    public PlaySettings beginSeeking() {
        if(isSeeking) {
            return null;
        }
        return new PlaySettings(this.isPlaying, true, generation + 1);
    }

    @Nullable
    public PlaySettings endSeeking() {
        if(!isSeeking) {
            return null;
        }
        return new PlaySettings(this.isPlaying, false, generation);
    }
}
