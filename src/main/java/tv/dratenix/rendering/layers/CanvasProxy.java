package tv.dratenix.rendering.layers;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.Map;

/**
 * 描画に必要なリソースを備えたオブジェクトを表すインタフェースです。
 *
 */
public interface CanvasProxy extends RenderContext {
	/**
	 * 識別子と共有オフスクリーン画像のマップです。
	 */
	Map<String, Bitmap> getSharedOffscreens();

	/**
	 * オフスクリーン描画API
	 */
	Canvas getCanvas();
}
