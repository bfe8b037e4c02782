/*
 * Opens a WebClip's address in a WebView, with a progress indicator and a done button that pops
 * the back stack. newInstance puts the clip in the arguments and onCreate reads it back.
 * onCreateView then sets up the WebView once for each view lifetime, either restoring saved state
 * or loading the clip's URI. onSaveInstanceState writes the WebView state into the fragment's
 * bundle. onDestroyView detaches and destroys the WebView and clears the references, so the next
 * onCreateView starts fresh.
 */
package tv.dratenix.loilonote.desktop

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.getBackStackManager
import tv.dratenix.loilonote.model.clip.WebClip
import tv.dratenix.loilonote.path_markup.PathMarkupButton
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.support.LoiLog
import tv.dratenix.ui.indicator.ProgressIndicator

/**
 * Shows a WebClip's page in a WebView. The instance is retained across configuration changes; the
 * view is built again with the new context and the page restored from the saved state.
 */
class SubmissionWebBrowserFragment : Fragment() {

  companion object {

    /**
     * The clip is passed as a parcelable argument, so onCreate can read it back from the
     * arguments.
     */
    fun newInstance(clip: WebClip): SubmissionWebBrowserFragment =
        SubmissionWebBrowserFragment().apply {
          arguments = Bundle().apply {
            putParcelable(CLIP_TAG, clip)
          }
        }

    private val CLIP_TAG = createTag("clip")
  }

  /**
   * Null when the fragment has no arguments; in that case nothing is loaded.
   */
  private var clip: WebClip? = null

  /**
   * Serves as the check in onCreateView and is cleared in onDestroyView.
   */
  private var contentView: View? = null

  private var webViewHost: FrameLayout? = null
  private var webView: WebView? = null
  private var overlayImageView: ImageView? = null

  private var topShadow: View? = null
  private var topBar: View? = null
  private var scrim: View? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Keeps this instance, and the clip with it, across configuration changes; only the view is
    // torn down and rebuilt.
    retainInstance = true
    clip = arguments?.getParcelable(CLIP_TAG)
  }

  override fun onDestroy() {
    retainInstance = false
    super.onDestroy()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Writes the WebView's history and page state into the bundle that onCreateView later restores
    // from; nothing is written once onDestroyView has cleared webView.
    webView?.saveState(outState)
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // The field is cleared before teardown and a local copy is used, so nothing else reaches the
    // WebView while it is being destroyed.
    val webView = webView
    this.webView = null

    if (webView != null) {
      webViewHost?.removeView(webView)
      // Removing both clients stops page callbacks from updating the indicator of the released
      // view.
      webView.webChromeClient = null
      webView.webViewClient = null
      webView.stopLoading()
      // The WebView is removed from its parent first, and destroy is the last call made on it.
      webView.destroy()
    }

    webViewHost = null
    contentView = null
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?): View? {
    // The view is released in onDestroyView, so it is built here again with the new context.
    if (contentView == null) {
      val webBrowserView: View =
          inflater.inflate(R.layout.fragment_submission_web_browser, container, false)

      webViewHost =
          webBrowserView.findViewById(R.id.submission_web_browser_web_view_host) as? FrameLayout
      webView = webBrowserView.findViewById(R.id.submission_web_browser_web_view) as? WebView
      topBar = webBrowserView.findViewById(R.id.submission_web_browser_top_bar)
      topShadow = webBrowserView.findViewById(R.id.submission_web_browser_shadow_top)
      overlayImageView =
          webBrowserView.findViewById(R.id.submission_web_browser_overlay_image_view) as? ImageView
      scrim = webBrowserView.findViewById(R.id.submission_web_browser_scrim)

      val indicator =
          webBrowserView.findViewById(R.id.submission_web_browser_progress_bar) as ProgressIndicator?
      val doneButton =
          webBrowserView.findViewById(R.id.submission_web_browser_done_button) as PathMarkupButton?

      webView?.settings?.javaScriptEnabled = true
      // Built-in zoom keeps pinch zoom while the on-screen buttons are hidden; wide viewport with
      // overview mode lays the page out at its own viewport width and starts zoomed out to fit.
      webView?.settings?.builtInZoomControls = true
      webView?.settings?.displayZoomControls = false
      webView?.settings?.useWideViewPort = true
      webView?.settings?.loadWithOverviewMode = true

      webView?.webViewClient = object : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
          super.onPageStarted(view, url, favicon)
          // Each page start resets the indicator to 0 and shows it; onPageFinished fills it and
          // makes it INVISIBLE, so it keeps its space.
          indicator?.progress = 0f
          indicator?.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String?) {
          super.onPageFinished(view, url)
          indicator?.progress = 1f
          indicator?.visibility = View.INVISIBLE
        }
      }

      webView?.webChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
          super.onProgressChanged(view, newProgress)
          // newProgress runs from 0 to 100 and the indicator takes a fraction, so 45 becomes 0.45.
          indicator?.progress = newProgress / 100f
        }
      }

      doneButton?.setOnClickListener {
        // Pops only while resumed and when ClickBacklash.accept() returns true; nothing happens if
        // getBackStackManager returns null.
        if (isResumed && ClickBacklash.accept()) {
          getBackStackManager(this)?.popBackStack()
        }
      }

      // Saved state is used in place of the clip, so a rebuilt view restores its previous page and
      // history instead of reloading the starting URI.
      if (savedInstanceState != null) {
        LoiLog.d("restoreState")
        webView?.restoreState(savedInstanceState)
      } else {
        // If the clip, its content or its uri is null, the WebView stays blank.
        clip?.content?.uri?.let { webView?.loadUrl(it) }
      }

      contentView = webBrowserView
    }

    return contentView
  }
}
