/*
 * Implements a 2D drawing surface on OpenGL ES 3.0 that draws textures, external OES textures,
 * solid rectangles, indexed triangles and ink strokes. Every draw composes projection-view, the
 * accumulated sprite transform, a per-call model transform (translate then scale) and, for quads,
 * a vertex matrix applied to one shared unit square. A SpriteState mirrors size, window scale,
 * viewport, clip rect and transform so GL calls are issued only on change. saveState/restoreState
 * keep a stack whose tokens are depths, and bindFrameBuffer/unbindFrameBuffer use it to switch
 * render targets. Offscreens and frame buffers handed out by obtainX return to pools when closed,
 * and trim() or close() releases them.
 */
package tv.dratenix.rendering.gl.core.es30;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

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

/**
 * Holds both GL-side resources (programs, buffers, ink canvas) and the CPU-side matrices and state
 * that decide what each draw call uploads. The scratch matrix fields are overwritten by every draw
 * call.
 */
final class GLSprite30 implements GLSprite {
    /**
     * Passed to GLInkMath.calcMaxIndices to size the preallocated stroke index buffer.
     */
    private static final int MAX_INDEXED_VERTICES = 4096;
    /**
     * Both the screen position and the texture coordinate come from the same a_Position:
     * u_MVPMatrix places the vertex and u_TexMatrix maps it to texture space, so no separate
     * texture-coordinate attribute is needed.
     */
    private static final String TEXTURE_VERTEX_SHADER_CODE = "" +
        "varying vec2 v_TexCoordinate;\n" +
        "uniform mat4 u_MVPMatrix;\n" +
        "uniform mat4 u_TexMatrix;\n" +
        "attribute vec4 a_Position;\n" +
        "void main() {\n" +
        "  gl_Position = u_MVPMatrix * a_Position;\n" +
        "  v_TexCoordinate = (u_TexMatrix * a_Position).xy;\n" +
        "}\n";
    private static final String TEXTURE_FRAGMENT_SHADER_CODE = "" +
        "precision mediump float;\n" +
        "varying vec2 v_TexCoordinate;\n" +
        "uniform sampler2D u_Texture;\n" +
        "void main() {\n" +
        "  gl_FragColor = texture2D(u_Texture, v_TexCoordinate);\n" +
        "}\n";
    /**
     * Same as the 2D texture shader but samples a samplerExternalOES, which needs the
     * GL_OES_EGL_image_external extension; it is paired with the same vertex shader.
     */
    private static final String TEXTURE_EXTERNAL_OES_FRAGMENT_SHADER_CODE = "" +
        "#extension GL_OES_EGL_image_external : require\n" +
        "precision mediump float;\n" +
        "varying vec2 v_TexCoordinate;\n" +
        "uniform samplerExternalOES u_Texture;\n" +
        "void main() {\n" +
        "  gl_FragColor = texture2D(u_Texture, v_TexCoordinate);\n" +
        "}\n";
    /**
     * Position-only vertex shader used for solid rectangles, indexed triangles and, through the
     * program handle given to the ink canvas, strokes.
     */
    private static final String GEOMETRY_VERTEX_SHADER_CODE = "" +
            "uniform mat4 u_MVPMatrix;\n" +
            "attribute vec4 a_Position;\n" +
            "void main() {\n" +
            "  gl_Position = u_MVPMatrix * a_Position;\n" +
            "}\n";
    private static final String SOLID_COLOR_FRAGMENT_SHADER_CODE = "" +
            "precision mediump float;\n" +
            "uniform vec4 u_color;\n" +
            "void main() {\n" +
            "  gl_FragColor = u_color;\n" +
            "}\n";
    /**
     * Filled by stroke.draw with the stroke's dirty bounds as left, top, right, bottom before the
     * model scale and translation are applied.
     */
    private final float[] mTempRectArray = new float[4];
    private final RectF mTempRect = new RectF();
    /**
     * Orthographic projection with y pointing down, times the view matrix, times the window scale;
     * rebuilt only when size or window scale changes.
     */
    private final float[] mProjectionViewMatrix = new float[16];
    /**
     * Accumulated transform from transform(); reset to identity by resetTransform and by
     * applyState before it replays a saved transform.
     */
    private final float[] mSpriteMatrix = new float[16];
    /**
     * Cached product of projection-view and sprite matrices, recomputed whenever either changes,
     * so each draw starts from it without redoing that multiply.
     */
    private final float[] mProjectionViewSpriteMatrix = new float[16];
    /**
     * Per-call scratch: model matrix (translate then scale), vertex matrix for drawRect, and their
     * products with mProjectionViewSpriteMatrix.
     */
    private final float[] mModelMatrix = new float[16];
    private final float[] mVertexMatrix = new float[16];
    private final float[] mProjectionViewSpriteModelMatrix = new float[16];
    private final float[] mProjectionViewSpriteModelVertexMatrix = new float[16];
    /**
     * Pools of objects returned by closing the wrappers from obtainOffscreen and
     * obtainFrameBuffer; trim() empties them.
     */
    private final HashSet<GLOffscreen> mOffscreenSet;
    private final HashSet<GLFrameBufferAdapter> mFrameBufferSet;
    /**
     * Stack of SpriteState snapshots; its size after a push is the token saveState returns.
     */
    private final ArrayDeque<SpriteState> mSavedState = new ArrayDeque<>();
    private final int mWidth;
    private final int mHeight;
    /**
     * Shared with the creator of this sprite and read on every query, so updates made through
     * these references are seen immediately.
     */
    private final AtomicReference<Rect> mContentPadding;
    private final AtomicBoolean mCropTpContentPadding;
    /**
     * Queried from GL once; every texture, offscreen and frame buffer created here has its storage
     * size clamped against it.
     */
    private int mMaxTextureSize;
    private GLProgram30 mTextureProgram;
    private GLProgram30 mSolidColorGeometryProgram;
    private GLProgram30 mTextureExternalOesProgram;
    private GLVertexBuffer30 mRectVertexBuffer;
    private GLVertexBuffer30 mStrokeVertexBuffer;
    private GLIndexBuffer30 mStrokeIndexBuffer;
    private GLInkCanvas30 mInkCanvas;
    /**
     * Null when creation failed; frame buffer adapters receive it either way.
     */
    private GLMultiSampleFrameBuffer30 mMultiSampleBuffer;
    /**
     * What this object believes GL currently holds; comparisons against it let the setters skip
     * redundant GL calls.
     */
    private SpriteState mState;

