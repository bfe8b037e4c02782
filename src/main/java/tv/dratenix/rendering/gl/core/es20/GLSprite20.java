/*
 * Draws onto the current GL ES 2.0 target: plain and external OES textures, solid rectangles,
 * indexed triangle meshes, ink strokes and trajectory pointers, with optional clipping and stencil
 * masking. The constructor reads the maximum texture size, sets fixed GL state, links three shader
 * programs and builds a shared unit quad and stroke buffers; if any step fails it closes what was
 * built and rethrows. Each draw multiplies a projection-view matrix (pixel space with a top-left
 * origin, scaled by the window scale), the sprite matrix built by transform(), a per-call model
 * matrix and sometimes a per-vertex matrix into one MVP uniform. Size, viewport, clip and
 * transform are mirrored in a SpriteState so that unchanged values skip GL calls and states can be
 * pushed and popped, as bindFrameBuffer and unbindFrameBuffer do. Offscreens and framebuffers
 * handed out by the obtain methods go back to a pool when closed, and only trim() or close()
 * releases them.
 */
package tv.dratenix.rendering.gl.core.es20;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.support.annotation.ColorInt;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import tv.dratenix.rendering.gl.core.GLColorUtils;
import tv.dratenix.rendering.gl.core.GLFrameBuffer;
import tv.dratenix.rendering.gl.core.GLFrameBufferAdapter;
import tv.dratenix.rendering.gl.core.GLOffscreen;
import tv.dratenix.rendering.gl.core.GLSprite;
import tv.dratenix.rendering.gl.core.GLTexture;
import tv.dratenix.rendering.gl.core.GLTextureExternalOes;
import tv.dratenix.rendering.gl.ink.GLInkMath;
import tv.dratenix.rendering.gl.ink.GLInkStroke;
import tv.dratenix.rendering.gl.ink.GLTrajectoryPointer;
import tv.dratenix.support.Iterables;
import tv.dratenix.support.LoiLog;
import tv.dratenix.utils.BitmapAndOrientation;
import tv.dratenix.utils.BitmapUtil;
import tv.dratenix.utils.Math2D;
import tv.dratenix.utils.ScaleTranslation;

final class GLSprite20 implements GLSprite {
	/**
	 * Vertex capacity of the shared stroke buffers. The vertex buffer holds this many two-float
	 * vertices (8192 floats), and the index buffer is sized by GLInkMath.calcMaxIndices for the
	 * same count.
	 */
	private static final int MAX_INDEXED_VERTICES = 0x1000;

	/**
	 * Texture coordinates come from the same a_Position multiplied by u_TexMatrix, so the
	 * unit-quad positions also serve as texture coordinates once that matrix maps them.
	 */
	private static final String TEXTURE_VERTEX_SHADER_CODE =
			"" +
			"varying vec2 v_TexCoordinate;\n" +
			"uniform mat4 u_MVPMatrix;\n" +
			"uniform mat4 u_TexMatrix;\n" +
			"attribute vec4 a_Position;\n" +
			"void main() {\n" +
			"  gl_Position = u_MVPMatrix * a_Position;\n" +
			"  v_TexCoordinate = (u_TexMatrix * a_Position).xy;\n" +
			"}\n" +
			"";

	private static final String TEXTURE_FRAGMENT_SHADER_CODE =
			"" +
			"precision mediump float;\n" +
			"varying vec2 v_TexCoordinate;\n" +
			"uniform sampler2D u_Texture;\n" +
			"void main() {\n" +
			"  gl_FragColor = texture2D(u_Texture, v_TexCoordinate);\n" +
			"}\n" +
			"";

	/**
	 * Positions only, with no varyings. The solid-colour program pairs it with
	 * SOLID_COLOR_FRAGMENT_SHADER_CODE, and the same program is also handed to the ink canvas.
	 */
	private static final String GEOMETRY_VERTEX_SHADER_CODE =
			"" +
			"uniform mat4 u_MVPMatrix;\n" +
			"attribute vec4 a_Position;\n" +
			"void main() {\n" +
			"  gl_Position = u_MVPMatrix * a_Position;\n" +
			"}\n" +
			"";

	private static final String SOLID_COLOR_FRAGMENT_SHADER_CODE =
			"" +
			"precision mediump float;\n" +
			"uniform vec4 u_color;\n" +
			"void main() {\n" +
			"  gl_FragColor = u_color;\n" +
			"}\n" +
			"";

	/**
	 * Needs the GL_OES_EGL_image_external extension to declare samplerExternalOES. It is linked
	 * with TEXTURE_VERTEX_SHADER_CODE, so it takes the same u_MVPMatrix and u_TexMatrix uniforms
	 * as the plain texture program.
	 */
	private static final String TEXTURE_EXTERNAL_OES_FRAGMENT_SHADER_CODE =
			"" +
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"varying vec2 v_TexCoordinate;\n" +
			"uniform samplerExternalOES u_Texture;\n" +
			"void main() {\n" +
			"  gl_FragColor = texture2D(u_Texture, v_TexCoordinate);\n" +
			"}\n" +
			"";

	private final int mWidth;
	private final int mHeight;
	/**
	 * The caller passes this in, and getContentPadding reads it on every call, so later sets made
	 * through the same reference show up here.
	 */
	private final AtomicReference<Rect> mContentPadding;
	private final AtomicBoolean mCropToContentPadding;
	/**
	 * Pool of sprite-sized offscreens returned by GLSharedOffscreen.close. obtainOffscreen drains
	 * it and trim() frees it.
	 */
	private final HashSet<GLOffscreen> mOffscreenSet;
	private final HashSet<GLFrameBufferAdapter> mFrameBufferSet;
	/**
	 * Scratch space for drawStroke: the stroke writes its bounds into the array, and the rect
	 * holds them after the model transform.
	 */
	private final float[] mTempRectArray = new float[4];
	private final RectF mTempRect = new RectF();
	/**
	 * Mirrors the viewport, clip, size and transform now applied in GL, so setters can skip
	 * redundant calls.
	 */
	private final SpriteState mState;
	/**
	 * Depends only on size and window scale. setupProjectionViewMatrix rebuilds it, but only
	 * transform() and resetTransform() fold it into mProjectionViewSpriteMatrix.
	 */
	private final float[] mProjectionViewMatrix = new float[16];
	/**
	 * Accumulates transform() calls; applyState and resetTransform reset it to identity.
	 */
	private final float[] mSpriteMatrix = new float[16];
	private final float[] mProjectionViewSpriteMatrix = new float[16];
	/**
	 * The matrices from here down are per-draw scratch that each draw method overwrites. Draws
	 * must not interleave, because they share these arrays.
	 */
	private final float[] mModelMatrix = new float[16];
	private final float[] mVertexMatrix = new float[16];
	private final float[] mProjectionViewSpriteModelMatrix = new float[16];
	private final float[] mProjectionViewSpriteModelVertexMatrix = new float[16];
	/**
	 * Stack of saved states. Its depth after a push is the token that restoreState takes.
	 */
	private final ArrayDeque<SpriteState> mSavedState = new ArrayDeque<>();
	private int mMaxTextureSize;
	private GLProgram20 mTextureProgram;
	private GLProgram20 mTextureExternalOesProgram;
	private GLProgram20 mSolidColorGeometryProgram;
	private GLVertexBuffer20 mRectVertexBuffer;
	private GLVertexBuffer20 mStrokeVertexBuffer;
	private GLIndexBuffer20 mStrokeIndexBuffer;
	private GLInkCanvas20 mInkCanvas;

