package tv.dratenix.promise.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.Response;

/**
 * A response whose body was written to a file.
 */
public class ResponseFile extends ResponseUnit {
	@NonNull
	private final File mFile;
	@Nullable
	private final MediaType mContentType;

	/**
	 * The content type is given by the reader and taken from the body. It is null when the
	 * response had no body.
	 */
	public ResponseFile(@NonNull Response response, @NonNull File file, @Nullable MediaType contentType) {
		super(response);
		mFile = file;
		mContentType = contentType;
	}

	@NonNull
	public File getFile() {
		return mFile;
	}

	@Nullable
	public MediaType getContentType() {
		return mContentType;
	}
}
