/*
 * A Layer that can also show a progress message or an error, and clear either.
 */
package tv.dratenix.rendering.layers;

import android.support.annotation.Nullable;

public interface MessageLayer<TRenderContext extends RenderContext>
    extends Layer<TRenderContext>
{
    void clearMessage();

    void setProgressMessage(double percentage, @Nullable String message);

    void setError(Throwable exception);
}