	/**
	 * Viewport and clip are stored in buffer pixels with a top-left origin, already multiplied by
	 * the window scale. The dirty flags force the next viewport or clip comparison to report a
	 * change after the size changes.
	 */
	private static class SpriteState {
		int width;
		int height;
		float windowScaleX;
		float windowScaleY;
		private boolean isDirtyViewport;
		int viewportLeft;
		int viewportTop;
		int viewportRight;
		int viewportBottom;
		private boolean isDirtyClip;
		boolean isClipEnabled;
		int clipLeft;
		int clipTop;
		int clipRight;
		int clipBottom;
		float scaleX;
		float scaleY;
		float translationX;
		float translationY;

		/**
		 * Starts with a full-buffer viewport, scissor disabled but a full-buffer clip rect, and an
		 * identity transform.
		 */
		SpriteState(int width, int height, float windowScaleX, float windowScaleY) {
			setSize(width, height, windowScaleX, windowScaleY);
			setViewport(0, 0, width, height);
			isClipEnabled = false;
			setClipRect(0, 0, width, height);
			setTransform(1, 1, 0, 0);
		}

		/**
		 * Dirty flags end up false, because setViewport and setClipRect clear them after setSize
		 * may have set them.
		 */
		SpriteState(SpriteState source) {
			setSize(source.width, source.height, source.windowScaleX, source.windowScaleY);
			setViewport(source.viewportLeft, source.viewportTop, source.viewportRight, source.viewportBottom);
			isClipEnabled = source.isClipEnabled;
			setClipRect(source.clipLeft, source.clipTop, source.clipRight, source.clipBottom);
			setTransform(source.scaleX, source.scaleY, source.translationX, source.translationY);
		}

		boolean isSizeChanged(int width, int height, float windowScaleX, float windowScaleY) {
			return (this.width != width) || (this.height != height) ||
					(this.windowScaleX != windowScaleX) || (this.windowScaleY != windowScaleY);
		}
		/**
		 * A size change marks viewport and clip dirty because their GL coordinates are flipped
		 * against height. With height 100, a viewport with bottom 40 starts at GL y 60, but at
		 * height 200 the same rect starts at y 160.
		 */
		void setSize(int width, int height, float windowScaleX, float windowScaleY) {
			if (isSizeChanged(width, height, windowScaleX, windowScaleY)) {
				isDirtyViewport = true;
				isDirtyClip = true;
			}
			this.width = width;
			this.height = height;
			this.windowScaleX = windowScaleX;
			this.windowScaleY = windowScaleY;
		}

		/**
		 * Reports true while dirty even for identical coordinates, so the flipped rect is sent
		 * again after a size change.
		 */
		boolean isViewportChanged(int viewportLeft, int viewportTop, int viewportRight, int viewportBottom) {
			return isDirtyViewport || (this.viewportLeft != viewportLeft) || (this.viewportTop != viewportTop)
					|| (this.viewportRight != viewportRight) || (this.viewportBottom != viewportBottom);
		}
		void setViewport(int viewportLeft, int viewportTop, int viewportRight, int viewportBottom) {
			this.viewportLeft = viewportLeft;
			this.viewportTop = viewportTop;
			this.viewportRight = viewportRight;
			this.viewportBottom = viewportBottom;
			isDirtyViewport = false;
		}

		boolean isClipRectChanged(int clipLeft, int clipTop, int clipRight, int clipBottom) {
			return isDirtyClip || (this.clipLeft != clipLeft) || (this.clipTop != clipTop)
					|| (this.clipRight != clipRight) || (this.clipBottom != clipBottom);
		}
		void setClipRect(int clipLeft, int clipTop, int clipRight, int clipBottom) {
			this.clipLeft = clipLeft;
			this.clipTop = clipTop;
			this.clipRight = clipRight;
			this.clipBottom = clipBottom;
			isDirtyClip = false;
		}

		/**
		 * Only axis scale and translation are kept; transform() reads them from the sprite matrix.
		 */
		void setTransform(float scaleX, float scaleY, float translationX, float translationY) {
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			this.translationX = translationX;
			this.translationY = translationY;
		}
	}

