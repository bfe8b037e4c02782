/*
 * Collects everything a document grid needs to draw its cells, read once from the Context's
 * resources when the object is built: sizes, fill, stroke and text paints, bitmaps, background
 * colors, a fling threshold and two icon markup strings. Two vector icons are parsed from string
 * markup into source paths and measured once; their drawable copies start empty and are filled by
 * the two transform methods, so one of them must run before the matching icon path is drawn. Each
 * transform method remembers the last size it fitted to and rebuilds only when the size changes,
 * sharing one fitting routine in the companion object.
 */
package tv.dratenix.loilonote.submission

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.support.v4.content.ContextCompat

import tv.dratenix.loilonote.R
import tv.dratenix.rendering.utils.PathMarkup
import tv.dratenix.utils.Math2D

class DocumentGridViewPalette(val context:Context) {
    val minCellWidth:Float = this.context.resources.getDimension(R.dimen.document_grid_cell_min_width)
    /**
     * Derives the minimum height from the minimum width at the 4:3 base ratio, so with a 120 width
     * the height is 120 / 4 * 3 = 90.
     */
    val minCellHeight:Float = this.minCellWidth / BASE_ITEM_WIDTH * BASE_ITEM_HEIGHT
    val cellPadding:Float = this.context.resources.getDimension(R.dimen.document_grid_cell_padding)
    val cellLabelPaddingH:Float = this.context.resources.getDimension(R.dimen.document_grid_cell_label_padding_h)
    val cellLabelMargin:Float = this.context.resources.getDimension(R.dimen.document_grid_cell_label_margin)
    val bgHasNoDocumentPaint:Paint = Paint().apply {
        this.color = ContextCompat.getColor(this@DocumentGridViewPalette.context, R.color.dcoument_grid_cell_background_has_no_document)
        this.style = Paint.Style.FILL
    }
    val maskHasNoDocumentPaint:Paint = Paint().apply {
        this.color = ContextCompat.getColor(this@DocumentGridViewPalette.context, R.color.document_grid_cell_mask_has_no_document)
        this.style = Paint.Style.FILL
    }
    val maskHasDocumentPaint:Paint = Paint().apply {
        this.color = ContextCompat.getColor(this@DocumentGridViewPalette.context, R.color.document_grid_cell_mask_has_document)
        this.style = Paint.Style.FILL
    }
    val bgAbsentPaint:Paint = Paint().apply {
        this.color = ContextCompat.getColor(this@DocumentGridViewPalette.context, R.color.document_grid_cell_background_absent)
        this.style = Paint.Style.FILL
    }
    /**
     * This parsed source path is never modified; fitting always reads from it and writes into
     * icAbsentPath, so repeated resizes don't compound scaling.
     */
    val icAbsentOriginalPath:Path = PathMarkup.buildPathFromMarkup(this.context.resources.getString(R.string.google_ic_clear))
    /**
     * Stays empty until transformIcAbsentPath has run at least once.
     */
    val icAbsentPath:Path = Path()
    /**
     * Bounds are taken once from the unscaled source path and reused for every later fit.
     */
    val icAbsentBounds:RectF = RectF().also { this.icAbsentOriginalPath.computeBounds(it, false) }
    private val icAbsentTransform:Matrix = Matrix()
    /**
     * NaN marks that no size has been fitted yet, so the first transform call always builds the
     * path.
     */
    private var icAbsentViewWidth = Float.NaN
    private var icAbsentViewHeight = Float.NaN
    val icAbsentPaint:Paint = Paint().apply {
        this.color = ContextCompat.getColor(this@DocumentGridViewPalette.context, R.color.ic_document_grid_cell_absent)
        this.isAntiAlias = true
        this.style = Paint.Style.FILL
    }
    /**
     * Parsed once and, like the absent icon, only read when fitting; the fitted result goes into
     * icCheckPath.
     */
    val icCheckOriginalPath:Path = PathMarkup.buildPathFromMarkup(this.context.resources.getString(R.string.google_ic_check))
    /**
     * Empty until transformIcCheckPath has run.
     */
    val icCheckPath:Path = Path()
    val icCheckBounds:RectF = RectF().also { this.icCheckOriginalPath.computeBounds(it, false) }
    private val icCheckTransform:Matrix = Matrix()
    private var icCheckViewWidth = Float.NaN
    private var icCheckViewHeight = Float.NaN
    val icCheckPaint:Paint = Paint().apply {
        this.color = ContextCompat.getColor(this@DocumentGridViewPalette.context, R.color.ic_document_grid_cell_has_document)
        this.isAntiAlias = true
        this.style = Paint.Style.FILL
    }
    val bgLabelPaint:Paint = Paint().apply {
        this.color = ContextCompat.getColor(this@DocumentGridViewPalette.context, R.color.document_grid_cell_label_background)
        this.style = Paint.Style.FILL
    }
    val bgLabelForMinePaint:Paint = Paint().apply {
        this.color = ContextCompat.getColor(this@DocumentGridViewPalette.context, R.color.document_grid_cell_label_background_mine)
        this.style = Paint.Style.FILL
    }
    val bgLabelForTeacherPaint:Paint = Paint().apply {
        this.color = ContextCompat.getColor(this@DocumentGridViewPalette.context, R.color.document_grid_cell_label_background_teacher)
        this.style = Paint.Style.FILL
    }
    val blackTextPaint:Paint = Paint().apply {
        this.color = ContextCompat.getColor(this@DocumentGridViewPalette.context, R.color.state_black)
        this.textSize = this@DocumentGridViewPalette.context.resources.getDimension(R.dimen.document_grid_cell_label_text_size)
        this.isAntiAlias = true
    }
    val greenTextPaint:Paint = Paint().apply {
        this.color = ContextCompat.getColor(this@DocumentGridViewPalette.context, R.color.state_green)
        this.textSize = this@DocumentGridViewPalette.context.resources.getDimension(R.dimen.document_grid_cell_label_text_size)
        this.isAntiAlias = true
    }
    val imagePaint:Paint = Paint().apply {
        this.isAntiAlias = true
        this.isFilterBitmap = true
    }
    val borderPaint:Paint = Paint().apply {
        this.color = ContextCompat.getColor(this@DocumentGridViewPalette.context, R.color.document_grid_cell_border)
        this.style = Paint.Style.STROKE
        this.strokeWidth = this@DocumentGridViewPalette.context.resources.getDimension(R.dimen.divider)
    }
    val borderForMinePaint:Paint = Paint().apply {
        this.color = ContextCompat.getColor(this@DocumentGridViewPalette.context, R.color.document_grid_cell_border_mine)
        this.style = Paint.Style.STROKE
        this.strokeWidth = this@DocumentGridViewPalette.context.resources.getDimension(R.dimen.divider)
    }
    val borderForTeacherPaint:Paint = Paint().apply {
        this.color = ContextCompat.getColor(this@DocumentGridViewPalette.context, R.color.document_grid_cell_border_teacher)
        this.style = Paint.Style.STROKE
        this.strokeWidth = this@DocumentGridViewPalette.context.resources.getDimension(R.dimen.divider)
    }
    val borderForComparingPaint:Paint = Paint().apply {
        this.color = ContextCompat.getColor(this@DocumentGridViewPalette.context, R.color.document_grid_cell_border_comparing)
        this.style = Paint.Style.STROKE
        this.strokeWidth = this@DocumentGridViewPalette.context.resources.getDimension(R.dimen.divider)
    }
    val errorMessagePaint:Paint = Paint().apply {
        this.color = Color.RED
        this.isAntiAlias = true
    }
    val checkBitmap:Bitmap = BitmapFactory.decodeResource(this.context.resources, R.drawable.check)
    val checkWidth:Float = this.context.resources.getDimension(R.dimen.document_grid_cell_check_width)
    val checkHeight:Float = this.context.resources.getDimension(R.dimen.document_grid_cell_check_height)
    val checkMargin:Float = this.context.resources.getDimension(R.dimen.document_grid_cell_check_margin)
    val deleteButtonBitmap:Bitmap = BitmapFactory.decodeResource(this.context.resources, R.drawable.ic_delete_button)
    val deleteButtonRadius:Float = this.context.resources.getDimension(R.dimen.document_grid_cell_delete_button_radius)
    /**
     * Half the minimum cell width minus the delete button radius; with width 120 and radius 12
     * this is 60 - 12 = 48.
     */
    val editingHalfMinCellWidth:Float = this.minCellWidth / 2 - this.deleteButtonRadius
    val editingHalfMinCellHeight:Float = this.minCellHeight / 2 - this.deleteButtonRadius
    val cellHighlightPaint:Paint = Paint().apply {
        this.color = ContextCompat.getColor(this@DocumentGridViewPalette.context, R.color.document_grid_cell_highlight)
        this.style = Paint.Style.FILL
    }
    val gridBackColor:Int = ContextCompat.getColor(this.context, R.color.document_grid_background)
    val comparingGridBackColor:Int = ContextCompat.getColor(this.context, R.color.document_grid_background_comparing)
    val cellFlipVelocityThreshold:Float = this.context.resources.getDimension(R.dimen.document_grid_cell_flip_velocity_threshold)
    val indicatorPaint:Paint = Paint().apply {
        this.color = ContextCompat.getColor(this@DocumentGridViewPalette.context, R.color.mark_red)
        this.isAntiAlias = true
        this.style = Paint.Style.FILL
    }
    /**
     * Unlike the two icons above, these markup strings are kept raw here and not turned into
     * paths.
     */
    val annotatedIndicatorPath:String = context.getString(R.string.foundation_ic_check)
    val annotatingIndicatorPath:String = context.getString(R.string.foundation_ic_pencil)

