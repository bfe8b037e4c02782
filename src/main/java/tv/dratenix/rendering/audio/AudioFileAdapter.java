/*
 * Source of the current audio file, null when none, with observers registered to be told when it
 * changes.
 */
package tv.dratenix.rendering.audio;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface AudioFileAdapter {

	@Nullable
	AudioFile getAudioFile();

	void registerObserver(@NonNull AudioFileObserver observer);

	void unregisterObserver(@NonNull AudioFileObserver observer);

	void recycle();
}
