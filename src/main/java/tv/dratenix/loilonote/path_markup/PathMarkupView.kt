/*
 * Builds a PathMarkupDrawable from XML attributes when the view is inflated, shows it as the
 * image, and lets callers recolor the path later. Every constructor funnels into prepareDrawable.
 * That method reads the styled attributes, creates the drawable only when markup data is present,
 * and then recycles the attribute array. setPathColor reaches the same drawable through
 * getDrawable, so it has an effect only while the current image is a PathMarkupDrawable.
 */
package tv.dratenix.loilonote.path_markup

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import tv.dratenix.loilonote.R

class PathMarkupView : AppCompatImageView {
    constructor(context: Context?) : super(context) {
        prepareDrawable(null, 0)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        prepareDrawable(attrs, 0)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        prepareDrawable(attrs, defStyle)
    }

    private fun prepareDrawable(attrs: AttributeSet?, defStyle: Int) {
        // Values come from the XML attrs first and then from the defStyle attribute. The array
        // must be recycled once reading is done, which happens at the end of this method after the
        // drawable has captured every value.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.PathMarkupView, defStyle, 0)

        // The whole drawable hinges on markupData. Without it no other markup attribute is read,
        // the block yields null, and whatever image the superclass already set stays in place.
        val drawable = typedArray.getString(R.styleable.PathMarkupView_markupData)?.let { data ->
            val color = typedArray.getColor(R.styleable.PathMarkupView_markupColor, 0xff000000.toInt())
            // takeIf turns an absent pressed-color attribute into null rather than a copy of
            // color, so null is what gets passed on when the attribute is missing.
            val pressedColor = typedArray.takeIf { it.hasValue(R.styleable.PathMarkupView_markupPressedColor) }
                    ?.getColor(R.styleable.PathMarkupView_markupPressedColor, color)

            val strokeSize = typedArray.getDimensionPixelSize(R.styleable.PathMarkupView_markupStrokeSize, 0)

            // Sizes are converted to whole pixels and default to 0. The four bounds edges form a
            // Rect, so leaving all of them out gives Rect(0, 0, 0, 0).
            val blurWidth = typedArray.getDimensionPixelSize(R.styleable.PathMarkupView_markupBlurWidth, 0)
            val boundsLeft = typedArray.getDimensionPixelSize(R.styleable.PathMarkupView_markupBoundsLeft, 0)
            val boundsTop = typedArray.getDimensionPixelSize(R.styleable.PathMarkupView_markupBoundsTop, 0)
            val boundsRight = typedArray.getDimensionPixelSize(R.styleable.PathMarkupView_markupBoundsRight, 0)
            val boundsBottom = typedArray.getDimensionPixelSize(R.styleable.PathMarkupView_markupBoundsBottom, 0)
            val bounds = Rect(boundsLeft, boundsTop, boundsRight, boundsBottom)

            val rotation = PathMarkupDrawer.rotationFromInt(typedArray.getInt(R.styleable.PathMarkupView_markupRotation, 0))

            val showMarker = typedArray.getBoolean(R.styleable.PathMarkupView_markupShowMarker, false)
            // Unlike the other sizes, the marker width is kept as a fractional pixel value from
            // getDimension.
            val markerWidth = typedArray.getDimension(R.styleable.PathMarkupView_markupMarkerWidth, 0f)
            val markerColor = typedArray.getColor(R.styleable.PathMarkupView_markupMarkerColor, 0xff000000.toInt())
            val markerPressedColor = typedArray.takeIf { it.hasValue(R.styleable.PathMarkupView_markupMarkerPressedColor) }
                    ?.getColor(R.styleable.PathMarkupView_markupMarkerPressedColor, markerColor)

            val scale = typedArray.getFloat(R.styleable.PathMarkupView_markupScale, 1.0f)

            PathMarkupDrawable(context, data, color, pressedColor, strokeSize, blurWidth, bounds, rotation, showMarker, markerWidth, markerColor, markerPressedColor, scale)
        }

        // The image is replaced only when a drawable was built, so a view without markupData keeps
        // its existing image.
        drawable?.let {
            setImageDrawable(drawable)
        }

        typedArray.recycle()
    }

    override fun refreshDrawableState() {
        super.refreshDrawableState()
    }

    fun setPathColor(pathColor: Int, pathPressedColor: Int? = null) {
        // Nothing happens when there is no image or when the image is another kind of drawable,
        // for example when markupData was missing at inflation.
        getDrawable()?.let {
            if (it is PathMarkupDrawable) {
                it.setPathColor(pathColor, pathPressedColor)
            }
        }
    }
}