    /**
     * Construction runs inside a try so that any failure closes whatever was already created
     * before rethrowing. The multi-sample buffer is created afterwards, outside that try, because
     * its failure is only logged and multi-sampling is left off.
     */
    GLSprite30(Context context, int width, int height, AtomicReference<Rect> contentPadding, AtomicBoolean cropTpContentPadding) {
        mWidth = width;
        mHeight = height;
        mContentPadding = contentPadding;
        mCropTpContentPadding = cropTpContentPadding;

        mOffscreenSet = new HashSet<>();
        mFrameBufferSet = new HashSet<>();

        // Starts at full size with window scale 1, full viewport and clip rect, clip disabled and
        // an identity transform.
        mState = new SpriteState(width, height, 1f, 1f);

        try {
            GLUtils30.dumpDeviceInfo(context);

            mMaxTextureSize = GLUtils30.getInteger(GLES30.GL_MAX_TEXTURE_SIZE);

            // Called directly because applyState compares against mState itself, finds no size
            // change, and so would never build the projection-view matrix.
            setupProjectionViewMatrix(mState.width, mState.height, mState.windowScaleX, mState.windowScaleY);

            Matrix.setIdentityM(mSpriteMatrix, 0);
            Matrix.multiplyMM(mProjectionViewSpriteMatrix, 0, mProjectionViewMatrix, 0, mSpriteMatrix, 0);

            // The viewport and scissor set here match the full-size rectangles already recorded in
            // mState, keeping GL and the recorded state in agreement from the start.
            GLES30.glViewport(0, 0, mState.width, mState.height);

            GLES30.glDisable(GLES30.GL_SCISSOR_TEST);
            GLES30.glScissor(0, 0, mState.width, mState.height);

            // With the y-flipping projection, the unit-square strip ends up counter-clockwise on
            // screen and is kept; a net mirroring transform (an odd number of negative scales)
            // reverses the winding and the quad is culled.
            GLES30.glEnable(GLES30.GL_CULL_FACE);
            GLES30.glCullFace(GLES30.GL_BACK);
            GLES30.glFrontFace(GLES30.GL_CCW);

            GLES30.glDisable(GLES30.GL_DEPTH_TEST);
            GLES30.glDepthMask(false);

            // A stencil write mask of 0 blocks stencil writes, including stencil clears, until
            // beginDrawStencil opens it.
            GLES30.glDisable(GLES30.GL_STENCIL_TEST);
            GLES30.glStencilMask(0);

            // Reports any error from the fixed state setup before shader compilation starts.
            GLUtils30.throwIfHasError();

            // The texture and external OES programs share the vertex shader; only their fragment
            // shaders differ.
            mTextureProgram = new GLProgram30();
            mTextureProgram.addShader(GLES30.GL_VERTEX_SHADER, TEXTURE_VERTEX_SHADER_CODE);
            mTextureProgram.addShader(GLES30.GL_FRAGMENT_SHADER, TEXTURE_FRAGMENT_SHADER_CODE);
            mTextureProgram.link();

            mSolidColorGeometryProgram = new GLProgram30();
            mSolidColorGeometryProgram.addShader(GLES30.GL_VERTEX_SHADER, GEOMETRY_VERTEX_SHADER_CODE);
            mSolidColorGeometryProgram.addShader(GLES30.GL_FRAGMENT_SHADER, SOLID_COLOR_FRAGMENT_SHADER_CODE);
            mSolidColorGeometryProgram.link();

            mTextureExternalOesProgram = new GLProgram30();
            mTextureExternalOesProgram.addShader(GLES30.GL_VERTEX_SHADER, TEXTURE_VERTEX_SHADER_CODE);
            mTextureExternalOesProgram.addShader(GLES30.GL_FRAGMENT_SHADER, TEXTURE_EXTERNAL_OES_FRAGMENT_SHADER_CODE);
            mTextureExternalOesProgram.link();

            // Unit square in triangle-strip order, two floats per vertex; every textured or solid
            // quad is this square stretched by a vertex matrix.
            mRectVertexBuffer = new GLVertexBuffer30(2,
                    0.0f, 0.0f,
                    0.0f, 1.0f,
                    1.0f, 0.0f,
                    1.0f, 1.0f);

            // Preallocated stroke buffers whose backing arrays and handles go to the ink canvas,
            // so stroke drawing reuses them instead of allocating per call.
            mStrokeVertexBuffer = new GLVertexBuffer30(2, 8192);
            mStrokeIndexBuffer = new GLIndexBuffer30(GLInkMath.calcMaxIndices(MAX_INDEXED_VERTICES));

            mInkCanvas = new GLInkCanvas30(mSolidColorGeometryProgram.getHandle(),
                    mStrokeVertexBuffer.getVertices(), mStrokeVertexBuffer.getHandle(),
                    mStrokeIndexBuffer.getIndices(), mStrokeIndexBuffer.getHandle(),
                    mRectVertexBuffer.getHandle());

            // Applying the current state to itself changes no size, viewport or clip; what remains
            // is resetting mSpriteMatrix to identity and recomputing mProjectionViewSpriteMatrix.
            applyState(mState);

            GLUtils30.throwIfHasError();
        } catch (Throwable t) {
            close();
            throw t;
        }

        // Needs mMaxTextureSize, so it runs after the try block has queried it.
        mMultiSampleBuffer = createMultiSampleBuffer();
    }