	/**
	 * Every GLES20 call here needs a current GL ES 2.0 context on the calling thread.
	 */
	GLSprite20(Context context, int width, int height,
			AtomicReference<Rect> contentPadding, AtomicBoolean cropToContentPadding) {
		mWidth = width;
		mHeight = height;
		mContentPadding = contentPadding;
		mCropToContentPadding = cropToContentPadding;
		mOffscreenSet = new HashSet<>();
		mFrameBufferSet = new HashSet<>();
		mState = new SpriteState(mWidth, mHeight, 1, 1);

		try {
			GLUtils20.dumpDeviceInfo(context);

			// Caps the backing size of every texture, offscreen and framebuffer this sprite
			// creates.
			mMaxTextureSize = GLUtils20.getInteger(GLES20.GL_MAX_TEXTURE_SIZE);
			setupProjectionViewMatrix(
					mState.width, mState.height, mState.windowScaleX, mState.windowScaleY);
			Matrix.setIdentityM(mSpriteMatrix, 0);
			Matrix.multiplyMM(mProjectionViewSpriteMatrix, 0,
					mProjectionViewMatrix, 0, mSpriteMatrix, 0);

			// Fixed state: scissor off with a full-buffer rect, back faces culled with
			// counter-clockwise front faces, depth off, and stencil test off with writes masked to
			// 0.
			GLES20.glViewport(0, 0, mState.width, mState.height);
			GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
			GLES20.glScissor(0, 0, mState.width, mState.height);
			GLES20.glEnable(GLES20.GL_CULL_FACE);
			GLES20.glCullFace(GLES20.GL_BACK);
			GLES20.glFrontFace(GLES20.GL_CCW);
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			GLES20.glDepthMask(false);
			GLES20.glDisable(GLES20.GL_STENCIL_TEST);
			GLES20.glStencilMask(0);
			GLUtils20.throwIfHasError();

			// The texture and external OES programs share the vertex shader and differ only in
			// sampler type.
			mTextureProgram = new GLProgram20();
			mTextureProgram.addShader(GLES20.GL_VERTEX_SHADER, TEXTURE_VERTEX_SHADER_CODE);
			mTextureProgram.addShader(GLES20.GL_FRAGMENT_SHADER, TEXTURE_FRAGMENT_SHADER_CODE);
			mTextureProgram.link();
			mSolidColorGeometryProgram = new GLProgram20();
			mSolidColorGeometryProgram.addShader(GLES20.GL_VERTEX_SHADER, GEOMETRY_VERTEX_SHADER_CODE);
			mSolidColorGeometryProgram.addShader(GLES20.GL_FRAGMENT_SHADER, SOLID_COLOR_FRAGMENT_SHADER_CODE);
			mSolidColorGeometryProgram.link();
			mTextureExternalOesProgram = new GLProgram20();
			mTextureExternalOesProgram.addShader(GLES20.GL_VERTEX_SHADER, TEXTURE_VERTEX_SHADER_CODE);
			mTextureExternalOesProgram.addShader(GLES20.GL_FRAGMENT_SHADER, TEXTURE_EXTERNAL_OES_FRAGMENT_SHADER_CODE);
			mTextureExternalOesProgram.link();

			// Unit quad (0,0), (0,1), (1,0), (1,1) with two floats per vertex, drawn as a triangle
			// strip. drawRect stretches it with mVertexMatrix, and texture draws stretch it with
			// the texture's vertex matrix.
			mRectVertexBuffer = new GLVertexBuffer20(2,
					0, 0, 0, 1, 1, 0, 1, 1);
			mStrokeVertexBuffer = new GLVertexBuffer20(2, MAX_INDEXED_VERTICES * 2);
			mStrokeIndexBuffer = new GLIndexBuffer20(GLInkMath.calcMaxIndices(MAX_INDEXED_VERTICES));
			// The ink canvas gets raw handles to the solid-colour program, the stroke buffers and
			// the unit quad, so these must outlive it; close() releases the canvas first.
			mInkCanvas = new GLInkCanvas20(
					mSolidColorGeometryProgram.getHandle(),
					mStrokeVertexBuffer.getVertices(), mStrokeVertexBuffer.getHandle(),
					mStrokeIndexBuffer.getIndices(), mStrokeIndexBuffer.getHandle(),
					mRectVertexBuffer.getHandle());

			// mState is applied to itself here. No size, viewport or clip change is found, so this
			// only rebuilds the sprite matrices from the stored identity transform.
			applyState(mState);
			GLUtils20.throwIfHasError();
		} catch (Throwable e) {
			close();
			throw e;
		}
	}

	@Override
	public int getMaxTextureSize() {
		return mMaxTextureSize;
	}

	@Override
	public int getWidth() {
		return mWidth;
	}

	@Override
	public int getHeight() {
		return mHeight;
	}

	@Override
	public Rect getContentPadding() {
		return mContentPadding.get();
	}

	@Override
	public boolean isCropToContentPadding() {
		return mCropToContentPadding.get();
	}

	@Override
	public int saveState() {
		// Pushes a copy, so later changes to mState do not alter the saved entry. The first save
		// returns 1.
		mSavedState.addLast(new SpriteState(mState));
		return mSavedState.size();
	}

	/**
	 * Drops saved states until the depth equals stateCount, then pops the top one and applies it.
	 * If fewer than stateCount states are saved, it throws. A count of 0 restores the
	 * default full-size, identity state.
	 */
	@Override
	public void restoreState(int stateCount) {
		// Example: saves returned 1, 2 and 3. restoreState(2) drops entry 3, then pops and applies
		// entry 2, leaving a depth of 1. A token is used up once restored.
		while (mSavedState.size() > stateCount) {
			mSavedState.pollLast();
		}
		// Fires when the requested depth is deeper than the stack, for example when a token is
		// restored a second time.
		if (mSavedState.size() != stateCount) {
			throw new IllegalStateException();
		}
		if (mSavedState.size() > 0) {
			applyState(mSavedState.pollLast());
		} else {
			applyState(new SpriteState(mWidth, mHeight, 1, 1));
		}
	}

	@Override
	public GLTexture createTexture(int width, int height) {
		// The texture keeps the requested logical size together with the backing size that
		// Math2D.keepInSize returns for the GL limit.
		final Point adjustedRect =
				Math2D.keepInSize(width, height, mMaxTextureSize);
		return GLTexture20.create(
				width, height, adjustedRect.x, adjustedRect.y);
	}

	@Override
	public GLTexture createTexture(BitmapAndOrientation source) {
		return GLTexture20.create(
				BitmapUtil.keepInSize(source, mMaxTextureSize));
	}

	@Override
	public GLOffscreen createOffscreen(int width, int height) {
		final Point adjustedRect =
				Math2D.keepInSize(width, height, mMaxTextureSize);
		return new GLOffscreen20(
				width, height, adjustedRect.x, adjustedRect.y);
	}

	@Override
	public GLOffscreen createOffscreen() {
		final Point adjustedRect =
				Math2D.keepInSize(mWidth, mHeight, mMaxTextureSize);
		return new GLOffscreen20(
				mWidth, mHeight, adjustedRect.x, adjustedRect.y);
	}

	/**
	 * Any pooled entry is reused without a size check. This holds because pooled offscreens only
	 * come from this method's wrappers, which always wrap sprite-sized offscreens. HashSet order
	 * decides which entry is picked.
	 */
	@Override
	public GLOffscreen obtainOffscreen() {
		if (mOffscreenSet.size() > 0) {
			LoiLog.d("use cache GLOffscreen(current size=" + mOffscreenSet.size() + ")");
			GLOffscreen cachedOffscreen = Iterables.first(mOffscreenSet);
			mOffscreenSet.remove(cachedOffscreen);
			return new GLSharedOffscreen(cachedOffscreen);
		} else {
			LoiLog.d("new GLOffscreen");
			GLOffscreen newOffscreen = createOffscreen();
			return new GLSharedOffscreen(newOffscreen);
		}
	}

	@Override
	public GLTextureExternalOes createTextureExternalOes(int width, int height, int rotation) {
		final Point adjustedRect =
				Math2D.keepInSize(width, height, mMaxTextureSize);
		return new GLTextureExternalOes20(width, height, adjustedRect.x, adjustedRect.y, rotation);
	}

