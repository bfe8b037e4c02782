package tv.dratenix.rendering.gl.ink;

import android.graphics.Color;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import tv.dratenix.rendering.NativeContext;
import tv.dratenix.rendering.gl.core.GLSprite;
import tv.dratenix.rendering.ink.InkObjectData;
import tv.dratenix.rendering.ink.InkStrokeData;
import tv.dratenix.rendering.ink.InkTool;
import tv.dratenix.utils.ScaleTranslation;

/**
 * このクラスは幅が変化するストローク（線）を描画するための機能を提供する。
 */
public class GLInkStroke implements GLInkObject {
	/**
	 * Several GLInkStroke instances can share one native handle; each closes independently and the
	 * last one frees it.
	 */
	private final SharedData mSharedData;
	private final AtomicBoolean mIsClosed = new AtomicBoolean();

	/**
	 * 共有される情報を保持したデータクラス。
	 */
	private static class SharedData {
		private final InkTool mTool;
		private final int mColor;

		private String mId;
		private int mPointCount;
		private float mWidth;
		private long mHandle;

		private AtomicInteger mSharedCount;

		SharedData(
			String id, InkTool tool, int color, int pointCount, float width, long handle
		) {
			mTool = tool;
			mColor = color;
			mId = id;
			mPointCount = pointCount;
			mWidth = width;
			mHandle = handle;

			// Starts at one for the instance that created the data.
			mSharedCount = new AtomicInteger(1);
		}

		void addRef() {
			// Once the count has reached zero the native handle is gone, so reviving the data is
			// refused; the increment is undone before throwing.
			if(mSharedCount.getAndIncrement() <= 0) {
				mSharedCount.decrementAndGet();
				throw new NullPointerException();
			}
		}

		int release() {
			return mSharedCount.decrementAndGet();
		}

		int getPaintColor() {
			switch (mTool) {
			case ERASER:
				return Color.TRANSPARENT;
			case HIGHLIGHTER:
				// The highlighter keeps the colour but fixes alpha at 127, about half opacity,
				// regardless of the input alpha.
				return Color.argb(127, Color.red(mColor), Color.green(mColor), Color.blue(mColor));
			default:
				return mColor;
			}
		}
	}

	/**
	 * 指定したインクツールと色で、空の線を作成する。
	 *
	 * @param id      新しい線のID。
	 * @param tool    ストロークを描画するために使用されるインクツール。
	 * @param color   線の色。
	 */
	public GLInkStroke(String id, InkTool tool, int color) {
		// Holds a native resource from the start; close() must be called to free it.
		mSharedData = new SharedData(id, tool, color, 0, 0, nativeCreate());
	}

	/**
	 * 指定したインクツールと色で、空の線を作成する。
	 *
	 * @param tool    ストロークを描画するために使用されるインクツール。
	 * @param color   線の色。
	 */
	public GLInkStroke(InkTool tool, int color) {
		this(UUID.randomUUID().toString(), tool, color);
	}

	private GLInkStroke(String id, InkTool tool, int color,
	                    int pointCount, long handle)
	{
		mSharedData = new SharedData(id, tool, color, pointCount, 0, handle);
	}

	private GLInkStroke(String id, InkTool tool, int color,
	                    int pointCount, float width, long handle)
	{
		mSharedData = new SharedData(id, tool, color, pointCount, width, handle);
	}

	private GLInkStroke(SharedData sharedData) {
		mSharedData = sharedData;
		// Sharing raises the count, so every shared copy must be closed separately.
		mSharedData.addRef();
	}

	/**
	 * 指定したインクツールと色で、以前に保存された幅が一定の(constant width)な
	 * ストロークを読み込む。
	 *
	 * @param id      新しい線のID。
	 * @param tool    ストロークを描画するために使用されるインクツール。
	 * @param color   線の色。
	 * @param width   線の幅。
	 * @param data    {@link #saveConstantWidthStroke()}によって保存したバイナリー。
	 * @return 新しい線。
	 */
	public static GLInkStroke loadConstantWidthStroke(
		String id, InkTool tool, int color, float width, byte[] data)
	{
		// 1点あたり8バイト
		final int pointCount = data.length / 8;
		final long handle = nativeLoadConstantWidthStroke(width, data);
		return new GLInkStroke(id, tool, color, pointCount, width, handle);
	}

