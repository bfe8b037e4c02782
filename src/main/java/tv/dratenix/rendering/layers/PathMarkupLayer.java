package tv.dratenix.rendering.layers;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import tv.dratenix.rendering.utils.PathMarkup;
import tv.dratenix.utils.ScaleTranslation;

/**
 * Layer that draws a path built from a path markup.
 */
public class PathMarkupLayer extends BaseLayer<CanvasProxy> {

   /**
    * Store the content size in which the pathMarkup bases on.
    */
   private final PointF mContentSize;

   /**
    * The pathMarkup that defines the path.
    */
   private final String mMarkup;

   /**
    * The background color filling the path.
    */
   private final int mFillColor;

   /**
    * The color of the stroke surrounding the path.
    */
   private final int mStrokeColor;

   /**
    * The width of the stroke.
    */
   private final float mStrokeWidth;

   /**
    * The fixed canvas width used to build the path.
    */
   private final float mCanvasWidth;

   /**
    * The fixed canvas height used to build the path.
    */
   private final float mCanvasHeight;

   /**
    * The width of the path.
    */
   private final Float mPathWidth;

   /**
    * The height of the path.
    */
   private final Float mPathHeight;

   /**
    * Flag that have been fully ready.
    */
   private boolean mBGIsReadied;

   /**
    * Dirty flag that do next frame.
    */
   private boolean mBGIsDirty;

   /**
    * The path of the background.
    */
   private Path mBGPath;

   /**
    * Local storage of the fill paint.
    */
   private Paint mBGFillPaint;

   /**
    * Local storage of the stroke paint.
    */
   private Paint mBGStrokePaint;

   /**
    * Construct a new PathMarkupLayer.
    * @param contentSize {@link #mContentSize}
    * @param markup {@link #mMarkup}
    * @param fillColor {@link #mFillColor}
    * @param strokeColor {@link #mStrokeColor}
    * @param strokeWidth {@link #mStrokeWidth}
    * @param canvasWidth {@link #mCanvasWidth}
    * @param canvasHeight {@link #mCanvasHeight}
    * @param pathWidth {@link #mPathWidth}
    * @param pathHeight {@link #mPathHeight}
    */
   public PathMarkupLayer(
      final PointF contentSize,
      final String markup,
      final int fillColor,
      final int strokeColor,
      final float strokeWidth,
      final float canvasWidth,
      final float canvasHeight,
      final Float pathWidth,
      final Float pathHeight) {
      
      mContentSize = contentSize;
      mMarkup = markup;
      mFillColor = fillColor;
      mStrokeColor = strokeColor;
      mStrokeWidth = strokeWidth;
      mCanvasWidth = canvasWidth;
      mCanvasHeight = canvasHeight;
      mPathWidth = pathWidth;
      mPathHeight = pathHeight;
   }

   /** {@inheritDoc} */
   @Override
   public boolean isReadied() {
      return mBGIsReadied;
   }

   /** {@inheritDoc} */
   @Override
   protected void onInvalidate() {
      // Clearing readiness and dropping the paints and path forces onReset to rebuild them before
      // the next draw.
      mBGIsReadied = false;
      mBGIsDirty = true;
      mBGFillPaint = null;
      mBGStrokePaint = null;
      mBGPath = null;
   }

   /**
    * Called for preparing the markup path layer.
    * @param currentTime (unused)
    * @param target canvas proxy whose size the path is built for
    */
   @Override
   protected void onReset(final long currentTime, final CanvasProxy target) {
      // Setup fill paint
      if (mFillColor != Color.TRANSPARENT) {
         mBGFillPaint = new Paint();
         mBGFillPaint.setAntiAlias(true);
         mBGFillPaint.setStyle(Paint.Style.FILL);
         mBGFillPaint.setColor(mFillColor);
      }

      // Setup stroke paint
      if (mStrokeColor != Color.TRANSPARENT && mStrokeWidth > 0f) {
         mBGStrokePaint = new Paint();
         mBGStrokePaint.setAntiAlias(true);
         mBGStrokePaint.setStyle(Paint.Style.STROKE);
         mBGStrokePaint.setColor(mStrokeColor);
         mBGStrokePaint.setStrokeWidth(mStrokeWidth);
      }

      // When both colors are transparent or the stroke width is zero or less, no paint exists, the
      // path is never built, and onDrawFrame draws nothing.
      if (mBGFillPaint != null || mBGStrokePaint != null) {

         // The path depends on the target size, so it is rebuilt on each reset rather than once in
         // the constructor.
         mBGPath = PathMarkup.buildPathFromMarkup(
            mMarkup,
            target.getWidth(),
            target.getHeight(),
            mContentSize.x,
            mContentSize.y,
            mCanvasWidth,
            mCanvasHeight,
            mPathWidth,
            mPathHeight);
      }

      // Dirty flag
      mBGIsDirty = true;

      // Readied flag
      mBGIsReadied = true;
   }

   /**
    * 
    * @param currentTime ignored
    * @param target ignored
    * @param fastForward ignored
    * @return true if dirty
    */
   @Override
   protected boolean onNextFrame(
      final long currentTime,
      final CanvasProxy target,
      final boolean fastForward) {
      
      // True only until the next onDrawFrame, so the path is drawn once per reset or invalidate.
      return mBGIsDirty;
   }

   /* Unused */
   @Override
   protected boolean onPrepareFrame(
      final long currentTime,
      final CanvasProxy target,
      final ScaleTranslation screenTransform) {
      
      return true;
   }

   /**
    * 
    * @param currentTime (unused)
    * @param target canvas proxy to draw onto
    * @param sourceTransform transform applied before drawing the path
    * @return true always
    */
   @Override
   protected boolean onDrawFrame(
      final long currentTime,
      final CanvasProxy target,
      final ScaleTranslation sourceTransform) {
      
      // The canvas is translated and then scaled, so the path's coordinates are scaled first and
      // then offset by the translation.
      if (mBGPath != null) {
         target.getCanvas().translate(sourceTransform.translateX, sourceTransform.translateY);
         target.getCanvas().scale(sourceTransform.scaleX, sourceTransform.scaleY);

         // The stroke is drawn before the fill, so the fill covers the inner half of the stroke
         // width.
         if (mBGStrokePaint != null) {
            target.getCanvas().drawPath(mBGPath, mBGStrokePaint);
         }

         if (mBGFillPaint != null) {
            target.getCanvas().drawPath(mBGPath, mBGFillPaint);
         }
      }
      // Cleared even when there is no path, so a layer with nothing to draw stops asking for
      // frames.
      mBGIsDirty = false;
      return true;
   }

   /* Unused */
   @Override
   protected void onEndFrame() {
      //no-op
   }
}
