/*
 * Defines what every clip provides: its id and kind, its place as a Node among other clips, its
 * position and content size, its playback length, and the animations used when it moves or first
 * appears. Rendering goes through createFlipPageSource, while export layers and page thumbnails
 * come back asynchronously as Promises. The companion object adds shared helpers that clean up a
 * title and build slide entrance transitions from layout resources.
 */
package tv.dratenix.loilonote.model.clip

import android.content.Context
import android.graphics.Bitmap
import android.os.Parcelable
import android.support.annotation.IdRes
import java.util.concurrent.atomic.AtomicReference
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.model.DirtyState
import tv.dratenix.loilonote.model.DocumentPageTag
import tv.dratenix.loilonote.model.LazyLoadingImageSource
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.util.RemoteFileNameUtils
import tv.dratenix.media.PlaybackRange
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Scheduler
import tv.dratenix.rendering.gl.core.GLSprite
import tv.dratenix.rendering.ink.InkObjectDataSet
import tv.dratenix.rendering.layers.CanvasProxy
import tv.dratenix.rendering.layers.DrawController
import tv.dratenix.rendering.layers.Layer
import tv.dratenix.rendering.layers.PlayController
import tv.dratenix.rendering.views.FlipPageSource
import tv.dratenix.series.Node

/**
 * Besides the members declared here, implementers must also satisfy Node, Comparable,
 * LazyLoadingImageSource and Parcelable, so a clip can be ordered and written into a Parcel.
 */
interface Clip : Node<Clip>, Comparable<Clip>, LazyLoadingImageSource, Parcelable {

  enum class Type {
    UNKNOWN,
    PICTURE,
    VIDEO,
    PDF,
    DRAWN,
    TEXT,
    WEB,
    MAP,
    AUDIO;
  }

  val id: String

  val type: Type

  fun beginClipTransition()
  fun endClipTransition()
  fun clearClipTransition(): Transition?

  fun beginSendAnimation()
  fun endSendAnimation()

  /**
   * クリップを描画するためのページソースを作成
   */
  fun createFlipPageSource(
      context: Context,
      playController: PlayController,
      drawController: DrawController,
      annotationController: DrawController,
      zoomAdapter: ClipZoomAdapter
  ): FlipPageSource<GLSprite>

  fun countAssets(): Int
  fun listAssets(addToList: (AssetTag) -> Unit)

  fun copy(): Clip

  fun copyUntilEnd(): ArrayList<Clip>

  fun reId(): Clip
  fun reIdUntilEnd(): ArrayList<Clip>

  /**
   * Holds the start and end position and scale of one animated move; update and finish only run
   * the optional callbacks and do nothing when they are null, and both callbacks are var so they
   * can be replaced after the transition is built.
   */
  class Transition(
      val mode: TransitionMode,
      val fromX: Float,
      val fromY: Float,
      val fromScale: Float,
      val toX: Float,
      val toY: Float,
      val toScale: Float,
      var onUpdate: Runnable?,
      var onFinish: Runnable?
  ) {
    fun update() {
      onUpdate?.run()
    }

    fun finish() {
      onFinish?.run()
    }

    // Each factory fixes the mode, and slide, fold and unfold pin both scales to 1f, so only zoom
    // changes scale, e.g. zoom(0f, 0f, 0.5f, 10f, 20f, 1f) goes from half scale at the origin to
    // full scale at (10, 20).
    companion object {
      fun slide(
          fromX: Float,
          fromY: Float,
          toX: Float,
          toY: Float,
          onUpdate: Runnable? = null,
          onFinish: Runnable? = null
      ) = Transition(TransitionMode.SLIDE,
          fromX, fromY, 1f,
          toX, toY, 1f,
          onUpdate, onFinish)

      fun zoom(
          fromX: Float,
          fromY: Float,
          fromScale: Float,
          toX: Float,
          toY: Float,
          toScale: Float,
          onUpdate: Runnable? = null,
          onFinish: Runnable? = null
      ) = Transition(TransitionMode.ZOOM,
          fromX, fromY, fromScale,
          toX, toY, toScale,
          onUpdate, onFinish)

      fun fold(
          fromX: Float,
          fromY: Float,
          toX: Float,
          toY: Float,
          onUpdate: Runnable? = null,
          onFinish: Runnable? = null
      ) = Transition(TransitionMode.FOLD,
          fromX, fromY, 1f,
          toX, toY, 1f,
          onUpdate, onFinish)

      fun unfold(
          fromX: Float,
          fromY: Float,
          toX: Float,
          toY: Float,
          onUpdate: Runnable? = null,
          onFinish: Runnable? = null
      ) = Transition(TransitionMode.UNFOLD,
          fromX, fromY, 1f,
          toX, toY, 1f,
          onUpdate, onFinish)

      /**
       * No movement at all: every position is 0f and both scales are 1f, so this transition only
       * carries its mode and callbacks.
       */
      fun waitTransition(
          onUpdate: Runnable? = null,
          onFinish: Runnable? = null
      ) = Transition(TransitionMode.WAIT_TRANSITION,
          0f, 0f, 1f,
          0f, 0f, 1f,
          onUpdate, onFinish)
    }
  }

  enum class TransitionMode {
    SLIDE,
    ZOOM,
    FOLD,
    UNFOLD,
    WAIT_TRANSITION
  }

