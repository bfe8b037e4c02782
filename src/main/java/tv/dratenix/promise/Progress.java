package tv.dratenix.promise;

import android.support.annotation.Nullable;

/**
 * Progress of a piece of work: current on a 0..1000 scale, the raw counts and a message.
 */
public interface Progress {
	/**
	 * The scale is 0..1000, so a quarter of the work reads 250.
	 */
	int getCurrent();

	long getRawCurrent();

	long getRawMax();

	@Nullable
	String getMessage();

	double getPercentage();
}
