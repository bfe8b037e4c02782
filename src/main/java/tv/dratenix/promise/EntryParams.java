package tv.dratenix.promise;

import android.support.annotation.NonNull;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Parameters of a step run once per round of a loop; index is the loop's own counter, shared by
 * every round and by the until check, and moved only by them.
 */
public interface EntryParams extends ExecutionContext {
	/**
	 * The same counter object serves every round of one loop, and it is never null.
	 */
	@NonNull
	AtomicInteger getIndex();
}
