/*
 * Interface through which the ink layer restores and stores its data set and reads content and
 * canvas sizes.
 */
package tv.dratenix.rendering.layers;

import android.support.annotation.Nullable;

import tv.dratenix.rendering.ink.InkObjectDataSet;

/**
 * 描画のためのレイヤのデータソースです。
 */
public interface InkLayerSource {
    @Nullable
    InkObjectDataSet tryRestore();

    void store(InkObjectDataSet dataSet);

    float getContentWidth();

    float getContentHeight();

    float getCanvasWidth();

    float getCanvasHeight();
}
