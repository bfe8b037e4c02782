package tv.dratenix.promise;

import android.support.annotation.Nullable;

/**
 * Carries the caller's tag along a chain.
 */
public interface Tagged {
	/**
	 * The caller's object, handed unchanged to every step and to child chains.
	 */
	@Nullable
	Object getTag();
}
