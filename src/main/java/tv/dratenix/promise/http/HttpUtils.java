package tv.dratenix.promise.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;

/**
 * Status checks and the mapping between file extensions (with their dot, as ".png") and content
 * types.
 */
public final class HttpUtils {
	/**
	 * Used when the extension is null or not in the table.
	 */
	private static final String OCTET_STREAM = "application/octet-stream";
	/** Extension to content type; the first extension of a type is the one a type maps back to. */
	private static final Map<String, String> CONTENT_TYPES = new LinkedHashMap<>();

	static {
		// Insertion order matters: image/jpeg maps back to ".jpg" because ".jpg" is put before
		// ".jpeg" and ".jpe".
		CONTENT_TYPES.put(".png", "image/png");
		CONTENT_TYPES.put(".jpg", "image/jpeg");
		CONTENT_TYPES.put(".jpeg", "image/jpeg");
		CONTENT_TYPES.put(".jpe", "image/jpeg");
		CONTENT_TYPES.put(".gif", "image/gif");
		CONTENT_TYPES.put(".webp", "image/webp");
		CONTENT_TYPES.put(".bmp", "image/bmp");
		CONTENT_TYPES.put(".pdf", "application/pdf");
		CONTENT_TYPES.put(".mp4", "video/mp4");
		CONTENT_TYPES.put(".mov", "video/quicktime");
		CONTENT_TYPES.put(".mkv", "video/x-matroska");
		CONTENT_TYPES.put(".m4a", "audio/mp4");
		CONTENT_TYPES.put(".mp3", "audio/mpeg");
		CONTENT_TYPES.put(".aac", "audio/aac");
		CONTENT_TYPES.put(".wav", "audio/wav");
		CONTENT_TYPES.put(".ogg", "audio/ogg");
		CONTENT_TYPES.put(".json", "application/json");
		CONTENT_TYPES.put(".txt", "text/plain");
		CONTENT_TYPES.put(".zip", "application/zip");
	}

	private HttpUtils() {
	}

	/** The content type to send a file with this extension as; an unknown one is sent as bytes. */
	@Nullable
	public static MediaType getContentType(@Nullable String extension) {
		// The extension must include its dot: "png" is unknown and gives application/octet-stream.
		// Lowercasing uses Locale.US, so ".PNG" matches whatever the device locale is.
		final String type = extension == null ? null : CONTENT_TYPES.get(extension.toLowerCase(Locale.US));
		return MediaType.parse(type != null ? type : OCTET_STREAM);
	}

	/**
	 * The extension to store a downloaded body under: that of the file name in
	 * Content-Disposition, else the one of its content type, else "".
	 */
	@NonNull
	public static String getContentFileExtension(@Nullable Headers headers, @Nullable MediaType contentType) {
		final HttpContentDisposition disposition = headers == null ? null : HttpContentDisposition.tryParse(headers.get("Content-Disposition"));
		if (disposition != null) {
			// The filename* value is preferred over filename when both are present.
			final String name = disposition.getFileNameStar() != null ? disposition.getFileNameStar() : disposition.getFileName();
			final int dot = name == null ? -1 : name.lastIndexOf('.');
			// A dot followed by '/' belongs to a directory, so "a.b/c" yields no extension.
			// "report.PDF" gives ".pdf", and "x.tar.gz" gives ".gz".
			if (dot >= 0 && name.indexOf('/', dot) < 0) {
				return name.substring(dot).toLowerCase(Locale.US);
			}
		}
		if (contentType != null) {
			// Parameters are dropped, so "application/json; charset=utf-8" matches ".json".
			final String type = contentType.type() + "/" + contentType.subtype();
			for (Map.Entry<String, String> entry : CONTENT_TYPES.entrySet()) {
				if (entry.getValue().equals(type)) {
					return entry.getKey();
				}
			}
		}
		return "";
	}

	/** Throws when the status is outside 2xx. */
	public static void ensureSuccessStatusCode(@NonNull ResponseUnit response) throws HttpResponseException {
		if (!response.isSuccessful()) {
			throw new HttpResponseException(response);
		}
	}

	/** Whether the same request may succeed later: a timeout, throttling or a server that is down or busy. */
	public static boolean canRetry(int code) {
		// Any other status, 501 included, is not retried.
		switch (code) {
			case 408:
			case 429:
			case 500:
			case 502:
			case 503:
			case 504:
				return true;
			default:
				return false;
		}
	}
}