  var inClipPort: ClipPort
  var outClipPort: ClipPort


  val isAnnotationLayerBusy: Boolean


  val hasClipTransition: Boolean
  var clipTransition: Transition?
  var clipTransitionFraction: Float
  val inClipTransition: Boolean

  val inSendAnimation: Boolean

  /**
   * 状態オブジェクトの世代。
   */
  val contentGeneration: Int

  val contentWidth: Float
  val contentHeight: Float

  var clipLeft: Float
  var clipTop: Float
  fun setClipLeftTop(left: Float, top: Float)

  var documentPageTag: DocumentPageTag?

  /**
   * 一時書き出し用のクリップインデックス。
   */
  val temporaryDocumentPageTag: AtomicReference<DocumentPageTag>

  /**
   * The export layer and the thumbnail are produced asynchronously through Promises, and both
   * results may be null.
   */
  fun promiseGetExportLayer(context: Context): Promise<Layer<CanvasProxy>?>

  fun promiseCreateDocumentPageThumbnail(
      context: Context,
      overwriteDrawnDataSet: InkObjectDataSet? = null
  ): Promise<Bitmap?>

  /**
   * このクリップの再生範囲。
   */
  val playbackRange: PlaybackRange

  /**
   * 実際のクリップの長さ。
   */
  var durationUs: Long

  /**
   * durationUs を上書きするときに利用する。
   */
  fun fixDurationUs(value: Long)

  var dirtyState: DirtyState?

  /**
   * クリップの作者
   */
  var author: UserTag?

  val annotationAccessor: Scheduler

  fun makeTitle(context: Context) : String

  /**
   * クリップの隠し設定
   */
  val gadgets: Gadgets

  val notHaveAlpha: Boolean

  fun refresh()

  companion object {
    // In microseconds, like durationUs: 5000000 is five seconds.
    val DEFAULT_DURATION_US = 5000000L
    // Character limit that proofreadTitle cuts titles to.
    val MAX_TITLE_LENGTH = 20

    /**
     * クリップタイトルを校正する
     */
    fun proofreadTitle(text: String?): String? {
      // Trimmed text that is empty gives null; otherwise invalid file-name characters are escaped
      // first and the length is checked afterwards, so the limit applies to the escaped text, e.g.
      // a 25-character escaped title keeps only its first 20 characters.
      text?.trim()?.let { str ->
        if (str.isEmpty()) {
          return null
        }

        val escaped = RemoteFileNameUtils.escapeInvalidFileNameChars(str)
        return if (escaped.length <= MAX_TITLE_LENGTH) {
          escaped
        } else {
          escaped.substring(0, MAX_TITLE_LENGTH)
        }
      } ?: return null
    }

    /**
     * 新規作成時の入場トランジションを作成して返す
     */
    fun createNewSlideEntranceTransition(context: Context, @IdRes id: Int): EntranceTransition {
      // With base and pbase both 1, getFraction returns the resource fraction as a plain
      // multiplier, so 50% or 50%p both give 0.5f.
      val inScaleX = context.resources.getFraction(R.fraction.desktop_clip_in_point_scale_x, 1, 1)
      val inScaleY = context.resources.getFraction(R.fraction.desktop_clip_in_point_scale_y, 1, 1)
      val inDirX = context.resources.getInteger(R.integer.desktop_clip_in_direction_x)
      val inDirY = context.resources.getInteger(R.integer.desktop_clip_in_direction_y)

      // Builds a SLIDE transition from the given previous view id and the scales and directions
      // read above.
      return EntranceTransition(EntranceTransitionType.SLIDE, id, inScaleX, inScaleY, inDirX, inDirY)
    }

    /**
     * 共有作成時の入場トランジションを作成して返す
     */
    fun createShareSlideEntranceTransition(context: Context, @IdRes id: Int): EntranceTransition {
      // Same steps as createNewSlideEntranceTransition, but reading the share-specific resources.
      val inScaleX = context.resources.getFraction(R.fraction.desktop_share_clip_in_point_scale_x, 1, 1)
      val inScaleY = context.resources.getFraction(R.fraction.desktop_share_clip_in_point_scale_y, 1, 1)
      val inDirX = context.resources.getInteger(R.integer.desktop_share_clip_in_direction_x)
      val inDirY = context.resources.getInteger(R.integer.desktop_share_clip_in_direction_y)

      return EntranceTransition(EntranceTransitionType.SLIDE, id, inScaleX, inScaleY, inDirX, inDirY)
    }
  }

  enum class EntranceTransitionType {
    SLIDE, ZOOM, SHIFT
  }

  /**
   * Every field but transitionType has a default, and the defaults mean no previous view (-1) with
   * zero ratio and zero direction.
   */
  data class EntranceTransition(
      val transitionType: EntranceTransitionType,

      /**
       * 前のビューの ID、-1なら前のビューはなし。
       */
      @IdRes val entranceViewId: Int = -1,

      /**
       * 入場位置時点での画面内拡縮比率
       */
      val entranceViewRatioX: Float = 0f,
      val entranceViewRatioY: Float = 0f,

      /**
       * 入場位置点の方向
       */
      val entranceViewDirX: Int = 0,
      val entranceViewDirY: Int = 0
  )

  fun setEntranceTransition(transition: EntranceTransition)
  fun clearEntranceTransition(): EntranceTransition?
  val hasEntranceTransition: Boolean
}
