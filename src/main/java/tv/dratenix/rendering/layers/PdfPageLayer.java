package tv.dratenix.rendering.layers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import tv.dratenix.promise.Detachable;
import tv.dratenix.rendering.utils.CompatPdfRenderer;
import tv.dratenix.rendering.utils.PdfCompat;
import tv.dratenix.support.LoiLog;
import tv.dratenix.utils.Math2D;
import tv.dratenix.utils.ScaleTranslation;

/**
 * Pdf rendering layer
 */
public class PdfPageLayer extends BaseLayer<CanvasProxy> {

   /**
    * Pdf File descriptor.
    */
   private final ParcelFileDescriptor mFd;

   /**
    * Compat Pdf renderer.
    */
   private final CompatPdfRenderer mRenderer;

   /**
    * Compat Pdf page.
    */
   private final CompatPdfRenderer.Page mPage;

   /**
    * Pdf page width.
    */
   private final int mPageWidth;

   /**
    * Pdf page height.
    */
   private final int mPageHeight;

   /**
    * Flag that have been fully ready.
    */
   private boolean mBGIsReadied;

   /**
    * Dirty flag that do next frame.
    */
   private boolean mBGIsDirty;

   /**
    * Internal bitmap that renders the source image in the pdf itself.
    */
   private Bitmap mBGScaledBitmap;

   /**
    * Intermediate transform from pdf to client area
    */
   private ScaleTranslation mBGSourceTransform;

   /**
    * Internal bitmap that provides the buffer for the source image
    * rendering at current screen transform.
    */
   private Bitmap mBGScreenBitmap;
   
   /**
    * Last transform that used on the {@link #mBGScreenBitmap}.
    */
   private ScaleTranslation mBGScreenTransform;

   /**
    * Matrix to be passed to the pdf renderer.
    */
   private Matrix mBGPdfMatrix;

   /**
    * Internal canvas that draws onto {@link #mBGScreenBitmap}.
    */
   private Canvas mBGScreenCanvas;

   /**
    * The absolute rect in the client area on screen.
    */
   private RectF mBGClientRect;

   /**
    * Local shared paint object.
    */
   private Paint mBGPaint;

