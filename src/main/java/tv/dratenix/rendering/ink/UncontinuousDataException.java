/*
 * Checked exception signalling that an update cannot apply because data between generations is
 * missing; MutableInkObjectDataSet.merge throws it.
 */
package tv.dratenix.rendering.ink;

public class UncontinuousDataException extends Exception
{
    public UncontinuousDataException() {}
    public UncontinuousDataException( String message ) { super(message); }
    public UncontinuousDataException( String message, Throwable throwable ) { super(message,throwable); }
    public UncontinuousDataException( Throwable throwable ) { super(throwable); }
}