	@Override
	public GLTextureExternalOes createTextureExternalOes() {
		final Point adjustedRect =
				Math2D.keepInSize(mWidth, mHeight, mMaxTextureSize);
		return new GLTextureExternalOes20(mWidth, mHeight, adjustedRect.x, adjustedRect.y, 0);
	}

	@Override
	public GLFrameBufferAdapter createFrameBuffer(int width, int height) {
		final Point adjustedRect =
				Math2D.keepInSize(width, height, mMaxTextureSize);
		return new GLFrameBufferAdapter20(
				width, height, adjustedRect.x, adjustedRect.y);
	}

	@Override
	public GLFrameBufferAdapter createFrameBuffer() {
		final Point adjustedRect =
				Math2D.keepInSize(mWidth, mHeight, mMaxTextureSize);
		return new GLFrameBufferAdapter20(
				mWidth, mHeight, adjustedRect.x, adjustedRect.y);
	}

	/**
	 * Same pooling as obtainOffscreen. Every pooled framebuffer is sprite-sized, since only this
	 * method creates GLSharedFrameBuffer wrappers.
	 */
	@Override
	public GLFrameBufferAdapter obtainFrameBuffer() {
		if (mFrameBufferSet.size() > 0) {
			LoiLog.d("use cache GLFrameBuffer(current size=" + mFrameBufferSet.size() + ")");
			GLFrameBufferAdapter cachedFrameBuffer = Iterables.first(mFrameBufferSet);
			mFrameBufferSet.remove(cachedFrameBuffer);
			return new GLSharedFrameBuffer(cachedFrameBuffer);
		} else {
			LoiLog.d("new GLFrameBuffer");
			GLFrameBufferAdapter newFrameBuffer = createFrameBuffer();
			return new GLSharedFrameBuffer(newFrameBuffer);
		}
	}

	@Override
	public void trim() {
		LoiLog.d("trim GLOffscreen(size=" + mOffscreenSet.size() + ") & GLFrameBuffer(size=" + mFrameBufferSet.size() + ")");

		for (GLOffscreen offscreen : mOffscreenSet) {
			offscreen.close();
		}
		mOffscreenSet.clear();

		for (GLFrameBufferAdapter frameBuffer : mFrameBufferSet) {
			frameBuffer.close();
		}
		mFrameBufferSet.clear();
	}