	/**
	 * 指定したインクツールと色で、以前に保存された幅が可変の(variable width)な
	 * ストロークを読み込む。
	 *
	 * @param id      新しい線のID。
	 * @param tool    ストロークを描画するために使用されるインクツール。
	 * @param color   線の色。
	 * @param data    {@link #saveVariableWidthStroke()}によって保存したバイナリー。
	 * @return 新しい線。
	 */
	public static GLInkStroke loadVariableWidthStroke(
		String id, InkTool tool, int color, byte[] data)
	{
		// 1点あたり12バイト
		final int pointCount = data.length / 12;
		final long handle = nativeLoadVariableWidthStroke(data);
		return new GLInkStroke(id, tool, color, pointCount, handle);
	}

	public void close() {
		// Idempotent: only the first close on this instance releases its share, so double close
		// cannot over-decrement.
		if(mIsClosed.getAndSet(true)) {
			return;
		}
		if(mSharedData.release() == 0) {
			nativeClose(mSharedData.mHandle);
		}
	}

	/**
	 * ネイティブ側のストロークのハンドルを取得する。
	 *
	 * @return  ネイティブハンドル。
	 */
	public long getHandle() {
		return mSharedData.mHandle;
	}

	public boolean isClosed() {
		return mIsClosed.get();
	}

	public String getId() {
		return mSharedData.mId;
	}

	public InkTool getTool() {
		return mSharedData.mTool;
	}

	public int getColor() {
		return mSharedData.mColor;
	}

	public void reId() {
		// Changes the id for every instance sharing this data, not only this one.
		mSharedData.mId = UUID.randomUUID().toString();
	}

	public int getPointCount() {
		return mSharedData.mPointCount;
	}

	/**
	 * ポインタが押下された位置をストロークに追加する。
	 *
	 * @param x     座標のX。
	 * @param y     座標のY。
	 * @param width 線の幅。
	 * @param vx    過去の点からの移動速度。
	 * @param vy    過去の点からの移動速度。
	 */
	public void addPoint(float x, float y, float width, float vx, float vy) {
		nativeAddPoint(mSharedData.mHandle, x, y, width, vx, vy);
		// The last width is kept as the stroke width used when packing a constant width stroke.
		mSharedData.mWidth = width;
		mSharedData.mPointCount += 1;
	}

	/**
	 * 最後の生のポイントを設定する。
	 *
	 * @param x     座標のX。
	 * @param y     座標のY。
	 * @param width 線の幅。
	 */
	public void setLastRawPoint(float x, float y, float width) {
		nativeSetLastRawPoint(mSharedData.mHandle, x, y, width);
	}

	/**
	 * 最後の点を除いてセグメントを計算する。
	 *
	 * @return ネイティブ側の計算結果。
	 */
	public boolean computeSegmentsWithoutLast() {
		return nativeComputeSegmentsWithoutLast(mSharedData.mHandle);
	}

	/**
	 * 最後の点までセグメントを計算する。
	 *
	 * @return ネイティブ側の計算結果。
	 */
	public boolean computeSegmentsUntilLast() {
		return nativeComputeSegmentsUntilLast(mSharedData.mHandle);
	}

	/**
	 * {@link #loadConstantWidthStroke(String, InkTool, int, float, byte[])}の
	 * 互換用バイナリとしてデータを保存する。
	 *
	 * @return 保存された線のバイナリー。
	 */
	public byte[] saveConstantWidthStroke() {
		return nativeSaveConstantWidthStroke(mSharedData.mHandle);
	}

	/**
	 * {@link #loadVariableWidthStroke(String, InkTool, int, byte[])}の
	 * 互換用バイナリとしてデータを保存する。
	 *
	 * @return 保存された線のバイナリー。
	 */
	public byte[] saveVariableWidthStroke() {
		return nativeSaveVariableWidthStroke(mSharedData.mHandle);
	}

	/**
	 * このインクストローク（線）をレンダーターゲットに書き込む。
	 *
	 * @param target レンダーターゲット。
	 * @param translation 線・矩形などの移動・変形。
	 * @param backgroundColor 下地の背景色。
	 * @return 描画結果の値。
	 */
	public int drawTo(
		GLInkRenderTarget target,
		ScaleTranslation translation,
		int backgroundColor
	) {
		return target.drawStroke(this, backgroundColor, translation);
	}

	@Override
	public int drawTo(GLSingleInkRenderTarget target, ScaleTranslation translation, int backgroundColor) {
		return target.drawStroke(this, backgroundColor, translation);
	}

