package tv.dratenix.promise;

/**
 * Parameters of one for-each step: the item, the operand threaded through every step, and the
 * loop's counter (moved only by the steps).
 */
public interface ForEachParams<T, TOperand> extends EntryParams {
	T getValue();

	/**
	 * One operand object goes to every step of one loop.
	 */
	TOperand getOperand();
}