	@Override
	public int bindFrameBuffer(GLFrameBuffer frameBuffer) {
		final int savedState = saveState();
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer.getHandle());
		applyState(new SpriteState(frameBuffer.getBufferWidth(), frameBuffer.getBufferHeight(),
				frameBuffer.getScaleX(), frameBuffer.getScaleY()));
		return savedState;
	}

	@Override
	public void unbindFrameBuffer(int savedState) {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		restoreState(savedState);
	}

	/**
	 * Takes buffer pixels with a top-left origin. Example: height 100 and a rect from top 10 to
	 * bottom 40 give glTop 60 and height 30, since GL measures y from the bottom.
	 */
	private void setRawViewport(int left, int top, int right, int bottom) {
		if (mState.isViewportChanged(left, top, right, bottom)) {
			// GL window coordinates start at the bottom-left corner
			final int glTop = mState.height - bottom;
			final int height = mState.height - top - glTop;
			GLES20.glViewport(left, glTop, right - left, height);
			mState.setViewport(left, top, right, bottom);
		}
	}

	@Override
	public void setViewport(int left, int top, int right, int bottom) {
		final int rawLeft = Math.max(0, Math.min(mState.width,
				Math.round(left * mState.windowScaleX)));
		final int rawTop = Math.max(0, Math.min(mState.height,
				Math.round(top * mState.windowScaleY)));
		final int rawRight = Math.max(rawLeft, Math.min(mState.width,
				Math.round(right * mState.windowScaleX)));
		final int rawBottom = Math.max(rawTop, Math.min(mState.height,
				Math.round(bottom * mState.windowScaleY)));
		setRawViewport(rawLeft, rawTop, rawRight, rawBottom);
	}

	/**
	 * Same y flip as setRawViewport. It also enables the scissor test, so setting a rect always
	 * turns clipping on.
	 */
	private void setRawClipRect(int left, int top, int right, int bottom) {
		if (mState.isClipRectChanged(left, top, right, bottom)) {
			final int glTop = mState.height - bottom;
			final int height = mState.height - top - glTop;
			GLES20.glScissor(left, glTop, right - left, height);
			mState.setClipRect(left, top, right, bottom);
		}
		if (!mState.isClipEnabled) {
			GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
			mState.isClipEnabled = true;
		}
	}

	@Override
	public void setClipRect(float left, float top, float right, float bottom) {
		final int rawLeft = Math.max(0, Math.min(mState.width,
				Math.round(left * mState.windowScaleX)));
		final int rawTop = Math.max(0, Math.min(mState.height,
				Math.round(top * mState.windowScaleY)));
		final int rawRight = Math.max(rawLeft, Math.min(mState.width,
				Math.round(right * mState.windowScaleX)));
		final int rawBottom = Math.max(rawTop, Math.min(mState.height,
				Math.round(bottom * mState.windowScaleY)));
		setRawClipRect(rawLeft, rawTop, rawRight, rawBottom);
	}

	@Override
	public void clearClipRect() {
		if (mState.isClipEnabled) {
			GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
			mState.isClipEnabled = false;
		}
		if (mState.isClipRectChanged(0, 0, mState.width, mState.height)) {
			GLES20.glScissor(0, 0, mState.width, mState.height);
			mState.setClipRect(0, 0, mState.width, mState.height);
		}
	}

	@Override
	public void transform(float scaleX, float scaleY, float translationX, float translationY) {
		Matrix.translateM(mSpriteMatrix, 0, translationX, translationY, 0);
		Matrix.scaleM(mSpriteMatrix, 0, scaleX, scaleY, 1);
		Matrix.multiplyMM(mProjectionViewSpriteMatrix, 0,
				mProjectionViewMatrix, 0, mSpriteMatrix, 0);
		mState.setTransform(mSpriteMatrix[0],
				mSpriteMatrix[5],
				mSpriteMatrix[12],
				mSpriteMatrix[13]);
	}

	@Override
	public void resetTransform() {
		Matrix.setIdentityM(mSpriteMatrix, 0);
		Matrix.multiplyMM(mProjectionViewSpriteMatrix, 0,
				mProjectionViewMatrix, 0, mSpriteMatrix, 0);
		mState.setTransform(mSpriteMatrix[0],
				mSpriteMatrix[5],
				mSpriteMatrix[12],
				mSpriteMatrix[13]);
	}

	/**
	 * The ortho bounds put y = 0 at the top and y = height at the bottom, in buffer pixels. The
	 * look-at from z = 1 only shifts depth, which lies inside the -1..1 range. The final scale
	 * turns logical units into pixels by the window scale. Each call allocates two temporary
	 * arrays.
	 */
	private void setupProjectionViewMatrix(int width, int height, float windowScaleX, float windowScaleY) {
		float[] projMat = new float[16];
		float[] viewMat = new float[16];
		Matrix.orthoM(projMat, 0, 0, width, height, 0, -1, 1);
		Matrix.setLookAtM(viewMat, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0);
		Matrix.multiplyMM(mProjectionViewMatrix, 0, projMat, 0, viewMat, 0);
		Matrix.scaleM(mProjectionViewMatrix, 0, windowScaleX, windowScaleY, 1);
	}

	private void applyState(SpriteState state) {
		// The projection is rebuilt only when size or window scale differ. mState.setSize then
		// marks viewport and clip dirty, so the calls below resend them with the new height.
		if (mState.isSizeChanged(state.width, state.height,
				state.windowScaleX, state.windowScaleY)) {
			setupProjectionViewMatrix(
					state.width, state.height,
					state.windowScaleX, state.windowScaleY);
			mState.setSize(state.width, state.height,
					state.windowScaleX, state.windowScaleY);
		}
		setRawViewport(state.viewportLeft, state.viewportTop,
				state.viewportRight, state.viewportBottom);
		if (state.isClipEnabled) {
			setRawClipRect(state.clipLeft, state.clipTop,
					state.clipRight, state.clipBottom);
		} else {
			clearClipRect();
		}

		// Reset to identity because transform() composes. That call also folds a rebuilt
		// projection into mProjectionViewSpriteMatrix, which setupProjectionViewMatrix does not
		// do.
		Matrix.setIdentityM(mSpriteMatrix, 0);
		transform(state.scaleX, state.scaleY,
				state.translationX, state.translationY);
	}

	private void setAlphaBlending(boolean enable) {
		if (enable) {
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
			// Source factor ONE with ONE_MINUS_SRC_ALPHA is the standard blend for
			// premultiplied-alpha sources. Non-premultiplied colours would come out too bright at
			// partial alpha.
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		} else {
			GLES20.glDisable(GLES20.GL_BLEND);
		}
	}

	@Override
	public void clear(@ColorInt int color) {
		final float a = GLColorUtils.normalizeAlpha(color);
		final float r = GLColorUtils.normalizeRed(color);
		final float g = GLColorUtils.normalizeGreen(color);
		final float b = GLColorUtils.normalizeBlue(color);
		GLES20.glClearColor(r, g, b, a);
		GLES20.glClearStencil(0);
		// The stencil write mask is usually 0 here (set by the constructor or endDrawStencil),
		// which would block the stencil clear. It is opened to all bits for the clear and then put
		// back. An active scissor rect limits the clear.
		final int[] stencilWriteMask = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_STENCIL_WRITEMASK, stencilWriteMask, 0);
		GLES20.glStencilMask(0xffffffff);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
		GLES20.glStencilMask(stencilWriteMask[0]);
	}

	@Override
	public void drawTexture(GLTexture texture,
			float scaleX, float scaleY, float translationX, float translationY,
			boolean useAlphaBlending) {
		// Flip is called before any GL state is touched, so whatever it does finishes before the
		// texture is bound.
		texture.flip();
		setAlphaBlending(useAlphaBlending);
		GLES20.glUseProgram(mTextureProgram.getHandle());
		try {
			Matrix.setIdentityM(mModelMatrix, 0);
			// Translate then scale, so a point p lands at scale·p + translation in sprite space.
			Matrix.translateM(mModelMatrix, 0, translationX, translationY, 0);
			Matrix.scaleM(mModelMatrix, 0, scaleX, scaleY, 1);
			Matrix.multiplyMM(mProjectionViewSpriteModelMatrix, 0,
					mProjectionViewSpriteMatrix, 0, mModelMatrix, 0);
			// The texture's vertex matrix stretches the unit quad to the texture's geometry, and
			// its texture matrix maps the same quad positions to sampling coordinates.
			Matrix.multiplyMM(mProjectionViewSpriteModelVertexMatrix, 0,
					mProjectionViewSpriteModelMatrix, 0, texture.getVertexMatrix(), 0);
			GLES20.glUniformMatrix4fv(
					GLES20.glGetUniformLocation(mTextureProgram.getHandle(), "u_MVPMatrix"),
					1, false, mProjectionViewSpriteModelVertexMatrix, 0);
			GLES20.glUniformMatrix4fv(
					GLES20.glGetUniformLocation(mTextureProgram.getHandle(), "u_TexMatrix"),
					1, false, texture.getTextureMatrix(), 0);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getHandle());
			// The nested finally blocks undo bindings in reverse order, so program, texture,
			// buffer and attribute state are cleared even when throwIfHasError throws.
			try {
				GLES20.glUniform1i(
						GLES20.glGetUniformLocation(mTextureProgram.getHandle(), "u_Texture"), 0);
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mRectVertexBuffer.getHandle());
				try {
					final int a_Position =
							GLES20.glGetAttribLocation(mTextureProgram.getHandle(), "a_Position");
					GLES20.glEnableVertexAttribArray(a_Position);
					try {
						GLES20.glVertexAttribPointer(a_Position,
								mRectVertexBuffer.getElementsPerVertex(),
								GLES20.GL_FLOAT, false, 0, 0);
						GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP,
								0, mRectVertexBuffer.getVertices());
						GLUtils20.throwIfHasError();
					} finally {
						GLES20.glDisableVertexAttribArray(a_Position);
					}
				} finally {
					GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
				}
			} finally {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			}
		} finally {
			GLES20.glUseProgram(0);
		}
	}

	@Override
	public void drawTexture(GLTexture texture, boolean useAlphaBlending) {
		drawTexture(texture, 1, 1, 0, 0, useAlphaBlending);
	}

	@Override
	public void drawOffscreen(GLOffscreen offscreen,
			float scaleX, float scaleY, float translationX, float translationY,
			boolean useAlphaBlending) {
		drawTexture(offscreen.getTexture(), scaleX, scaleY, translationX, translationY, useAlphaBlending);
	}

	@Override
	public void drawOffscreen(GLOffscreen offscreen, boolean useAlphaBlending) {
		drawOffscreen(offscreen, 1, 1, 0, 0, useAlphaBlending);
	}

	@Override
	public void drawTextureExternalOes(GLTextureExternalOes textureExternalOes,
			float scaleX, float scaleY, float translationX, float translationY,
			boolean useAlphaBlending) {
		// Same steps as drawTexture, except the texture is bound to GL_TEXTURE_EXTERNAL_OES and
		// sampled by the external program.
		textureExternalOes.flip();
		setAlphaBlending(useAlphaBlending);
		GLES20.glUseProgram(mTextureExternalOesProgram.getHandle());
		try {
			Matrix.setIdentityM(mModelMatrix, 0);
			Matrix.translateM(mModelMatrix, 0, translationX, translationY, 0);
			Matrix.scaleM(mModelMatrix, 0, scaleX, scaleY, 1);
			Matrix.multiplyMM(mProjectionViewSpriteModelMatrix, 0,
					mProjectionViewSpriteMatrix, 0, mModelMatrix, 0);
			Matrix.multiplyMM(mProjectionViewSpriteModelVertexMatrix, 0,
					mProjectionViewSpriteModelMatrix, 0, textureExternalOes.getVertexMatrix(), 0);
			GLES20.glUniformMatrix4fv(
					GLES20.glGetUniformLocation(mTextureExternalOesProgram.getHandle(), "u_MVPMatrix"),
					1, false, mProjectionViewSpriteModelVertexMatrix, 0);
			GLES20.glUniformMatrix4fv(
					GLES20.glGetUniformLocation(mTextureExternalOesProgram.getHandle(), "u_TexMatrix"),
					1, false, textureExternalOes.getTextureMatrix(), 0);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLUtils20.GL_TEXTURE_EXTERNAL_OES, textureExternalOes.getHandle());
			try {
				GLES20.glUniform1i(
						GLES20.glGetUniformLocation(mTextureExternalOesProgram.getHandle(), "u_Texture"), 0);
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mRectVertexBuffer.getHandle());
				try {
					final int a_Position =
							GLES20.glGetAttribLocation(mTextureExternalOesProgram.getHandle(), "a_Position");
					GLES20.glEnableVertexAttribArray(a_Position);
					try {
						GLES20.glVertexAttribPointer(a_Position,
								mRectVertexBuffer.getElementsPerVertex(),
								GLES20.GL_FLOAT, false, 0, 0);
						GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP,
								0, mRectVertexBuffer.getVertices());
						GLUtils20.throwIfHasError();
					} finally {
						GLES20.glDisableVertexAttribArray(a_Position);
					}
				} finally {
					GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
				}
			} finally {
				GLES20.glBindTexture(GLUtils20.GL_TEXTURE_EXTERNAL_OES, 0);
			}
		} finally {
			GLES20.glUseProgram(0);
		}
	}

	@Override
	public void drawTextureExternalOes(GLTextureExternalOes textureExternalOes,
			boolean useAlphaBlending) {
		drawTextureExternalOes(textureExternalOes, 1, 1, 0, 0, useAlphaBlending);
	}

	@Override
	public void drawRect(@ColorInt int color, float left, float top, float right, float bottom,
			float scaleX, float scaleY, float translationX, float translationY) {
		// Fully opaque colours skip blending and overwrite the target. Any alpha below 255 enables
		// the premultiplied blend.
		final boolean useAlphaBlending = Color.alpha(color) < 255;
		setAlphaBlending(useAlphaBlending);
		GLES20.glUseProgram(mSolidColorGeometryProgram.getHandle());
		try {
			Matrix.setIdentityM(mModelMatrix, 0);
			Matrix.translateM(mModelMatrix, 0, translationX, translationY, 0);
			Matrix.scaleM(mModelMatrix, 0, scaleX, scaleY, 1);
			Matrix.multiplyMM(mProjectionViewSpriteModelMatrix, 0,
					mProjectionViewSpriteMatrix, 0, mModelMatrix, 0);
			// Maps the unit quad onto the rect. Example: left 10, top 20, right 30, bottom 60
			// scales by 20x40 after moving to (10,20), so corner (1,1) lands at (30,60).
			Matrix.setIdentityM(mVertexMatrix, 0);
			Matrix.translateM(mVertexMatrix, 0, left, top, 0);
			Matrix.scaleM(mVertexMatrix, 0, right - left, bottom - top, 1);
			Matrix.multiplyMM(mProjectionViewSpriteModelVertexMatrix, 0,
					mProjectionViewSpriteModelMatrix, 0, mVertexMatrix, 0);
			GLES20.glUniformMatrix4fv(
					GLES20.glGetUniformLocation(mSolidColorGeometryProgram.getHandle(), "u_MVPMatrix"),
					1, false, mProjectionViewSpriteModelVertexMatrix, 0);
			final float a = GLColorUtils.normalizeAlpha(color);
			final float r = GLColorUtils.normalizeRed(color);
			final float g = GLColorUtils.normalizeGreen(color);
			final float b = GLColorUtils.normalizeBlue(color);
			GLES20.glUniform4f(
					GLES20.glGetUniformLocation(mSolidColorGeometryProgram.getHandle(), "u_color"),
					r, g, b, a);
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mRectVertexBuffer.getHandle());
			try {
				final int a_Position =
						GLES20.glGetAttribLocation(mSolidColorGeometryProgram.getHandle(), "a_Position");
				GLES20.glEnableVertexAttribArray(a_Position);
				try {
					GLES20.glVertexAttribPointer(a_Position,
							mRectVertexBuffer.getElementsPerVertex(),
							GLES20.GL_FLOAT, false, 0, 0);
					GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP,
							0, mRectVertexBuffer.getVertices());
					GLUtils20.throwIfHasError();
				} finally {
					GLES20.glDisableVertexAttribArray(a_Position);
				}
			} finally {
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			}
		} finally {
			GLES20.glUseProgram(0);
		}
	}

	@Override
	public void drawRect(@ColorInt int color, float left, float top, float right, float bottom) {
		drawRect(color, left, top, right, bottom, 1, 1, 0, 0);
	}

	@Override
	public void drawTriangles(@ColorInt int color,
			FloatBuffer vertices, int verticesCount,
			ShortBuffer indices, int indicesCount,
			float scaleX, float scaleY, float translationX, float translationY) {
		final boolean useAlphaBlending = Color.alpha(color) < 255;
		setAlphaBlending(useAlphaBlending);
		GLES20.glUseProgram(mSolidColorGeometryProgram.getHandle());
		try {
			Matrix.setIdentityM(mModelMatrix, 0);
			Matrix.translateM(mModelMatrix, 0, translationX, translationY, 0);
			Matrix.scaleM(mModelMatrix, 0, scaleX, scaleY, 1);
			Matrix.multiplyMM(mProjectionViewSpriteModelMatrix, 0,
					mProjectionViewSpriteMatrix, 0, mModelMatrix, 0);
			GLES20.glUniformMatrix4fv(
					GLES20.glGetUniformLocation(mSolidColorGeometryProgram.getHandle(), "u_MVPMatrix"),
					1, false, mProjectionViewSpriteModelMatrix, 0);
			final float a = GLColorUtils.normalizeAlpha(color);
			final float r = GLColorUtils.normalizeRed(color);
			final float g = GLColorUtils.normalizeGreen(color);
			final float b = GLColorUtils.normalizeBlue(color);
			GLES20.glUniform4f(
					GLES20.glGetUniformLocation(mSolidColorGeometryProgram.getHandle(), "u_color"),
					r, g, b, a);
			// verticesCount two-float vertices make verticesCount·2 floats, and the stride is 2·4
			// = 8 bytes.
			try (
					GLVertexBuffer20 vertexBuffer =
							new GLVertexBuffer20(2, verticesCount * 2, vertices);
					GLIndexBuffer20 indexBuffer =
							new GLIndexBuffer20(indicesCount, indices)
			) {
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer.getHandle());
				try {
					final int a_Position =
							GLES20.glGetAttribLocation(mSolidColorGeometryProgram.getHandle(), "a_Position");
					GLES20.glEnableVertexAttribArray(a_Position);
					try {
						GLES20.glVertexAttribPointer(a_Position, vertexBuffer.getElementsPerVertex(),
								GLES20.GL_FLOAT, false, vertexBuffer.getElementsPerVertex() * 4, 0);
						GLES20.glBindBuffer(
								GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.getHandle());
						try {
							GLES20.glDrawElements(GLES20.GL_TRIANGLES,
									indicesCount, GLES20.GL_UNSIGNED_SHORT, 0);
							GLUtils20.throwIfHasError();
						} finally {
							GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
						}
					} finally {
						GLES20.glDisableVertexAttribArray(a_Position);
					}
				} finally {
					GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
				}
			}
		} finally {
			GLES20.glUseProgram(0);
		}
	}

	@Override
	public void drawTriangles(@ColorInt int color, float[] vertices, short[] indices,
			int offset, int length, float scaleX, float scaleY, float translationX, float translationY) {
		final boolean useAlphaBlending = Color.alpha(color) < 255;
		setAlphaBlending(useAlphaBlending);
		GLES20.glUseProgram(mSolidColorGeometryProgram.getHandle());
		try {
			Matrix.setIdentityM(mModelMatrix, 0);
			Matrix.translateM(mModelMatrix, 0, translationX, translationY, 0);
			Matrix.scaleM(mModelMatrix, 0, scaleX, scaleY, 1);
			Matrix.multiplyMM(mProjectionViewSpriteModelMatrix, 0,
					mProjectionViewSpriteMatrix, 0, mModelMatrix, 0);
			GLES20.glUniformMatrix4fv(
					GLES20.glGetUniformLocation(mSolidColorGeometryProgram.getHandle(), "u_MVPMatrix"),
					1, false, mProjectionViewSpriteModelMatrix, 0);
			final float a = GLColorUtils.normalizeAlpha(color);
			final float r = GLColorUtils.normalizeRed(color);
			final float g = GLColorUtils.normalizeGreen(color);
			final float b = GLColorUtils.normalizeBlue(color);
			GLES20.glUniform4f(
					GLES20.glGetUniformLocation(mSolidColorGeometryProgram.getHandle(), "u_color"),
					r, g, b, a);
			try (
					GLVertexBuffer20 vertexBuffer =
							new GLVertexBuffer20(2, vertices);
					GLIndexBuffer20 indexBuffer =
							new GLIndexBuffer20(offset, length, indices)
			) {
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer.getHandle());
				try {
					final int a_Position =
							GLES20.glGetAttribLocation(mSolidColorGeometryProgram.getHandle(), "a_Position");
					GLES20.glEnableVertexAttribArray(a_Position);
					try {
						GLES20.glVertexAttribPointer(a_Position, vertexBuffer.getElementsPerVertex(),
								GLES20.GL_FLOAT, false, vertexBuffer.getElementsPerVertex() * 4, 0);
						GLES20.glBindBuffer(
								GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.getHandle());
						try {
							GLES20.glDrawElements(GLES20.GL_TRIANGLES,
									length, GLES20.GL_UNSIGNED_SHORT, 0);
							GLUtils20.throwIfHasError();
						} finally {
							GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
						}
					} finally {
						GLES20.glDisableVertexAttribArray(a_Position);
					}
				} finally {
					GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
				}
			}
		} finally {
			GLES20.glUseProgram(0);
		}
	}

	@Override
	public int drawStroke(GLInkStroke stroke, boolean transparent,
			int previous, float scaleX, float scaleY, float renderingScale,
			float marginHorizontal, float marginVertical,
			float modelScaleX, float modelScaleY,
			float translationX, float translationY, RectF inkArea) {
		Matrix.setIdentityM(mModelMatrix, 0);
		Matrix.translateM(mModelMatrix, 0, translationX, translationY, 0);
		Matrix.scaleM(mModelMatrix, 0, modelScaleX, modelScaleY, 1);
		Matrix.multiplyMM(mProjectionViewSpriteModelMatrix, 0,
				mProjectionViewSpriteMatrix, 0, mModelMatrix, 0);

		final int count = stroke.draw(mInkCanvas.getHandle(), previous,
				!transparent, mProjectionViewSpriteModelMatrix,
				scaleX, scaleY, renderingScale,
				marginHorizontal, marginVertical, mTempRectArray);
		if (count > previous) {
			ScaleTranslation.transformRect(
					mTempRectArray[0], mTempRectArray[1], mTempRectArray[2], mTempRectArray[3],
					modelScaleX, modelScaleY, translationX, translationY, mTempRect);
			// inkArea is only widened by min and max and never reset. An empty mapped rect is
			// skipped so it cannot stretch the area.
			if (!mTempRect.isEmpty()) {
				inkArea.left = Math.min(inkArea.left, mTempRect.left);
				inkArea.top = Math.min(inkArea.top, mTempRect.top);
				inkArea.right = Math.max(inkArea.right, mTempRect.right);
				inkArea.bottom = Math.max(inkArea.bottom, mTempRect.bottom);
			}
		}
		return count;
	}

	@Override
	public void drawStrokePendingPoints(GLInkStroke stroke, int count,
			float scaleX, float scaleY, float renderingScale,
			float marginHorizontal, float marginVertical,
			float modelScaleX, float modelScaleY,
			float translationX, float translationY) {
		Matrix.setIdentityM(mModelMatrix, 0);
		Matrix.translateM(mModelMatrix, 0, translationX, translationY, 0);
		Matrix.scaleM(mModelMatrix, 0, modelScaleX, modelScaleY, 1);
		Matrix.multiplyMM(mProjectionViewSpriteModelMatrix, 0,
				mProjectionViewSpriteMatrix, 0, mModelMatrix, 0);

		stroke.drawPendings(mInkCanvas.getHandle(), count, mProjectionViewSpriteModelMatrix,
				scaleX, scaleY, renderingScale, marginHorizontal, marginVertical);
	}

	@Override
	public void enableStencilTest() {
		GLES20.glEnable(GLES20.GL_STENCIL_TEST);
		GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_REPLACE, GLES20.GL_REPLACE);
	}

	@Override
	public void disableStencilTest() {
		GLES20.glDisable(GLES20.GL_STENCIL_TEST);
	}

	@Override
	public void beginDrawStencil() {
		GLES20.glColorMask(false, false, false, false);
		GLES20.glStencilMask(0xffffffff);
	}

	@Override
	public void clearStencil() {
		GLES20.glClearStencil(0);
		GLES20.glClear(GLES20.GL_STENCIL_BUFFER_BIT);
	}

	@Override
	public void endDrawStencil() {
		// A write mask of 0 means the REPLACE op leaves the mask untouched during the content
		// pass.
		GLES20.glStencilMask(0);
		GLES20.glColorMask(true, true, true, true);
	}

	@Override
	public void setStencilFuncAlwaysNotZero() {
		// Always passes and, with the REPLACE op, writes 1 wherever a mask shape is drawn.
		GLES20.glStencilFunc(GLES20.GL_ALWAYS, 1, 0xffffffff);
	}

	@Override
	public void setStencilFuncEqualZero() {
		// Limits drawing to pixels the mask did not cover; the NotEqualZero variant limits it to
		// covered pixels.
		GLES20.glStencilFunc(GLES20.GL_EQUAL, 0, 0xffffffff);
	}

	@Override
	public void setStencilFuncNotEqualZero() {
		GLES20.glStencilFunc(GLES20.GL_NOTEQUAL, 0, 0xffffffff);
	}

	@Override
	public void drawTrajectoryPointer(GLTrajectoryPointer pointer,
			float scaleX, float scaleY, float translationX, float translationY,
			float renderingScale, float modelScaleX, float modelScaleY,
			float modelTranslationX, float modelTranslationY) {
		Matrix.setIdentityM(mModelMatrix, 0);
		Matrix.translateM(mModelMatrix, 0, modelTranslationX, modelTranslationY, 0);
		Matrix.scaleM(mModelMatrix, 0, modelScaleX, modelScaleY, 1);
		Matrix.multiplyMM(mProjectionViewSpriteModelMatrix, 0,
				mProjectionViewSpriteMatrix, 0, mModelMatrix, 0);

		pointer.drawFrame(mInkCanvas.getHandle(), mProjectionViewSpriteModelMatrix,
				scaleX, scaleY, translationX, translationY, renderingScale);
	}

	@Override
	public void close() {
		trim();
		if (mInkCanvas != null) {
			mInkCanvas.close();
			mInkCanvas = null;
		}
		if (mTextureProgram != null) {
			mTextureProgram.close();
			mTextureProgram = null;
		}
		if (mSolidColorGeometryProgram != null) {
			mSolidColorGeometryProgram.close();
			mSolidColorGeometryProgram = null;
		}
		if (mTextureExternalOesProgram != null) {
			mTextureExternalOesProgram.close();
			mTextureExternalOesProgram = null;
		}
		if (mRectVertexBuffer != null) {
			mRectVertexBuffer.close();
			mRectVertexBuffer = null;
		}
		if (mStrokeVertexBuffer != null) {
			mStrokeVertexBuffer.close();
			mStrokeVertexBuffer = null;
		}
		if (mStrokeIndexBuffer != null) {
			mStrokeIndexBuffer.close();
			mStrokeIndexBuffer = null;
		}
	}

	/**
	 * Pooling wrapper that delegates every call except detachTexture and close. It must not be
	 * used after close(), since the delegate is cleared.
	 */
	private class GLSharedOffscreen implements GLOffscreen {
		private GLOffscreen mOffscreen;

		GLSharedOffscreen(GLOffscreen offscreen) {
			mOffscreen = offscreen;
		}

		@Override
		public int getWidth() {
			return mOffscreen.getWidth();
		}

		@Override
		public int getHeight() {
			return mOffscreen.getHeight();
		}

		@Override
		public Canvas getCanvas() {
			return mOffscreen.getCanvas();
		}

		@Override
		public Bitmap getBitmap() {
			return mOffscreen.getBitmap();
		}

		@Override
		public void flip() {
			mOffscreen.flip();
		}

		@Override
		public GLTexture getTexture() {
			return mOffscreen.getTexture();
		}

		/**
		 * Throws, so the pooled offscreen keeps its texture when it goes back to the pool.
		 */
		@Override
		public GLTexture detachTexture() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void close() {
			GLOffscreen offscreen = mOffscreen;
			mOffscreen = null;
			if (offscreen != null) {
				LoiLog.d("recycle GLOffscreen");
				mOffscreenSet.add(offscreen);
			}
		}
	}

	/**
	 * Pooling wrapper for framebuffers: every call is delegated, and close() returns the
	 * framebuffer to mFrameBufferSet instead of freeing it.
	 */
	private class GLSharedFrameBuffer implements GLFrameBufferAdapter {
		private GLFrameBufferAdapter mFrameBuffer;

		GLSharedFrameBuffer(GLFrameBufferAdapter adapter) {
			mFrameBuffer = adapter;
		}

		@Override
		public int getHandle() {
			return mFrameBuffer.getHandle();
		}

		@Override
		public void beginDraw(GLSprite sprite) {
			mFrameBuffer.beginDraw(sprite);
		}

		@Override
		public void endDraw(GLSprite sprite) {
			mFrameBuffer.endDraw(sprite);
		}

		@Override
		public int getWidth() {
			return mFrameBuffer.getWidth();
		}

		@Override
		public int getHeight() {
			return mFrameBuffer.getHeight();
		}

		@Override
		public float getScaleX() {
			return mFrameBuffer.getScaleX();
		}

		@Override
		public float getScaleY() {
			return mFrameBuffer.getScaleY();
		}

		@Override
		public int getBufferWidth() {
			return mFrameBuffer.getBufferWidth();
		}

		@Override
		public int getBufferHeight() {
			return mFrameBuffer.getBufferHeight();
		}

		@Override
		public GLTexture getTexture() {
			return mFrameBuffer.getTexture();
		}

		@Override
		public void flip(RectF ratios) {
			mFrameBuffer.flip(ratios);
		}

		@Override
		public void close() {
			GLFrameBufferAdapter frameBuffer = mFrameBuffer;
			mFrameBuffer = null;
			if (frameBuffer != null) {
				LoiLog.d("recycle GLFrameBuffer");
				mFrameBufferSet.add(frameBuffer);
			}
		}
	}
}