    /**
     * Fits the absent icon into a viewWidth by viewHeight box, reusing the previous result when
     * the size has not changed.
     */
    fun transformIcAbsentPath(viewWidth:Float, viewHeight:Float) {
        if(transformPath(
                this.icAbsentOriginalPath,
                this.icAbsentBounds,
                this.icAbsentTransform,
                this.icAbsentViewWidth,
                this.icAbsentViewHeight,
                viewWidth,
                viewHeight,
                this.icAbsentPath
        )) {
            // The size is stored only after a rebuild, so an unchanged size leaves the cached
            // values and the fitted path as they were.
            this.icAbsentViewWidth = viewWidth
            this.icAbsentViewHeight = viewHeight
        }
    }

    /**
     * Same caching scheme as transformIcAbsentPath, applied to the check icon with its own size
     * fields and matrix.
     */
    fun transformIcCheckPath(viewWidth:Float, viewHeight:Float) {
        if(transformPath(
                this.icCheckOriginalPath,
                this.icCheckBounds,
                this.icCheckTransform,
                this.icCheckViewWidth,
                this.icCheckViewHeight,
                viewWidth,
                viewHeight,
                this.icCheckPath
        )) {
            this.icCheckViewWidth = viewWidth
            this.icCheckViewHeight = viewHeight
        }
    }

