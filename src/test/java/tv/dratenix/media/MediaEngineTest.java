package tv.dratenix.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaEngineTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void fileWithoutAPlayableTrackIsUnsupportedMedia() throws Exception {
		File file = folder.newFile("notes.txt");
		Files.write(file.toPath(), "not a clip".getBytes(StandardCharsets.UTF_8));
		try {
			// A text file has no playable track, so the call must throw. close() only runs if it
			// opens anyway.
			MediaEngine.fromFile("clip", file, null, false, true).close();
			fail();
		} catch (UnsupportedMediaFormatException e) {
			// The extension and the audio flag are what the app's message names.
			assertEquals(".txt", e.getFileExtension());
			assertTrue(e.isAudioOnly());
			// The message wraps the extension: "UNSUPPORTED(.txt)".
			assertEquals("UNSUPPORTED(.txt)", e.getMessage());
		}
	}
}
