/*
 * Paints an ink data set: the optional base strokes first, then the current contents, so the
 * contents appear on top. onReset builds the source transform from the content size, the data
 * set's size and the canvas size, and marks the layer dirty. onNextFrame reports that flag, and
 * onDrawFrame applies the combined transform once, inflates and draws each object, then clears the
 * flag.
 */
package tv.dratenix.rendering.layers;

import tv.dratenix.rendering.ink.InkObject;
import tv.dratenix.rendering.ink.InkObjectData;
import tv.dratenix.rendering.ink.InkObjectDataSet;
import tv.dratenix.utils.ScaleTranslation;

public final class InstantInkLayer
extends BaseLayer<CanvasProxy>
{
    private final float mContentWidth;
    private final float mContentHeight;
    private final InkObjectDataSet mDataSet;

    private boolean mIsReadied;
    private boolean mIsDirty;

    private ScaleTranslation mSourceTransform;

    public InstantInkLayer(
            final float contentWidth,
            final float contentHeight,
            final InkObjectDataSet dataSet) {
        mContentWidth = contentWidth;
        mContentHeight = contentHeight;
        mDataSet = dataSet;
    }

    @Override
    public boolean isReadied() {
        return mIsReadied;
    }

    @Override
    protected void onInvalidate() {
        mIsReadied = false;
    }

    @Override
    protected void onReset(final long frameTime, final CanvasProxy canvasProxy) {
        // Depends on the canvas size, which is only available from the proxy, so it is recomputed
        // on every reset rather than in the constructor.
        mSourceTransform = InkUtils.canvasToLayer(
                mContentWidth,
                mContentHeight,
                mDataSet.getWidth(),
                mDataSet.getHeight(),
                canvasProxy.getWidth(),
                canvasProxy.getHeight());
        mIsDirty = true;
        mIsReadied = true;
    }

    @Override
    protected boolean onNextFrame(final long frameTime, final CanvasProxy canvasProxy, final boolean inTransition) {
        return mIsDirty;
    }

    @Override
    protected boolean onPrepareFrame(
            final long frameTime,
            final CanvasProxy canvasProxy,
            final ScaleTranslation model) {
        return true;
    }

    @Override
    protected boolean onDrawFrame(
            final long frameTime,
            final CanvasProxy canvasProxy,
            final ScaleTranslation model) {
        // The source transform is combined with the viewport model through multiply, and this
        // single translate-then-scale applies to every object drawn below.
        final ScaleTranslation concatModel = mSourceTransform.multiply(model);
        canvasProxy.getCanvas().translate(concatModel.translateX, concatModel.translateY);
        canvasProxy.getCanvas().scale(concatModel.scaleX, concatModel.scaleY);
        // Base objects are drawn only when the data set does not ignore them and tryGetBase
        // returns a collection; a null result skips the base without error.
        if (!mDataSet.isIgnoreBase()) {
            final Iterable<InkObjectData> base = mDataSet.tryGetBase();
            if (base != null) {
                for (final InkObjectData objectData : base) {
                    final InkObject inkObject = objectData.inflate();
                    // Objects whose inflate returns null are skipped rather than aborting the
                    // frame.
                    if (inkObject == null)
                        continue;
                    inkObject.drawTo(canvasProxy.getCanvas());
                }
            }
        }
        for (final InkObjectData objectData : mDataSet.getContents()) {
            final InkObject inkObject = objectData.inflate();
            if (inkObject == null)
                continue;
            inkObject.drawTo(canvasProxy.getCanvas());
        }
        mIsDirty = false;
        return true;
    }

    @Override
    protected void onEndFrame() {
        // DO NOTHING
    }
}
