package tv.dratenix.promise.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A Content-Disposition header value: its type and file names. fileNameStar is the RFC 5987
 * filename* parameter, decoded.
 */
public final class HttpContentDisposition {
	@NonNull
	private final String mType;
	@Nullable
	private String mFileName;
	@Nullable
	private String mFileNameStar;

	private HttpContentDisposition(@NonNull String type) {
		mType = type;
	}

	@NonNull
	public String getType() {
		return mType;
	}

	@Nullable
	public String getFileName() {
		return mFileName;
	}

	@Nullable
	public String getFileNameStar() {
		return mFileNameStar;
	}

	/** Null when there is no value or it has no type. */
	@Nullable
	public static HttpContentDisposition tryParse(@Nullable String value) {
		if (value == null) {
			return null;
		}
		// For example, attachment; filename="a;b.txt" gives type attachment and file name a;b.txt.
		final String[] parts = splitParameters(value);
		// Empty input, or input starting with a semicolon, has no type.
		if (parts[0].isEmpty()) {
			return null;
		}
		final HttpContentDisposition disposition = new HttpContentDisposition(parts[0].toLowerCase(Locale.US));
		// A repeated parameter overwrites the earlier one, and parts without = are skipped.
		for (int i = 1; i < parts.length; i++) {
			final int eq = parts[i].indexOf('=');
			if (eq < 0) {
				continue;
			}
			// Parameter names match without regard to case.
			final String name = parts[i].substring(0, eq).trim().toLowerCase(Locale.US);
			final String raw = parts[i].substring(eq + 1).trim();
			if (name.equals("filename")) {
				disposition.mFileName = unquote(raw);
			} else if (name.equals("filename*")) {
				disposition.mFileNameStar = decodeExtValue(unquote(raw));
			}
		}
		return disposition;
	}

	/** Splits on the semicolons outside quotes. */
	@NonNull
	private static String[] splitParameters(@NonNull String value) {
		final ArrayList<String> parts = new ArrayList<>();
		final StringBuilder part = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			if (c == '"') {
				// The quote itself stays in the part, and unquote strips it later.
				quoted = !quoted;
			} else if (c == '\\' && quoted && i + 1 < value.length()) {
				part.append(c).append(value.charAt(++i));
				continue;
			} else if (c == ';' && !quoted) {
				parts.add(part.toString().trim());
				part.setLength(0);
				continue;
			}
			part.append(c);
		}
		// The last part is added even when empty, so the array always has at least one element.
		parts.add(part.toString().trim());
		return parts.toArray(new String[0]);
	}

	@NonNull
	private static String unquote(@NonNull String value) {
		// Only a value that both starts and ends with a quote is unquoted.
		if (value.length() < 2 || value.charAt(0) != '"' || value.charAt(value.length() - 1) != '"') {
			return value;
		}
		return value.substring(1, value.length() - 1).replaceAll("\\\\(.)", "$1");
	}

	/** charset'language'percent-encoded, as in UTF-8''a%20b.png; null when it does not decode. */
	@Nullable
	private static String decodeExtValue(@NonNull String value) {
		final int first = value.indexOf('\'');
		final int second = first < 0 ? -1 : value.indexOf('\'', first + 1);
		if (second < 0) {
			return null;
		}
		try {
			// An unknown or empty charset name throws IllegalArgumentException, which gives null.
			final Charset charset = Charset.forName(value.substring(0, first));
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int i = second + 1; i < value.length(); i++) {
				final char c = value.charAt(i);
				// A % with fewer than two characters after it is kept as it is. Bad hex throws
				// NumberFormatException, which gives null.
				if (c == '%' && i + 2 < value.length()) {
					bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
					i += 2;
				} else {
					bytes.write(c);
				}
			}
			return new String(bytes.toByteArray(), charset);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