    /**
     * Clamps the sprite size to the maximum texture size, then reduces it with keepWithinArea
     * against 1920 * 1080 = 2,073,600 pixels. The logical size and the reduced sample size are
     * both handed to the buffer. Any Exception yields null, so callers must accept a missing
     * buffer.
     */
    private GLMultiSampleFrameBuffer30 createMultiSampleBuffer() {
        Point size = Math2D.keepInSize(mWidth, mHeight, mMaxTextureSize);
        GLMultiSampleFrameBuffer30 buffer = null;
        Point multiSampleSize;
        try {
            multiSampleSize = Math2D.keepWithinArea(1920 * 1080, size.x, size.y);
            buffer = new GLMultiSampleFrameBuffer30(mWidth, mHeight, multiSampleSize.x, multiSampleSize.y);
        } catch (Exception e) {
            LoiLog.w("Failed to create multi sample frame buffer. Disable multi sampling.", e);
        }
        return buffer;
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
        return mCropTpContentPadding.get();
    }

    /**
     * Pushes a copy, not mState itself, so later changes to mState do not alter the snapshot. The
     * first save returns 1, a nested one 2.
     */
    @Override
    public int saveState() {
        mSavedState.addLast(new SpriteState(mState));
        return mSavedState.size();
    }

    @Override
    public void restoreState(int token) {
        // A token is the stack depth that saveState returned. Entries pushed after that save are
        // discarded, so nested save/restore pairs unwind in order. The entry saved at that depth
        // is then popped and re-applied.
        while (mSavedState.size() > token) {
            mSavedState.pollLast();
        }

        // A token larger than the current depth, for example one already consumed by an earlier
        // restore, cannot be matched and throws.
        if (mSavedState.size() != token) {
            throw new IllegalStateException();
        }

        // Example: saves returned 1 and 2; restoreState(1) drops entry 2, pops entry 1 and applies
        // it, leaving depth 0. A token of 0 empties the stack and applies a default full-size
        // state.
        if (mSavedState.size() > 0) {
            applyState(mSavedState.pollLast());
        } else {
            applyState(new SpriteState(mWidth, mHeight, 1f, 1f));
        }
    }

    @NonNull
    @Override
    public GLTexture createTexture(int width, int height) {
        // The texture keeps the requested logical size while its storage is clamped to the maximum
        // texture size.
        Point size = Math2D.keepInSize(width, height, mMaxTextureSize);
        return new GLTexture30(width, height, size.x, size.y);
    }

    @Override
    public GLTexture createTexture(BitmapAndOrientation bitmapAndOrientation) {
        // The bitmap is scaled down to fit the maximum texture size before upload.
        return GLTexture30.create(BitmapUtil.keepInSize(bitmapAndOrientation, mMaxTextureSize));
    }

    @NonNull
    @Override
    public GLOffscreen createOffscreen(int width, int height) {
        Point size = Math2D.keepInSize(width, height, mMaxTextureSize);
        return new GLOffscreen30(width, height, size.x, size.y);
    }

    @NonNull
    @Override
    public GLOffscreen createOffscreen() {
        Point size = Math2D.keepInSize(mWidth, mHeight, mMaxTextureSize);
        return new GLOffscreen30(mWidth, mHeight, size.x, size.y);
    }

    @NonNull
    @Override
    public GLOffscreen obtainOffscreen() {
        if (mOffscreenSet.size() > 0) {
            LoiLog.d("use cache GLOffscreen(current size=" + mOffscreenSet.size() + ")");
            GLOffscreen offscreen = Iterables.first(mOffscreenSet);
            mOffscreenSet.remove(offscreen);
            return new GLSharedOffscreen(offscreen);
        } else {
            LoiLog.d("new GLOffscreen");
            GLOffscreen offscreen = createOffscreen();
            return new GLSharedOffscreen(offscreen);
        }
    }

    @NonNull
    @Override
    public GLTextureExternalOes createTextureExternalOes(int width, int height, int handle) {
        Point size = Math2D.keepInSize(width, height, mMaxTextureSize);
        return new GLTextureExternalOes30(width, height, size.x, size.y, handle);
    }

    @NonNull
    @Override
    public GLTextureExternalOes createTextureExternalOes() {
        Point size = Math2D.keepInSize(mWidth, mHeight, mMaxTextureSize);
        return new GLTextureExternalOes30(mWidth, mHeight, size.x, size.y, 0);
    }

    @NonNull
    @Override
    public GLFrameBufferAdapter createFrameBuffer(int width, int height) {
        Point size = Math2D.keepInSize(width, height, mMaxTextureSize);
        return new GLFrameBufferAdapter30(width, height, size.x, size.y, mMultiSampleBuffer);
    }

    @NonNull
    @Override
    public GLFrameBufferAdapter createFrameBuffer() {
        Point size = Math2D.keepInSize(mWidth, mHeight, mMaxTextureSize);
        return new GLFrameBufferAdapter30(mWidth, mHeight, size.x, size.y, mMultiSampleBuffer);
    }

    @NonNull
    @Override
    public GLFrameBufferAdapter obtainFrameBuffer() {
        if (mFrameBufferSet.size() > 0) {
            LoiLog.d("use cache GLFrameBuffer(current size=" + mFrameBufferSet.size() + ")");
            GLFrameBufferAdapter buffer = Iterables.first(mFrameBufferSet);
            mFrameBufferSet.remove(buffer);
            return new GLSharedFrameBuffer(buffer);
        } else {
            LoiLog.d("new GLFrameBuffer");
            GLFrameBufferAdapter buffer = createFrameBuffer();
            return new GLSharedFrameBuffer(buffer);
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
        int token = saveState();

        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBuffer.getHandle());

        // setViewport, setClipRect and the projection multiply caller coordinates by these scales,
        // so callers keep using logical coordinates while GL works in buffer pixels.
        applyState(new SpriteState(frameBuffer.getBufferWidth(), frameBuffer.getBufferHeight(), frameBuffer.getScaleX(), frameBuffer.getScaleY()));

        return token;
    }

    @Override
    public void unbindFrameBuffer(int token) {
        // Binds the default framebuffer before restoring, so the restored viewport and clip are
        // issued against that target.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);

        restoreState(token);
    }