	@Override
	public void drawPendings(
		GLSprite sprite, ScaleTranslation translation, int backgroundColor,
		float arcSize, float clipLeft, float clipTop, float clipRight, float clipBottom)
	{
		sprite.drawStrokePendingPoints(this, backgroundColor, arcSize, clipLeft, clipTop, clipRight, clipBottom,
			translation.scaleX, translation.scaleY, translation.translateX, translation.translateY);
	}

	/**
	 *  ネイティブ機能を利用してストロークを描画する。
	 *
	 * @param targetHandle 描画先のハンドル。
	 * @param backgroundColor 下地の背景色。
	 * @param clear レンダーターゲットの内容を先に消去する。
	 * @param crop 切り取り範囲。
	 * @param lineWidthScale 追加の線幅スケール。
	 * @param clipLeft 描画範囲（左端）。
	 * @param clipTop 描画範囲（上端）。
	 * @param clipRight 描画範囲（右端）。
	 * @param clipBottom 描画範囲（下端）。
	 * @param dirty 更新された範囲。
	 * @return 描画結果の値。
	 */
	public int draw(
		long targetHandle, int backgroundColor, boolean clear,
		float[] crop, float lineWidthScale,
		float clipLeft, float clipTop, float clipRight, float clipBottom,
		float[] dirty)
	{
		return nativeDraw(mSharedData.mHandle, targetHandle, backgroundColor, mSharedData.getPaintColor(), clear,
			crop, lineWidthScale, clipLeft, clipTop, clipRight, clipBottom, dirty);
	}

	/**
	 *  ネイティブ機能を利用してストロークの未確定部分を描画する。
	 *
	 * @param targetHandle 描画先のハンドル。
	 * @param backgroundColor 下地の背景色。
	 * @param crop 切り取り範囲。
	 * @param lineWidthScale 追加の線幅スケール。
	 * @param clipLeft 描画範囲（左端）。
	 * @param clipTop 描画範囲（上端）。
	 * @param clipRight 描画範囲（右端）。
	 * @param clipBottom 描画範囲（下端）。
	 */
	public void drawPendings(
		long targetHandle, int backgroundColor,
		float[] crop, float lineWidthScale,
		float clipLeft, float clipTop, float clipRight, float clipBottom)
	{
		nativeDrawPendings(mSharedData.mHandle, targetHandle, backgroundColor, mSharedData.getPaintColor(),
			crop, lineWidthScale, clipLeft, clipTop, clipRight, clipBottom);
	}

	public GLInkObject share() {
		return shareStroke();
	}

	public GLInkStroke shareStroke() {
		return new GLInkStroke(mSharedData);
	}

	@Override
	public InkObjectData pack() {
		// Pencil, highlighter and eraser are saved with one width; pen and brush save per point
		// widths. Any other tool packs to null.
		switch (mSharedData.mTool) {
		case PENCIL:
		case HIGHLIGHTER:
		case ERASER:
			return new InkStrokeData(
				mSharedData.mId, mSharedData.mTool,
				mSharedData.mColor, mSharedData.mWidth, saveConstantWidthStroke());
		case PEN:
		case BRUSH:
			return new InkStrokeData(
				mSharedData.mId, mSharedData.mTool,
				mSharedData.mColor, saveVariableWidthStroke());
		}
		return null;
	}

	//
	//// JNIブリッジを呼び出すメソッド
	//

	static {
		// Loads the native library before any native method of this class can run.
		NativeContext.prepare();
	}

	private static native long nativeCreate();
	private static native void nativeClose(long handle);

	private static native int nativeGetPointCount(long handle);

	private static native void nativeAddPoint(long handle, float x, float y, float width, float vx, float vy);
	private static native void nativeSetLastRawPoint(long handle, float x, float y, float width);
	private static native boolean nativeComputeSegmentsWithoutLast(long handle);
	private static native boolean nativeComputeSegmentsUntilLast(long handle);

	private static native long nativeLoadConstantWidthStroke(float width, byte[] data);
	private static native long nativeLoadVariableWidthStroke(byte[] data);
	private static native byte[] nativeSaveConstantWidthStroke(long handle);
	private static native byte[] nativeSaveVariableWidthStroke(long handle);

	private static native int nativeDraw(
		long handle, long targetHandle, int backgroundColor, int color, boolean clear,
		float[] crop, float lineWidthScale,
		float clipLeft, float clipTop, float clipRight, float clipBottom,
		float[] dirty);
	private static native void nativeDrawPendings(
		long handle, long targetHandle, int backgroundColor, int color,
		float[] crop, float lineWidthScale,
		float clipLeft, float clipTop, float clipRight, float clipBottom);
}
