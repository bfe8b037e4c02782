package tv.dratenix.rendering.gl.ink;

import java.io.Closeable;

import tv.dratenix.rendering.ink.StrokePoint;

/**
 * 連続する点を受付けて、ストロークに反映させるインターフェース。
 */
public interface GLInkStrokeTracker extends Closeable {
	/**
	 * 点をストロークに追加する。
	 *
	 * @param point     ポイント。
	 * @return 受付可能を示すtrue。falseの場合が受付不可を示す。
	 */
	boolean tryPush(StrokePoint point);

	/**
	 * このトラッカーが内包しているストロークのドローワーを提供する。
	 *
	 * @return ストロークを描画するための情報。
	 */
	GLInkStrokeDrawer getDrawer();

	/**
	 * Hands the collected object to the caller, who then owns it.
	 */
	GLInkObject detach();

	@Override
	void close();
}