    /**
     * Converts a top-left-origin rectangle to GL's bottom-left origin. Example: height 1000, top
     * 100, bottom 400 gives vpY = 600 and vpHeight = 300.
     */
    private void setRawViewport(int left, int top, int right, int bottom) {
        // Skipped when unchanged, unless a size change marked the viewport dirty, because the y
        // conversion depends on height.
        if (mState.isViewportChanged(left, top, right, bottom)) {
            int vpY = mState.height - bottom;
            int vpHeight = mState.height - top - vpY;

            GLES30.glViewport(left, vpY, right - left, vpHeight);

            mState.setViewport(left, top, right, bottom);
        }
    }

    @Override
    public void setViewport(int left, int top, int right, int bottom) {
        // Scales by the window scale, rounds, then clamps to [0, width] and [0, height], with
        // right and bottom never below left and top. Example: scale 0.5, width 500, left 101,
        // right 1200 gives 51 and 500. An inverted rectangle collapses to zero size.
        int clippedLeft = Math.max(0, Math.min(mState.width, Math.round(left * mState.windowScaleX)));
        int clippedTop = Math.max(0, Math.min(mState.height, Math.round(top * mState.windowScaleY)));
        int clippedRight = Math.max(clippedLeft, Math.min(mState.width, Math.round(right * mState.windowScaleX)));
        int clippedBottom = Math.max(clippedTop, Math.min(mState.height, Math.round(bottom * mState.windowScaleY)));

        setRawViewport(clippedLeft, clippedTop, clippedRight, clippedBottom);
    }

    /**
     * Uses the same y flip as the viewport, then turns the scissor test on if it is off, so
     * setting a clip rect always enables clipping.
     */
    private void setRawClipRect(int left, int top, int right, int bottom) {
        if (mState.isClipRectChanged(left, top, right, bottom)) {
            int sY = mState.height - bottom;
            int sHeight = mState.height - top - sY;

            GLES30.glScissor(left, sY, right - left, sHeight);

            mState.setClipRect(left, top, right, bottom);
        }

        if (!mState.isClipEnabled) {
            GLES30.glEnable(GLES30.GL_SCISSOR_TEST);
            mState.isClipEnabled = true;
        }
    }

    @Override
    public void setClipRect(float left, float top, float right, float bottom) {
        int clippedLeft = Math.max(0, Math.min(mState.width, Math.round(left * mState.windowScaleX)));
        int clippedTop = Math.max(0, Math.min(mState.height, Math.round(top * mState.windowScaleY)));
        int clippedRight = Math.max(clippedLeft, Math.min(mState.width, Math.round(right * mState.windowScaleX)));
        int clippedBottom = Math.max(clippedTop, Math.min(mState.height, Math.round(bottom * mState.windowScaleY)));

        setRawClipRect(clippedLeft, clippedTop, clippedRight, clippedBottom);
    }

    @Override
    public void clearClipRect() {
        if (mState.isClipEnabled) {
            GLES30.glDisable(GLES30.GL_SCISSOR_TEST);
            mState.isClipEnabled = false;
        }

        if (mState.isClipRectChanged(0, 0, mState.width, mState.height)) {
            GLES30.glScissor(0, 0, mState.width, mState.height);
            mState.setClipRect(0, 0, mState.width, mState.height);
        }
    }

    @Override
    public void transform(float scaleX, float scaleY, float translationX, float translationY) {
        // sprite = sprite * mat(translationX, translationY) * mat(scaleX, scaleY)
        Matrix.translateM(mSpriteMatrix, 0, translationX, translationY, 0f);
        Matrix.scaleM(mSpriteMatrix, 0, scaleX, scaleY, 1f);

        Matrix.multiplyMM(mProjectionViewSpriteMatrix, 0, mProjectionViewMatrix, 0, mSpriteMatrix, 0);

        mState.setTransform(mSpriteMatrix[0], mSpriteMatrix[5], mSpriteMatrix[12], mSpriteMatrix[13]);
    }

    @Override
    public void resetTransform() {
        Matrix.setIdentityM(mSpriteMatrix, 0);

        Matrix.multiplyMM(mProjectionViewSpriteMatrix, 0, mProjectionViewMatrix, 0, mSpriteMatrix, 0);

        mState.setTransform(mSpriteMatrix[0], mSpriteMatrix[5], mSpriteMatrix[12], mSpriteMatrix[13]);
    }

    /**
     * orthoM with top 0 and bottom height puts y=0 at the top. The look-at view only moves depth,
     * leaving x and y as they are. The final scale multiplies logical coordinates by the window
     * scale before projection: with scale 0.5 and width 500, logical x = 1000 lands on the right
     * edge.
     */
    private void setupProjectionViewMatrix(int width, int height, float windowScaleX, float windowScaleY) {
        final float[] projectionMatrix = new float[16];
        final float[] viewMatrix = new float[16];

        Matrix.orthoM(projectionMatrix, 0, 0f, width, height, 0f, -1f, 1f);
        Matrix.setLookAtM(viewMatrix, 0,
                0f, 0f, 1f,
                0f, 0f, 0f,
                0f, 1f, 0f);

        Matrix.multiplyMM(mProjectionViewMatrix, 0, projectionMatrix, 0, viewMatrix, 0);

        Matrix.scaleM(mProjectionViewMatrix, 0, windowScaleX, windowScaleY, 1f);
    }

    /**
     * Size goes first because it can rebuild the projection and mark viewport and clip dirty,
     * forcing them to be re-issued with the new height's y flip. The sprite matrix is reset and
     * the saved scale and translation reapplied, which rebuilds the same matrix because it only
     * ever holds scale and translation.
     */
    private void applyState(SpriteState state) {
        if (mState.isSizeChanged(state.width, state.height, state.windowScaleX, state.windowScaleY)) {
            setupProjectionViewMatrix(state.width, state.height, state.windowScaleX, state.windowScaleY);
            mState.setSize(state.width, state.height, state.windowScaleX, state.windowScaleY);
        }
        setRawViewport(state.viewportLeft, state.viewportTop, state.viewportRight, state.viewportBottom);
        if (state.isClipEnabled) {
            setRawClipRect(state.clipLeft, state.clipTop, state.clipRight, state.clipBottom);
        } else {
            clearClipRect();
        }
        Matrix.setIdentityM(mSpriteMatrix, 0);
        transform(state.scaleX, state.scaleY, state.translationX, state.translationY);
    }

