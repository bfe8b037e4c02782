package tv.dratenix.promise;

/**
 * What a for-each step tells the loop: go on with the next item, or stop.
 */
public enum ForEachOp {
	CONTINUE,
	/**
	 * Stops the loop at this item, so no later item reaches a step.
	 */
	BREAK
}