    companion object {
        /**
         * Base cell aspect ratio of 4:3, used to derive minCellHeight from minCellWidth.
         */
        const val BASE_ITEM_WIDTH = 4.0f
        const val BASE_ITEM_HEIGHT = 3.0f

        // Fits the path centered into the new size; returns false when the size is unchanged.
        private fun transformPath(
                path:Path,
                pathBounds:RectF,
                pathTransform:Matrix,
                prevWidth:Float,
                prevHeight:Float,
                newWidth:Float,
                newHeight:Float,
                dstPath:Path
        ):Boolean {
            // The size comparison is skipped while either previous size is still NaN, so the first
            // call always falls through to a rebuild.
            if(!prevWidth.isNaN() && !prevHeight.isNaN()) {
                // Both the width and height differences must count as almost zero under
                // Math2D.isAlmostZero to skip the rebuild.
                if(Math2D.isAlmostZero(prevWidth - newWidth) && Math2D.isAlmostZero(prevHeight - newHeight)) {
                    return false
                }
            }
            // The shared matrix is reset first because it keeps whatever the previous fit left in
            // it.
            pathTransform.reset()
            // Moves the bounds' top-left corner to the origin before scaling, so scaling doesn't
            // shift the icon by its original offset.
            pathTransform.setTranslate(-pathBounds.left, -pathBounds.top)
            // With zero width or height the scale would divide by zero, so such a path is only
            // moved to the origin, not scaled or centered.
            if(pathBounds.width() > 0.0f && pathBounds.height() > 0.0f) {
                // The smaller ratio keeps the aspect ratio and fits both sides; for 24x24 bounds
                // in a 48x36 box, s = min(2, 1.5) = 1.5, giving 36x36, and the offsets are 24 - 18
                // = 6 across and 18 - 18 = 0 down.
                val s = Math.min(newWidth / pathBounds.width(), newHeight / pathBounds.height())
                pathTransform.postScale(s, s)
                pathTransform.postTranslate(
                        newWidth * 0.5f - pathBounds.width() * s * 0.5f,
                        newHeight * 0.5f - pathBounds.height() * s * 0.5f
                )
            }
            // Writes into dstPath and leaves the source path as it was, which is what lets later
            // fits start again from the unscaled original.
            path.transform(pathTransform, dstPath)
            return true
        }
    }
}