    /**
     * GL_ONE with GL_ONE_MINUS_SRC_ALPHA is the blend for source colors already multiplied by
     * alpha; when disabled, fragments overwrite the target.
     */
    private void setAlphaBlending(boolean enabled) {
        if (enabled) {
            GLES30.glEnable(GLES30.GL_BLEND);
            GLES30.glBlendEquation(GLES30.GL_FUNC_ADD);
            GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            GLES30.glDisable(GLES30.GL_BLEND);
        }
    }

    @Override
    public void clear(@ColorInt int color) {
        float a = GLColorUtils.normalizeAlpha(color);
        float r = GLColorUtils.normalizeRed(color);
        float g = GLColorUtils.normalizeGreen(color);
        float b = GLColorUtils.normalizeBlue(color);
        GLES30.glClearColor(r, g, b, a);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
    }

    @Override
    public void drawTexture(GLTexture texture, float scaleX, float scaleY, float translationX, float translationY, boolean alphaBlending) {
        texture.flip();

        setAlphaBlending(alphaBlending);

        GLES30.glUseProgram(mTextureProgram.getHandle());

        try {
            Matrix.setIdentityM(mModelMatrix, 0);
            Matrix.translateM(mModelMatrix, 0, translationX, translationY, 0f);
            Matrix.scaleM(mModelMatrix, 0, scaleX, scaleY, 1f);

            Matrix.multiplyMM(mProjectionViewSpriteModelMatrix, 0, mProjectionViewSpriteMatrix, 0, mModelMatrix, 0);
            Matrix.multiplyMM(mProjectionViewSpriteModelVertexMatrix, 0, mProjectionViewSpriteModelMatrix, 0, texture.getVertexMatrix(), 0);

            GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(mTextureProgram.getHandle(), "u_MVPMatrix"),
                    1, false, mProjectionViewSpriteModelVertexMatrix, 0);

            GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(mTextureProgram.getHandle(), "u_TexMatrix"),
                    1, false, texture.getTextureMatrix(), 0);

            GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture.getHandle());

            try {
                GLES30.glUniform1i(GLES30.glGetUniformLocation(mTextureProgram.getHandle(), "u_Texture"), 0);

                GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, mRectVertexBuffer.getHandle());

                try {
                    int position = GLES30.glGetAttribLocation(mTextureProgram.getHandle(), "a_Position");
                    GLES30.glEnableVertexAttribArray(position);

                    try {
                        GLES30.glVertexAttribPointer(position, mRectVertexBuffer.getElementsPerVertex(), GLES30.GL_FLOAT, false, 0, 0);

                        // Four strip vertices form the two triangles of the quad.
                        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, mRectVertexBuffer.getVertices());

                        GLUtils30.throwIfHasError();
                    } finally {
                        GLES30.glDisableVertexAttribArray(position);
                    }
                } finally {
                    GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
                }

            } finally {
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
            }
        } finally {
            GLES30.glUseProgram(0);
        }
    }

    @Override
    public void drawTexture(GLTexture texture, boolean alphaBlending) {
        drawTexture(texture, 1f, 1f, 0f, 0f, alphaBlending);
    }

    @Override
    public void drawOffscreen(GLOffscreen offscreen, float scaleX, float scaleY, float translationX, float translationY, boolean alphaBlending) {
        drawTexture(offscreen.getTexture(), scaleX, scaleY, translationX, translationY, alphaBlending);
    }

    @Override
    public void drawOffscreen(GLOffscreen offscreen, boolean alphaBlending) {
        drawOffscreen(offscreen, 1f, 1f, 0f, 0f, alphaBlending);
    }

    @Override
    public void drawTextureExternalOes(GLTextureExternalOes textureExternalOes, float scaleX, float scaleY, float translationX, float translationY, boolean alphaBlending) {
        textureExternalOes.flip();

        setAlphaBlending(alphaBlending);

        GLES30.glUseProgram(mTextureExternalOesProgram.getHandle());

        try {
            Matrix.setIdentityM(mModelMatrix, 0);
            Matrix.translateM(mModelMatrix, 0, translationX, translationY, 0f);
            Matrix.scaleM(mModelMatrix, 0, scaleX, scaleY, 1f);

            Matrix.multiplyMM(mProjectionViewSpriteModelMatrix, 0, mProjectionViewSpriteMatrix, 0, mModelMatrix, 0);
            Matrix.multiplyMM(mProjectionViewSpriteModelVertexMatrix, 0, mProjectionViewSpriteModelMatrix, 0, textureExternalOes.getVertexMatrix(), 0);

            GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(mTextureExternalOesProgram.getHandle(), "u_MVPMatrix"),
                    1, false, mProjectionViewSpriteModelVertexMatrix, 0);

            GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(mTextureExternalOesProgram.getHandle(), "u_TexMatrix"),
                    1, false, textureExternalOes.getTextureMatrix(), 0);

            GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
            GLES30.glBindTexture(GLUtils30.GL_TEXTURE_EXTERNAL_OES, textureExternalOes.getHandle());

            try {
                GLES30.glUniform1i(GLES30.glGetUniformLocation(mTextureExternalOesProgram.getHandle(), "u_Texture"), 0);

                GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, mRectVertexBuffer.getHandle());

                try {
                    int position = GLES30.glGetAttribLocation(mTextureExternalOesProgram.getHandle(), "a_Position");
                    GLES30.glEnableVertexAttribArray(position);

                    try {
                        GLES30.glVertexAttribPointer(position, mRectVertexBuffer.getElementsPerVertex(), GLES30.GL_FLOAT, false, 0, 0);

                        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, mRectVertexBuffer.getVertices());

                        GLUtils30.throwIfHasError();
                    } finally {
                        GLES30.glDisableVertexAttribArray(position);
                    }
                } finally {
                    GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
                }
            } finally {
                GLES30.glBindTexture(GLUtils30.GL_TEXTURE_EXTERNAL_OES, 0);
            }
        } finally {
            GLES30.glUseProgram(0);
        }
    }

    @Override
    public void drawTextureExternalOes(GLTextureExternalOes textureExternalOes, boolean alphaBlending) {
        drawTextureExternalOes(textureExternalOes, 1f, 1f, 0f, 0f, alphaBlending);
    }

    @Override
    public void drawRect(@ColorInt int strokeColor, float left, float top, float right, float bottom, float scaleX, float scaleY, float translationX, float translationY) {
        setAlphaBlending(Color.alpha(strokeColor) < 255);

        GLES30.glUseProgram(mSolidColorGeometryProgram.getHandle());

        try {
            Matrix.setIdentityM(mModelMatrix, 0);
            Matrix.translateM(mModelMatrix, 0, translationX, translationY, 0f);
            Matrix.scaleM(mModelMatrix, 0, scaleX, scaleY, 1f);

            Matrix.multiplyMM(mProjectionViewSpriteModelMatrix, 0, mProjectionViewSpriteMatrix, 0, mModelMatrix, 0);

            Matrix.setIdentityM(mVertexMatrix, 0);
            Matrix.translateM(mVertexMatrix, 0, left, top, 0f);
            Matrix.scaleM(mVertexMatrix, 0, right - left, bottom - top, 1f);

            Matrix.multiplyMM(mProjectionViewSpriteModelVertexMatrix, 0, mProjectionViewSpriteModelMatrix, 0, mVertexMatrix, 0);

            GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(mSolidColorGeometryProgram.getHandle(), "u_MVPMatrix"),
                    1, false, mProjectionViewSpriteModelVertexMatrix, 0);

            float a = GLColorUtils.normalizeAlpha(strokeColor);
            float r = GLColorUtils.normalizeRed(strokeColor);
            float g = GLColorUtils.normalizeGreen(strokeColor);
            float b = GLColorUtils.normalizeBlue(strokeColor);

            GLES30.glUniform4f(GLES30.glGetUniformLocation(mSolidColorGeometryProgram.getHandle(), "u_color"),
                    r, g, b, a);

            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, mRectVertexBuffer.getHandle());

            try {
                int position = GLES30.glGetAttribLocation(mSolidColorGeometryProgram.getHandle(), "a_Position");
                GLES30.glEnableVertexAttribArray(position);

                try {
                    GLES30.glVertexAttribPointer(position, mRectVertexBuffer.getElementsPerVertex(), GLES30.GL_FLOAT, false, 0, 0);

                    GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, mRectVertexBuffer.getVertices());

                    GLUtils30.throwIfHasError();
                } finally {
                    GLES30.glDisableVertexAttribArray(position);
                }
            } finally {
                GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
            }
        } finally {
            GLES30.glUseProgram(0);
        }
    }

    @Override
    public void drawRect(@ColorInt int strokeColor, float left, float top, float right, float bottom) {
        drawRect(strokeColor, left, top, right, bottom, 1f, 1f, 0f, 0f);
    }

    @Override
    public void drawTriangles(@ColorInt int strokeColor,
                              FloatBuffer vertices, int vertexOffset,
                              ShortBuffer indices, int indexOffset,
                              float scaleX, float scaleY, float translationX, float translationY) {
        setAlphaBlending(Color.alpha(strokeColor) < 255);

        GLES30.glUseProgram(mSolidColorGeometryProgram.getHandle());

        try {
            Matrix.setIdentityM(mModelMatrix, 0);
            Matrix.translateM(mModelMatrix, 0, translationX, translationY, 0f);
            Matrix.scaleM(mModelMatrix, 0, scaleX, scaleY, 1f);

            Matrix.multiplyMM(mProjectionViewSpriteModelMatrix, 0, mProjectionViewSpriteMatrix, 0, mModelMatrix, 0);

            GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(mSolidColorGeometryProgram.getHandle(), "u_MVPMatrix"),
                    1, false, mProjectionViewSpriteModelMatrix, 0);

            float a = GLColorUtils.normalizeAlpha(strokeColor);
            float r = GLColorUtils.normalizeRed(strokeColor);
            float g = GLColorUtils.normalizeGreen(strokeColor);
            float b = GLColorUtils.normalizeBlue(strokeColor);

            GLES30.glUniform4f(GLES30.glGetUniformLocation(mSolidColorGeometryProgram.getHandle(), "u_color"),
                    r, g, b, a);

            try (GLVertexBuffer30 vertexBuffer = new GLVertexBuffer30(2, vertexOffset * 2, vertices);
                 GLIndexBuffer30 indexBuffer = new GLIndexBuffer30(indexOffset, indices)) {

                GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vertexBuffer.getHandle());

                try {
                    int position = GLES30.glGetAttribLocation(mSolidColorGeometryProgram.getHandle(), "a_Position");
                    GLES30.glEnableVertexAttribArray(position);

                    try {
                        // The stride is components per vertex times 4 bytes per float.
                        GLES30.glVertexAttribPointer(position, vertexBuffer.getElementsPerVertex(), GLES30.GL_FLOAT, false, vertexBuffer.getElementsPerVertex() * 4, 0);

                        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.getHandle());
                        try {
                            GLES30.glDrawElements(GLES30.GL_TRIANGLES, indexOffset, GLES30.GL_UNSIGNED_SHORT, 0);

                            GLUtils30.throwIfHasError();
                        } finally {
                            GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0);
                        }
                    } finally {
                        GLES30.glDisableVertexAttribArray(position);
                    }
                } finally {
                    GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
                }
            }
        } finally {
            GLES30.glUseProgram(0);
        }
    }

    @Override
    public void drawTriangles(@ColorInt int strokeColor, float[] vertices, short[] indices,
                              int vertexLength, int indexLength,
                              float scaleX, float scaleY,
                              float translationX, float translationY) {
        setAlphaBlending(Color.alpha(strokeColor) < 255);

        GLES30.glUseProgram(mSolidColorGeometryProgram.getHandle());

        try {
            Matrix.setIdentityM(mModelMatrix, 0);
            Matrix.translateM(mModelMatrix, 0, translationX, translationY, 0f);
            Matrix.scaleM(mModelMatrix, 0, scaleX, scaleY, 1f);

            Matrix.multiplyMM(mProjectionViewSpriteModelMatrix, 0, mProjectionViewSpriteMatrix, 0, mModelMatrix, 0);

            GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(mSolidColorGeometryProgram.getHandle(), "u_MVPMatrix"),
                    1, false, mProjectionViewSpriteModelMatrix, 0);

            float a = GLColorUtils.normalizeAlpha(strokeColor);
            float r = GLColorUtils.normalizeRed(strokeColor);
            float g = GLColorUtils.normalizeGreen(strokeColor);
            float b = GLColorUtils.normalizeBlue(strokeColor);

            GLES30.glUniform4f(GLES30.glGetUniformLocation(mSolidColorGeometryProgram.getHandle(), "u_color"),
                    r, g, b, a);

            try (GLVertexBuffer30 vertexBuffer = new GLVertexBuffer30(2, vertices);
                 GLIndexBuffer30 indexBuffer = new GLIndexBuffer30(vertexLength, indexLength, indices)) {

                GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vertexBuffer.getHandle());

                try {
                    int position = GLES30.glGetAttribLocation(mSolidColorGeometryProgram.getHandle(), "a_Position");
                    GLES30.glEnableVertexAttribArray(position);

                    try {
                        GLES30.glVertexAttribPointer(position, vertexBuffer.getElementsPerVertex(), GLES30.GL_FLOAT, false, vertexBuffer.getElementsPerVertex() * 4, 0);

                        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.getHandle());
                        try {
                            GLES30.glDrawElements(GLES30.GL_TRIANGLES, indexLength, GLES30.GL_UNSIGNED_SHORT, 0);
                            GLUtils30.throwIfHasError();
                        } finally {
                            GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0);
                        }
                    } finally {
                        GLES30.glDisableVertexAttribArray(position);
                    }
                } finally {
                    GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
                }
            }
        } finally {
            GLES30.glUseProgram(0);
        }
    }

    @Override
    public int drawStroke(GLInkStroke stroke, boolean fill, int offset,
                          float x, float y, float brushSizePx, float minBrushMultiplier, float maxBrushMultiplier,
                          float scaleX, float scaleY, float translationX, float translationY, RectF dirtyRect) {
        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.translateM(mModelMatrix, 0, translationX, translationY, 0f);
        Matrix.scaleM(mModelMatrix, 0, scaleX, scaleY, 1f);

        Matrix.multiplyMM(mProjectionViewSpriteModelMatrix, 0, mProjectionViewSpriteMatrix, 0, mModelMatrix, 0);

        int ptr = stroke.draw(mInkCanvas.getHandle(), offset, !fill,
                mProjectionViewSpriteModelMatrix, x, y, brushSizePx, minBrushMultiplier, maxBrushMultiplier,
                mTempRectArray);

        if (ptr > offset) {
            float dirtyLeft = mTempRectArray[0];
            float dirtyTop = mTempRectArray[1];
            float dirtyRight = mTempRectArray[2];
            float dirtyBottom = mTempRectArray[3];

            ScaleTranslation.transformRect(dirtyLeft, dirtyTop, dirtyRight, dirtyBottom,
                    scaleX, scaleY, translationX, translationY, mTempRect);

            if (!mTempRect.isEmpty()) {
                dirtyRect.left = Math.min(dirtyRect.left, mTempRect.left);
                dirtyRect.top = Math.min(dirtyRect.top, mTempRect.top);
                dirtyRect.right = Math.max(dirtyRect.right, mTempRect.right);
                dirtyRect.bottom = Math.max(dirtyRect.bottom, mTempRect.bottom);
            }
        }

        return ptr;
    }

    @Override
    public void drawStrokePendingPoints(GLInkStroke stroke, int brushSizeInt,
                                        float x, float y, float brushSizeFloat, float minBrushMultiplier, float maxBrushMultiplier,
                                        float scaleX, float scaleY, float translationX, float translationY) {
        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.translateM(mModelMatrix, 0, translationX, translationY, 0f);
        Matrix.scaleM(mModelMatrix, 0, scaleX, scaleY, 1f);

        Matrix.multiplyMM(mProjectionViewSpriteModelMatrix, 0, mProjectionViewSpriteMatrix, 0, mModelMatrix, 0);

        stroke.drawPendings(mInkCanvas.getHandle(), brushSizeInt, mProjectionViewSpriteModelMatrix, x, y, brushSizeFloat, minBrushMultiplier, maxBrushMultiplier);
    }

    @Override
    public void enableStencilTest() {
        GLES30.glEnable(GLES30.GL_STENCIL_TEST);

        GLES30.glStencilOp(GLES30.GL_KEEP, GLES30.GL_REPLACE, GLES30.GL_REPLACE);
    }

    @Override
    public void disableStencilTest() {
        GLES30.glDisable(GLES30.GL_STENCIL_TEST);
    }

    @Override
    public void beginDrawStencil() {
        GLES30.glColorMask(false, false, false, false);
        GLES30.glStencilMask(0xffFFffFF);
    }

    @Override
    public void clearStencil() {
        // Stencil clears obey the stencil write mask, which is 0 outside beginDrawStencil and
        // endDrawStencil, so this clears only between those calls and only within the scissor box
        // when clipping is on.
        GLES30.glClearStencil(0x00000000);
        GLES30.glClear(GLES30.GL_STENCIL_BUFFER_BIT);
    }

    @Override
    public void endDrawStencil() {
        // Closes stencil writes and restores color writes, so later draws are only tested against
        // the mask.
        GLES30.glStencilMask(0x00000000);
        GLES30.glColorMask(true, true, true, true);
    }

    @Override
    public void setStencilFuncAlwaysNotZero() {
        // Combined with the REPLACE ops set in enableStencilTest, every drawn fragment writes 1 to
        // the stencil buffer.
        GLES30.glStencilFunc(GLES30.GL_ALWAYS, 1, 0xffFFffFF);
    }

    @Override
    public void setStencilFuncEqualZero() {
        // Lets drawing through only where no mask shape was drawn.
        GLES30.glStencilFunc(GLES30.GL_EQUAL, 0, 0xffFFffFF);
    }

    @Override
    public void setStencilFuncNotEqualZero() {
        // Lets drawing through only inside the drawn mask shapes.
        GLES30.glStencilFunc(GLES30.GL_NOTEQUAL, 0, 0xffFFffFF);
    }

    @Override
    public void drawTrajectoryPointer(GLTrajectoryPointer trajectoryPointer, float x, float y, float brushSizeFloat, float minBrushMultiplier, float maxBrushMultiplier, float scaleX, float scaleY, float translationX, float translationY) {
        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.translateM(mModelMatrix, 0, translationX, translationY, 0f);
        Matrix.scaleM(mModelMatrix, 0, scaleX, scaleY, 1f);

        Matrix.multiplyMM(mProjectionViewSpriteModelMatrix, 0, mProjectionViewSpriteMatrix, 0, mModelMatrix, 0);

        trajectoryPointer.drawFrame(mInkCanvas.getHandle(), mProjectionViewSpriteModelMatrix, x, y, brushSizeFloat, minBrushMultiplier, maxBrushMultiplier);
    }

    @Override
    public void close() {
        trim();

        if (mMultiSampleBuffer != null) {
            mMultiSampleBuffer.close();
            mMultiSampleBuffer = null;
        }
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
     * Delegates to a pooled offscreen; close returns it to mOffscreenSet instead of releasing it,
     * and nulling the field makes a repeated close a no-op.
     */
    private class GLSharedOffscreen implements GLOffscreen {
        private GLOffscreen mOffscreen;

        GLSharedOffscreen(@NonNull GLOffscreen offscreen) {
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
         * A pooled offscreen must keep its texture to be reused, so detaching is refused.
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
     * Delegates to a pooled frame buffer; close returns it to mFrameBufferSet instead of releasing
     * it, and a repeated close is a no-op.
     */
    private class GLSharedFrameBuffer implements GLFrameBufferAdapter {
        private GLFrameBufferAdapter mFrameBuffer;

        GLSharedFrameBuffer(@NonNull GLFrameBufferAdapter frameBuffer) {
            mFrameBuffer = frameBuffer;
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
        public void flip(RectF dirtyRect) {
            mFrameBuffer.flip(dirtyRect);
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

    /**
     * Snapshot of the GL state this sprite tracks. The dirty flags force the next viewport and
     * clip rect to be re-issued after a size change, because the y flip depends on height.
     */
    private static class SpriteState {
        int width, height;
        private boolean isDirtyViewport, isDirtyClip;
        int viewportLeft, viewportTop, viewportRight, viewportBottom;
        boolean isClipEnabled;
        int clipLeft, clipTop, clipRight, clipBottom;
        float windowScaleX, windowScaleY;
        float scaleY, scaleX, translationX, translationY;

        /**
         * setSize on the zeroed fields marks viewport and clip dirty; the following setViewport
         * and setClipRect record full-size rectangles and clear those flags.
         */
        SpriteState(int width, int height, float windowScaleX, float windowScaleY) {
            setSize(width, height, windowScaleX, windowScaleY);
            setViewport(0, 0, width, height);
            isClipEnabled = false;
            setClipRect(0, 0, width, height);
            setTransform(1f, 1f, 0f, 0f);
        }

        /**
         * Copies field by field, so a saved snapshot shares no mutable data with mState.
         */
        SpriteState(@NonNull SpriteState origin) {
            setSize(origin.width, origin.height, origin.windowScaleX, origin.windowScaleY);
            setViewport(origin.viewportLeft, origin.viewportTop, origin.viewportRight, origin.viewportBottom);
            isClipEnabled = origin.isClipEnabled;
            setClipRect(origin.clipLeft, origin.clipTop, origin.clipRight, origin.clipBottom);
            setTransform(origin.scaleX, origin.scaleY, origin.translationX, origin.translationY);
        }

        boolean isSizeChanged(int width, int height, float windowScaleX, float windowScaleY) {
            return this.width != width
                    || this.height != height
                    || this.windowScaleX != windowScaleX
                    || this.windowScaleY != windowScaleY;
        }

        /**
         * Any difference in size or scale marks viewport and clip dirty, so even numerically
         * identical rectangles are sent to GL again.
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
         * A dirty flag reports a change even when all four coordinates match.
         */
        boolean isViewportChanged(int left, int top, int right, int bottom) {
            return isDirtyViewport
                    || viewportLeft != left
                    || viewportTop != top
                    || viewportRight != right
                    || viewportBottom != bottom;
        }

        void setViewport(int left, int top, int right, int bottom) {
            viewportLeft = left;
            viewportTop = top;
            viewportRight = right;
            viewportBottom = bottom;
            isDirtyViewport = false;
        }

        boolean isClipRectChanged(int left, int top, int right, int bottom) {
            return isDirtyClip
                    || clipLeft != left
                    || clipTop != top
                    || clipRight != right
                    || clipBottom != bottom;
        }

        void setClipRect(int left, int top, int right, int bottom) {
            clipLeft = left;
            clipTop = top;
            clipRight = right;
            clipBottom = bottom;
            isDirtyClip = false;
        }

        void setTransform(float scaleX, float scaleY, float translationX, float translationY) {
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.translationX = translationX;
            this.translationY = translationY;
        }
    }
}
