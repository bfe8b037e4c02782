package tv.dratenix.loilonote.timeline

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout
import tv.dratenix.loilonote.desktop.LazyLoadingImageView
import tv.dratenix.loilonote.model.LazyLoadingImageSource

/**
 * The thumbnail of a timeline entry's document, loaded lazily; a click on it reaches this view.
 */
class TimelineDocumentClipView : FrameLayout {
    /**
     * Property initializers run after the super constructor, so context is set, and before init,
     * which adds the view.
     */
    private val imageView = LazyLoadingImageView(context)

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    /**
     * The platform has this constructor only from Lollipop on, so it must not be called on older
     * versions.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setSource(source: LazyLoadingImageSource?) {
        imageView.source = source
    }
}
