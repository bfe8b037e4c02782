/*
 * Draws one page of a document grid cell: the lazily loaded bitmap fitted into the cell, an
 * optional error message, and a progress bar that fades in and out. Callbacks from
 * LazyLoadingImage mark the page dirty and fire onInvalidated. isAnimating stays true while the
 * page is dirty or loading, so a caller polling it keeps calling draw with the current time. draw
 * clears the dirty flag but sets it again while the bar is shown. The fade state moves from
 * onShowProgress through draw frames to onHideProgress or a loaded bitmap.
 */
package tv.dratenix.loilonote.submission

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import tv.dratenix.loilonote.desktop.LazyLoadingImage
import tv.dratenix.loilonote.model.LazyLoadingImageSource
import tv.dratenix.ui.indicator.BarIndicatorDrawer
import tv.dratenix.utils.Math2D
import kotlin.math.min

internal class DocumentPage(context: Context, val palette: DocumentGridViewPalette, source: LazyLoadingImageSource) {
  companion object {
    /**
     * Length in milliseconds of both the fade-in and the fade-out of the progress bar.
     */
    private var LOADING_ALPHA_DURATION_MILLIS = 300L
  }

  /**
   * Called when page rendition is invalidated.
   */
  var onInvalidated: (() -> Unit)? = null

  private var isDirty = false
  private var isLoading = false
  private val loadingPaint = Paint()
  private var loadingStartTime = 0L
  /**
   * Time of the last frame drawn while loading; it tells how far the fade-in had got when loading
   * stops.
   */
  private var loadingCurrentTime = 0L
  private var loadingStopTime = 0L
  private var isLoadingStopped = false

  private val image = LazyLoadingImage(context).apply {
    this.source = source
    onBitmapChanged = {
      isDirty = true

      // This event occurs when an image was loaded.
      if (it.bitmap != null) {
        // We fade out the progress bar in this condition as it was still loading.
        isLoadingStopped = true
        // Shifts the stop time so the fade-out begins at the alpha already reached. After 100 ms
        // of fade-in (alpha about 85), loadingStopTime becomes now minus 200, so the first
        // fade-out frame gives 255 - 200/300*255 = 85. After 300 ms or more, the stop time is now
        // and the fade starts from 255.
        loadingStopTime = System.currentTimeMillis() - LOADING_ALPHA_DURATION_MILLIS + min(loadingCurrentTime - loadingStartTime, LOADING_ALPHA_DURATION_MILLIS)
      }

      onInvalidated?.invoke()
    }

    onErrorMessageChanged = {
      // Error message determines the custom error to show by the image.
      isDirty = true
      onInvalidated?.invoke()
    }

    // Restarts the fade-in from alpha 0 and cancels any fade-out in progress.
    onShowProgress = {
      isLoading = true
      isLoadingStopped = false
      isDirty = true
      loadingStartTime = System.currentTimeMillis()
      loadingCurrentTime = loadingStartTime
      onInvalidated?.invoke()
    }

    // Applies the same stop-time shift as when a bitmap arrives.
    onHideProgress = {
      isLoadingStopped = true
      loadingStopTime = System.currentTimeMillis() - LOADING_ALPHA_DURATION_MILLIS + min(loadingCurrentTime - loadingStartTime, LOADING_ALPHA_DURATION_MILLIS)
      isDirty = true
      onInvalidated?.invoke()
    }

    // Runs only after every handler is assigned, so any callback raised from here on finds them
    // set.
    activate()
  }

  val isAnimating: Boolean get() {
    return isDirty || isLoading
  }

  /**
   * True when no bar is showing or the bar is already fading out.
   */
  val isReadied: Boolean get() {
    return !isLoading || isLoadingStopped
  }

  fun release() {
    image.deactivate()
  }

  fun setClientSize(width: Int, height: Int) {
    image.setClientSize(width, height)
  }

  val isShowing get() = image.isShowing

  fun show() = image.show()

  /**
   * Scratch rects, overwritten on each draw.
   */
  private val workRect = Rect()
  private val workRectF = RectF()

