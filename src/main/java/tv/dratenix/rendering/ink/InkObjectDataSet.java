package tv.dratenix.rendering.ink;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface InkObjectDataSet {
	float getWidth();
	float getHeight();
	/**
	 * Contents with every garbage id removed, in their original order.
	 */
	Iterable<InkObjectData> trimContents();
	boolean isEmpty();
	long getGeneration();
	/**
	 * -1 when no base generation is known.
	 */
	long getBaseGeneration();
	boolean isDirty();

	/**
	 * @return foreground contents
	 */
	@NonNull
	Iterable<InkObjectData> getContents();

	/**
	 * @return foreground garbage
	 */
	@Nullable
	Iterable<String> tryGetGarbage();

	/**
	 * @return whether to entirely ignore background contents and garbage
	 */
	boolean isIgnoreBase();

	/**
	 * @return background
	 */
	@Nullable
	Iterable<InkObjectData> tryGetBase();
}
