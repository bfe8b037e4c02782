/*
 * Draws a trajectory pointer whose points are pushed in from outside, while GLTrajectoryPointer
 * stores the points and advances them each frame. A redraw is requested after a reset or whenever
 * the pointer reports a change. A screen size can be set through an atomic reference. When it is
 * set, drawing first fits that screen coordinate space uniformly into the sprite and then applies
 * the layer transform. The layer always reports ready, and onRecycle closes the pointer.
 */
package tv.dratenix.rendering.gl.layers;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.concurrent.atomic.AtomicReference;

import tv.dratenix.rendering.gl.core.GLSprite;
import tv.dratenix.rendering.gl.ink.GLInkMath;
import tv.dratenix.rendering.gl.ink.GLTrajectoryPointer;
import tv.dratenix.rendering.layers.BaseLayer;
import tv.dratenix.utils.Math2D;
import tv.dratenix.utils.ScaleTranslation;

public final class GLTrajectoryPointerLayer extends BaseLayer<GLSprite> {

	/**
	 * Combined with the vertical scale to size the pointer's conic arc through GLInkMath.
	 */
	private final float mDensity;

	public GLTrajectoryPointerLayer(float density) {
		mDensity = density;
	}

	//////
	// Transforms

	private final AtomicReference<PointF> mScreenSize = new AtomicReference<>();
	/**
	 * Scratch rect reused within onDrawFrame, first for the fitted screen rect and then for the
	 * visible area in layer coordinates.
	 */
	private final RectF mWorkRect = new RectF();

	public void setScreenSize(float width, float height) {
		final PointF size = mScreenSize.get();
		// A size within tolerance of the stored one is ignored. Otherwise a fresh PointF replaces
		// the reference, so a reader sees either the old size or the new one in full.
		if (size != null && Math2D.isAlmostZero(width - size.x) && Math2D.isAlmostZero(height - size.y))
			return;

		mScreenSize.set(new PointF(width, height));
	}

	public void resetScreenSize() {
		// With no screen size, onDrawFrame applies the layer transform alone.
		mScreenSize.set(null);
	}

	//////
	// Rendering model

	private final GLTrajectoryPointer mTrajectoryPointer = new GLTrajectoryPointer();

	public void pushPoint(String trajectory, int trajectoryColor, int trajectoryWidth, long timestamp, float x, float y,
			float originalX, float originalY, long originalTimestamp
	) {
		mTrajectoryPointer.pushPoint(trajectory, trajectoryColor, trajectoryWidth, timestamp, x, y, originalX, originalY,
				originalTimestamp);
	}

	public void pushPoints(String trajectory, int trajectoryColor, int trajectoryWidth, long timestamp, float lastX, float lastY, byte[] points) {
		mTrajectoryPointer.pushPoints(trajectory, trajectoryColor, trajectoryWidth, timestamp, lastX, lastY, points);
	}

	public void clear() {
		mTrajectoryPointer.clear();
	}

	//////
	// BaseLayer implementations

	private boolean mIsDirty = true;

	@Override
	public boolean isReadied() {
		return true;
	}

	@Override
	protected void onInvalidate() {
	}

	@Override
	protected void onRecycle() {
		mTrajectoryPointer.close();
	}

	@Override
	protected void onReset(long currentTimeMillis, GLSprite glSprite) {
		mIsDirty = true;
	}

	@Override
	protected boolean onNextFrame(long currentTimeMillis, GLSprite glSprite, boolean forced) {
		// The dirty flag stays set until a frame is drawn, so a change reported once is not lost.
		if (mTrajectoryPointer.nextFrame(currentTimeMillis))
			mIsDirty = true;

		return mIsDirty;
	}

	@Override
	protected boolean onPrepareFrame(long currentTimeMillis, GLSprite glSprite, ScaleTranslation layerTransform) {
		return true;
	}

	@SuppressWarnings("SuspiciousNameCombination")
	@Override
	protected boolean onDrawFrame(long currentTimeMillis, GLSprite glSprite, ScaleTranslation layerTransform) {
		mIsDirty = false;

		final PointF screenSize = mScreenSize.get();
		if (screenSize != null) {
			// The scale is the fitted rect's height over the screen height, and its left and top
			// become the offset. For example, a 960-high rect for a 1920-high screen gives scale
			// 0.5.
			Math2D.uniformRect(screenSize.x, screenSize.y, 0, 0, glSprite.getWidth(), glSprite.getHeight(), mWorkRect);
			final float scale = mWorkRect.height() / screenSize.y;

			layerTransform = layerTransform.multiply(new ScaleTranslation(
					scale, scale, mWorkRect.left, mWorkRect.top
			));
		}

		// The inverse transform maps the sprite bounds back into layer coordinates, and that
		// visible region is passed to drawTrajectoryPointer.
		final ScaleTranslation inverse = layerTransform.invert();
		inverse.transformRect(0, 0, glSprite.getWidth(), glSprite.getHeight(), mWorkRect);
		// Arc size depends on density and the vertical scale only, so horizontal scaling does not
		// change it.
		final float size = GLInkMath.getConicArcSize(mDensity, layerTransform.scaleY);

		glSprite.drawTrajectoryPointer(mTrajectoryPointer, size, mWorkRect.left, mWorkRect.top, mWorkRect.right,
				mWorkRect.bottom, layerTransform.scaleX, layerTransform.scaleY,
				layerTransform.translateX, layerTransform.translateY);

		return true;
	}

	@Override
	protected void onEndFrame() {
	}
}