  fun draw(canvas: Canvas, clientLeft: Float, clientTop: Float, clientRight: Float, clientBottom: Float, currentTime: Long) {
    // Cleared first; the loading branch below sets it again so frames keep coming while the bar is
    // visible.
    isDirty = false

    val clientWidth = clientRight - clientLeft
    val clientHeight = clientBottom - clientTop

    image.bitmap?.let { bitmap: Bitmap ->
      Math2D.uniformRect(bitmap.width.toFloat(), bitmap.height.toFloat(), clientLeft, clientTop, clientWidth, clientHeight, workRectF)
      workRect.set(0, 0, bitmap.width, bitmap.height)
      // The whole bitmap is the source, and workRectF, as filled by Math2D.uniformRect, is the
      // destination.
      canvas.drawBitmap(bitmap, workRect, workRectF, palette.imagePaint)
    }

    image.errorMessage?.let { error: String ->
      if (error.isBlank())
        return@let

      palette.errorMessagePaint.apply {
        // Text size follows the cell: 20% of its height, e.g. 40 px for a 200 px cell.
        textSize = clientHeight * 0.2f
      }
      val errorWidth = palette.errorMessagePaint.measureText(error)
      val errorTop = clientTop + clientHeight * 0.5f - palette.errorMessagePaint.fontSpacing * 0.5f

      Math2D.uniformRect(errorWidth, palette.errorMessagePaint.fontSpacing, clientLeft + palette.cellLabelPaddingH, errorTop, clientWidth - 2 * palette.cellLabelPaddingH, palette.errorMessagePaint.fontSpacing, workRectF)
      // Scales only when the fitted rect is narrower than the text. fontMetrics.top is negative,
      // so subtracting it moves the baseline down and puts the text's top at the rect's top.
      // restoreToCount undoes the translate and the scale.
      if (workRectF.width() < errorWidth) {
        // error message is too long to fit; scale
        val scaleX = workRectF.width() / errorWidth
        val scaleY = workRectF.height() / palette.errorMessagePaint.fontSpacing
        val x = workRectF.left
        val y = workRectF.top - palette.errorMessagePaint.fontMetrics.top * scaleY
        val stateToRestore = canvas.save()
        canvas.translate(x, y)
        canvas.scale(scaleX, scaleY)
        canvas.drawText(error, 0f, 0f, palette.errorMessagePaint)
        canvas.restoreToCount(stateToRestore)
      } else {
        canvas.drawText(error,
            clientLeft + clientWidth * 0.5f- errorWidth * 0.5f,
            errorTop - palette.errorMessagePaint.fontMetrics.top,
            palette.errorMessagePaint)
      }
    }

    if (isLoading) {
      // Elapsed time since progress started drives both the fade-in and the bar's own animation.
      // For example, 150 ms gives alpha round(127.5) = 128.
      val animationProgress = currentTime - loadingStartTime
      if (isLoadingStopped) {
        // Disappearing; fade out
        val animationDeclineProgress = currentTime - loadingStopTime
        // Alpha falls linearly from 255 to 0 over the duration. isLoading then turns false, so
        // isAnimating can become false.
        loadingPaint.alpha = Math2D.clamp(Math.round(255.0f - min(1f, animationDeclineProgress.toFloat() / LOADING_ALPHA_DURATION_MILLIS) * 255.0f), 0, 255)
        if (animationDeclineProgress >= LOADING_ALPHA_DURATION_MILLIS)
          isLoading = false
      } else {
        // Appearing; fade in
        loadingPaint.alpha = Math2D.clamp(Math.round(min(1f, animationProgress.toFloat() / LOADING_ALPHA_DURATION_MILLIS) * 255.0f), 0, 255)
      }

      // The bar is half the cell wide and 6% of its height, centred in the cell.
      val loadingWidth = clientWidth * 0.5f
      val loadingHeight = clientHeight * 0.06f
      val left = clientLeft + clientWidth * 0.5f - loadingWidth * 0.5f
      val top = clientTop + clientHeight * 0.5f - loadingHeight * 0.5f
      val right = left + loadingWidth
      val bottom = top + loadingHeight

      BarIndicatorDrawer.draw(canvas, left, top, right, bottom, animationProgress, loadingPaint)

      // Recorded so that a later stop can work out how far the fade-in got.
      loadingCurrentTime = currentTime
      isDirty = true
    }
  }
}
