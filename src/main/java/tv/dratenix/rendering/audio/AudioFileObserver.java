/*
 * Callback fired when an adapter's audio file changes; handlers may throw IOException.
 */
package tv.dratenix.rendering.audio;

import java.io.IOException;

public interface AudioFileObserver {
	void onAudioFileChanged() throws IOException;
}