   /**
    * Construct a new pdf rendering layer by pdf file.
    * @param pdfFile the pdf file
    * @param pageNo starts from 0, indicating which page to be shown
    * @throws IOException thrown when the pdf cannot be opened
    */
   public PdfPageLayer(final File pdfFile, final int pageNo)
      throws IOException {

      // Open fd from file.
      try (Detachable<ParcelFileDescriptor> fd = new Detachable<>(
         ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY))) {

         // Open renderer via fd.
         try (Detachable<CompatPdfRenderer> renderer = new Detachable<>(
            PdfCompat.createPdfRenderer(fd.ref()))) {

            // Open the page to ref. via renderer.
            try (Detachable<CompatPdfRenderer.Page> page =
               new Detachable<>(renderer.ref().openPage(pageNo))) {

               // Confirm the page size
               mPageWidth = page.ref().getWidth();
               // Page size is read while the page is still owned by the try blocks, so a failure
               // here closes page, renderer and descriptor.
               mPageHeight = page.ref().getHeight();

               // Detach page and associated!
               mPage = page.detach();
               // Detaching only after every step succeeded hands ownership to this layer; an
               // earlier exception leaves each resource closed by its try block.
               mRenderer = renderer.detach();
               mFd = fd.detach();
            }
         }
      }
   }

   /**
    * Construct a new pdf rendering layer by pdf file descriptor.
    * @param fd pdf file descriptor
    * @param pageNo starts from 0, indicating which page.
    * @throws IOException thrown when the pdf cannot be opened
    */
   public PdfPageLayer(final ParcelFileDescriptor fd, final int pageNo) throws IOException {

      // Wrap the given fd.
      try (Detachable<ParcelFileDescriptor> f = new Detachable<>(fd)) {

         // Open renderer via fd.
         try (Detachable<CompatPdfRenderer> renderer = new Detachable<>(
            PdfCompat.createPdfRenderer(f.ref()))) {

            // Open the page to ref. via renderer.
            try (Detachable<CompatPdfRenderer.Page> page =
               new Detachable<>(renderer.ref().openPage(pageNo))) {

               // Confirm the page size
               mPageWidth = page.ref().getWidth();
               // Same ownership rules as the file constructor, except that the caller's descriptor
               // is closed here if opening fails.
               mPageHeight = page.ref().getHeight();

               // Detach page and associated!
               mPage = page.detach();
               mRenderer = renderer.detach();
               mFd = f.detach();
            }
         }
      }
   }

   /** {@inheritDoc} */
   @Override
   protected void onRecycle() {

      // Each close has its own try, so a failure on the page still lets the renderer and
      // descriptor close.
      try {
         mPage.close();
      } catch (IOException e) {
         LoiLog.w("Failed to close pdf page.", e);
      }
      try {
         mRenderer.close();
      } catch (IOException e) {
         LoiLog.w("Failed to close pdf renderer.", e);
      }
      try {
         mFd.close();
      } catch (IOException e) {
         LoiLog.w("Failed to close pdf file desc.", e);
      }
   }

   /** {@inheritDoc} */
   @Override
   public boolean isReadied() {
      return mBGIsReadied;
   }

   /** {@inheritDoc} */
   @Override
   protected void onInvalidate() {
      mBGIsReadied = false;
      mBGIsDirty = true;
      mBGClientRect = null;
      mBGSourceTransform = null;
      mBGScreenTransform = null;
      mBGPdfMatrix = null;
      mBGPaint = null;
      mBGScreenCanvas = null;
      // Bitmaps are recycled, not only dropped, to release pixel memory at once; onReset allocates
      // new ones.
      if (mBGScreenBitmap != null) {
         mBGScreenBitmap.recycle();
         mBGScreenBitmap = null;
      }
      if (mBGScaledBitmap != null) {
         mBGScaledBitmap.recycle();
         mBGScaledBitmap = null;
      }
   }

   /**
    * Called for loading initial deps.
    * @param currentTime unused
    * @param target {@link CanvasProxy}
    */
   @Override
   protected void onReset(
      final long currentTime,
      final CanvasProxy target) {

      mBGIsDirty = true;
      // The client rect fits the page into the target while keeping its aspect ratio, so scaleX
      // and scaleY below come out equal.
      mBGClientRect = Math2D.uniformRect(mPageWidth, mPageHeight,
         target.getWidth(), target.getHeight());
      // Example: a 600x800 page in a 1200x1000 target fits to 750x1000, giving scale 1.25 with the
      // left offset 225.
      mBGSourceTransform = new ScaleTranslation(
         mBGClientRect.width() / mPageWidth, mBGClientRect.height() / mPageHeight,
         mBGClientRect.left, mBGClientRect.top);

      // Only the scale goes into this matrix because the page is rendered into a bitmap the size
      // of the client rect, which starts at the origin.
      mBGPdfMatrix = new Matrix();
      mBGPdfMatrix.postScale(mBGSourceTransform.scaleX, mBGSourceTransform.scaleY);

      mBGScaledBitmap = Bitmap.createBitmap(
         Math.round(mBGClientRect.width()), Math.round(mBGClientRect.height()),
         Bitmap.Config.ARGB_8888);
      // Filled white first so transparent page areas show as paper rather than through to the
      // layers below.
      mBGScaledBitmap.eraseColor(Color.WHITE);
      mPage.render(mBGScaledBitmap, null, mBGPdfMatrix,
         PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

      // The screen bitmap matches the target size; it holds the zoomed render and is drawn at 0,0
      // without further transform.
      mBGScreenBitmap = Bitmap.createBitmap(
         target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
      mBGScreenCanvas = new Canvas(mBGScreenBitmap);

      mBGPaint = new Paint();
      mBGPaint.setFilterBitmap(true);

      mBGIsReadied = true;
   }

   /** {@inheritDoc} */
   @Override
   protected boolean onNextFrame(
      final long currentTime,
      final CanvasProxy target,
      final boolean fastForward) {

      return mBGIsDirty;
   }

   /** {@inheritDoc} */
   @Override
   protected boolean onPrepareFrame(
      final long currentTime,
      final CanvasProxy target,
      final ScaleTranslation screenTransform) {

      // The page is re-rendered at full resolution only when zoomed past 1 and the transform
      // changed; otherwise the prescaled bitmap is reused.
      if (!screenTransform.equals(mBGScreenTransform) &&
         (screenTransform.scaleX > 1f || screenTransform.scaleY > 1f)) {

         // Order matters: page-to-client scale and offset, then screen zoom and pan, since each
         // post call applies after the previous ones.
         mBGPdfMatrix.reset();
         mBGPdfMatrix.postScale(mBGSourceTransform.scaleX, mBGSourceTransform.scaleY);
         mBGPdfMatrix.postTranslate(mBGSourceTransform.translateX, mBGSourceTransform.translateY);
         mBGPdfMatrix.postScale(screenTransform.scaleX, screenTransform.scaleY);
         mBGPdfMatrix.postTranslate(screenTransform.translateX, screenTransform.translateY);

         // Cleared so only the white page area is drawn over, leaving the space outside the page
         // transparent.
         mBGScreenBitmap.eraseColor(Color.TRANSPARENT);
         // The save and restore keep the screen transform from building up on the shared canvas
         // across frames.
         final int s = mBGScreenCanvas.save();
         try {
            mBGScreenCanvas.translate(
               screenTransform.translateX, screenTransform.translateY);
            mBGScreenCanvas.scale(screenTransform.scaleX, screenTransform.scaleY);
            mBGPaint.setColor(Color.WHITE);
            mBGScreenCanvas.drawRect(mBGClientRect, mBGPaint);
         } finally {
            mBGScreenCanvas.restoreToCount(s);
         }

         mPage.render(mBGScreenBitmap, null, mBGPdfMatrix,
            PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

         // Stored after rendering so an unchanged transform skips the next render.
         mBGScreenTransform = screenTransform;
      }

      return true;
   }

   /** {@inheritDoc} */
   @Override
   protected boolean onDrawFrame(
      final long currentTime,
      final CanvasProxy target,
      final ScaleTranslation sourceTransform) {

      // This threshold must match the one in onPrepareFrame, or the screen bitmap would be drawn
      // before it was rendered.
      if (sourceTransform.scaleX > 1f || sourceTransform.scaleY > 1f) {
         target.getCanvas().drawBitmap(mBGScreenBitmap, 0f, 0f, null);
      } else {
         target.getCanvas().translate(sourceTransform.translateX, sourceTransform.translateY);
         target.getCanvas().scale(sourceTransform.scaleX, sourceTransform.scaleY);
         // At zoom 1 or below the prescaled bitmap is stretched into the client rect with
         // filtering, so no new page render is needed.
         target.getCanvas().drawBitmap(mBGScaledBitmap, null, mBGClientRect, mBGPaint);
      }

      mBGIsDirty = false;
      return true;
   }

   /* Unused */
   @Override
   protected void onEndFrame() {
      // noop
   }
}
