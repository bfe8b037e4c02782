/*
 * A FrameLayout that inflates an image view, an error label and a progress bar, then mirrors the
 * state of one LazyLoadingImage held for the view's whole life. While the view is attached, the
 * image's four callbacks push bitmap, error and progress changes into the child views. On detach
 * those callbacks are cleared and the image is deactivated. Visibility changes become show/hide
 * calls, and the layout size is passed on as the client size. Setting source only forwards to the
 * image, so any loading happens there.
 */
package tv.dratenix.loilonote.desktop

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.LazyLoadingImageSource
import tv.dratenix.loilonote.ui.AutoScaleDownTextView
import tv.dratenix.ui.indicator.BarIndicator

class LazyLoadingImageView : FrameLayout {
    /**
     * Pixel size of the last bitmap applied; both are reset to 0 whenever no bitmap is shown.
     */
    var imageWidth: Int = 0
        private set
    var imageHeight: Int = 0
        private set
    /**
     * Called on every applyBitmap run with the same values stored in imageWidth/imageHeight,
     * including (0, 0) when the bitmap is cleared.
     */
    var onImageSizeChanged: ((Int, Int) -> Unit)? = null

    private var image: LazyLoadingImage? = null
        private set(value) {
            field = value
        }

    private var imageView: ImageView? = null
    private var errorMessageView: AutoScaleDownTextView? = null
    private var progressBar: BarIndicator? = null

    @TargetApi(21) constructor (context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context) : super(context)

    /**
     * With no primary constructor, this block runs after the super call of every secondary
     * constructor, so each path creates the image and inflates the layout. The safe casts leave a
     * field null if the layout lacks that id or type, and all later uses are null-safe.
     */
    init {
        image =
            LazyLoadingImage(
                context
            )
        inflate(context, R.layout.layout_lazy_loading_image_view, this)
        imageView = findViewById<View>(R.id.lazy_loading_image_view_image_view) as? ImageView
        errorMessageView = findViewById<View>(R.id.lazy_loading_image_view_error_message) as? AutoScaleDownTextView
        progressBar = findViewById<View>(R.id.lazy_loading_image_view_progress_bar) as? BarIndicator
    }

    var source: LazyLoadingImageSource?
        get () = image?.source
        set(value) {
            image?.source = value
        }
    /**
     * The property setter already compiles to setSource on the JVM, so this function needs another
     * JVM name to avoid a signature clash.
     */
    @JvmName("changeSource") fun setSource(source: LazyLoadingImageSource?) { this.source = source }

    /**
     * The errorMessage argument only picks the placeholder; the label itself is updated by
     * applyErrorMessage. For example, a null bitmap with errorMessage "" shows the error
     * background while the label stays hidden.
     */
    private fun applyBitmap(bitmap: Bitmap?, errorMessage: String?) {
        if (null != bitmap) {
            progressBar?.stop()
            imageView?.setImageBitmap(bitmap)
            imageWidth = bitmap.width
            imageHeight = bitmap.height
            onImageSizeChanged?.invoke(bitmap.width, bitmap.height)

        } else {
            val backgroundColor: Int

            if (null != errorMessage) {
                imageView?.setImageResource(R.color.clip_error_background)
            } else {
                backgroundColor = source?.emptyBackgroundColor ?: Color.TRANSPARENT
                imageView?.setImageDrawable(ColorDrawable(backgroundColor))
            }

            imageWidth = 0
            imageHeight = 0
            onImageSizeChanged?.invoke(0, 0)
        }
    }

    private fun applyErrorMessage(errorMessage: String?) {
        if (errorMessage.isNullOrEmpty()) {
            errorMessageView?.visibility = View.GONE
            errorMessageView?.text = ""
        } else {
            errorMessageView?.text = errorMessage
            errorMessageView?.visibility = View.VISIBLE
        }
    }

    /**
     * The callbacks are wired before the current state is applied, so changes made while the view
     * was detached still appear. show is only requested if this view is visible at attach time.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        image?.onBitmapChanged = {
            applyBitmap(it.bitmap, it.errorMessage)
        }

        image?.onErrorMessageChanged = {
            applyErrorMessage(it.errorMessage)
        }

        image?.onShowProgress = {
            progressBar?.start()
        }

        image?.onHideProgress = {
            progressBar?.stop()
        }

        applyBitmap(image?.bitmap, image?.errorMessage)
        applyErrorMessage(image?.errorMessage)

        image?.activate()
        if (View.VISIBLE == visibility) {
            image?.show()
        }
    }

    /**
     * Clearing the callbacks first stops the image from updating child views of a detached view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        image?.onBitmapChanged = null
        image?.onErrorMessageChanged = null
        image?.onShowProgress = null
        image?.onHideProgress = null

        image?.deactivate()
    }

    /**
     * The argument is the visibility of changedView, which may be an ancestor rather than this
     * view.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (View.VISIBLE == visibility) {
            image?.show()
        } else {
            image?.hide()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        image?.setClientSize(w, h)
    }

    /**
     * Forwarded unchanged; the image decides what to do with the visible region.
     */
    fun setVisibleSize(isVisible: Boolean, visibleSize: PointF) {
        image?.setVisibleSize(isVisible, visibleSize)
    }
}
