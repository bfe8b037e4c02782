/*
 * A text button whose click, unless a click listener already handled it, opens a popup for
 * choosing image or video capture. showPopup checks for a camera, inflates the chooser and places
 * it next to the button. Each choice closes the popup, then calls onImageChooseListener or
 * onVideoChooseListener. However the popup closes, its dismiss listener clears the stored
 * references, and detaching the button dismisses it.
 */
package tv.dratenix.loilonote.desktop

import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat
import android.support.v4.widget.PopupWindowCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.PopupWindow
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.path_markup.PathMarkupTextButton
import tv.dratenix.loilonote.util.ClickBacklash

class CameraButton : PathMarkupTextButton {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Non-null only while a popup exists; cleared by dismissPopup and by the dismiss listener.
     */
    private var popupWindow: PopupWindow? = null
    private var imageButton: View? = null
    private var videoButton: View? = null

    var onImageChooseListener: (() -> Unit)? = null
    var onVideoChooseListener: (() -> Unit)? = null

    val isPopupShown: Boolean
        get() {
            return popupWindow?.isShowing ?: false
        }

    override fun performClick(): Boolean {
        // A true result from super means a click listener handled the click, so no popup appears.
        if (super.performClick()) {
            return true
        }

        this.showPopup()

        return true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        dismissPopup()
    }

    fun showPopup() {
        // A second call while the popup is showing does nothing.
        if (popupWindow?.isShowing == true) {
            return
        }

        // With no camera at all, an ExceptionEvent is posted and no popup is shown.
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            context.getDrateNixApp().busPost(ExceptionEvent(UnsupportedOperationException(context.getString(R.string.cannot_launch_camera_no_feature))))
            return
        }

        val contentView = View.inflate(context, R.layout.layout_camera_chooser, null)

        val width = resources.getDimensionPixelSize(R.dimen.popup_camera_chooser_width)
        val height = resources.getDimensionPixelSize(R.dimen.popup_camera_chooser_height)

        // The popup is focusable, and with outside touch enabled a tap outside it dismisses it.
        val popupWindow = PopupWindow(contentView, width, height, true)
        this.popupWindow = popupWindow

        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.popup_background_mtrl_mult))
        popupWindow.isOutsideTouchable = true
        popupWindow.setOnDismissListener {
            this.imageButton?.setOnClickListener(null)
            this.imageButton = null
            this.videoButton?.setOnClickListener(null)
            this.videoButton = null

            this.popupWindow?.setOnDismissListener(null)
            this.popupWindow = null
        }

        this.imageButton = contentView.findViewById<View>(R.id.camera_chooser_image_button)?.apply {
            setOnClickListener {
                // When ClickBacklash.accept() returns false the tap is ignored.
                if (!ClickBacklash.accept()) {
                    return@setOnClickListener
                }

                // Dismiss first so the popup is gone before the listener runs.
                dismissPopup()
                onImageChooseListener?.invoke()
            }
        }
        this.videoButton = contentView.findViewById<View>(R.id.camera_chooser_video_button)?.apply {
            setOnClickListener {
                if (!ClickBacklash.accept()) {
                    return@setOnClickListener
                }

                dismissPopup()
                onVideoChooseListener?.invoke()
            }
        }

        // A wider popup is centered above the button and overlaps its top third: for a 90x60
        // button and a 200x100 popup, xoff = -55 and yoff = -140. Otherwise it sits to the right,
        // starting two-thirds across, centered vertically on the button.
        if (width > height) {
            PopupWindowCompat.showAsDropDown(popupWindow, this, (this.width - width) / 2, -this.height*2/3 - height, Gravity.START)
        } else {
            PopupWindowCompat.showAsDropDown(popupWindow, this, this.width*2/3, (-this.height - height)/2, Gravity.START)
        }
    }

    private fun dismissPopup() {
        popupWindow?.let {
            // The field is cleared before dismiss, so the dismiss listener finds it null but still
            // releases both button references.
            this.popupWindow = null

            if (!it.isShowing) {
                return@let
            }

            it.dismiss()
        }
    }
}
