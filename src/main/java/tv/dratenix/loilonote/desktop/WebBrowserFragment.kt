/*
 * Hosts an in-app WebView browser and turns the shown page into a web clip in the open note. The
 * camera and done buttons set loaderSnapId, hide the system bars and call viewModel.reload(); the
 * view model's result, observed in onCreate, reaches handleLoaderFinished, which dispatches to
 * snapAndCopy or snapAndGoBack. loaderSnapId and inSnapAnimation are shared by the buttons, the
 * lifecycle methods and the snapshot methods, so a new snapshot cannot start while one is pending
 * or animating. onStart restarts a pending reload and onStop cancels it, so a snapshot interrupted
 * by stop is taken again after restart. retainInstance keeps the fragment and its fields across
 * configuration changes, while the view is inflated again each time.
 */
package tv.dratenix.loilonote.desktop

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView

import com.squareup.otto.Subscribe

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.getBackStackManager
import tv.dratenix.loilonote.getDrateNixActivity
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.SystemBarsState
import tv.dratenix.loilonote.model.SystemBarsStateEvent
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.WebClip
import tv.dratenix.loilonote.path_markup.PathMarkupButton
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.view_models.WebBrowserViewModel
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.series.NodeUtils
import tv.dratenix.support.LoiLog
import tv.dratenix.ui.indicator.ProgressIndicator
import tv.dratenix.utils.SimpleUrlDecoder

class WebBrowserFragment : Fragment() {
	companion object {
		/**
		 * The same keys serve the arguments bundle and the saved instance state bundle.
		 */
		private val CLIP_ID_TAG = createTag("clip_id")
		private val LOADER_SNAP_ID_TAG = createTag("loader_snap_id")

		/**
		 * loaderSnapId values: LOADER_IDLE means no snapshot is pending, LOADER_SNAP_GO_BACK_ID is
		 * set by the done button and LOADER_SNAP_COPY_ID by the camera button;
		 * handleLoaderFinished dispatches on them.
		 */
		private val LOADER_IDLE = 0
		private val LOADER_SNAP_GO_BACK_ID = 1
		private val LOADER_SNAP_COPY_ID = 2

		fun newInstance(clipId: String): WebBrowserFragment {
			val fragment = WebBrowserFragment()
			val arguments = Bundle()
			arguments.putString(CLIP_ID_TAG, clipId)
			fragment.arguments = arguments
			return fragment
		}

		/**
		 * Builds the bitmap from the view's drawing cache while the cache is enabled, then
		 * disables and destroys the cache, so the returned bitmap is the only thing kept.
		 */
		private fun capture(view: View): Bitmap {
			view.isDrawingCacheEnabled = true
			val bitmap = Bitmap.createBitmap(view.drawingCache)
			view.isDrawingCacheEnabled = false
			view.destroyDrawingCache()
			return bitmap
		}
	}

	private var viewModel: WebBrowserViewModel? = null

	private var clipId: String? = null
	/**
	 * Saved in onSaveInstanceState, so a pending snapshot survives recreation of the fragment and
	 * is restarted from onStart.
	 */
	private var loaderSnapId = LOADER_IDLE

	private var homeUrl: String? = null
	var webView: WebView? = null
	private var contentView: View? = null
	private var webViewHost: FrameLayout? = null
	var overlayImageView: ImageView? = null
	private var topBar: View? = null
	private var bottomBar: View? = null
	private var scrim: View? = null
	private var topShadow: View? = null
	private var bottomShadow: View? = null

	/**
	 * True only while the snapAndCopy overlay animation runs; both snapshot buttons ignore taps
	 * while it is set.
	 */
	var inSnapAnimation: Boolean = false

	/**
	 * Looked up again on every read, so it is null whenever the clip id, app, session note or clip
	 * is missing, the note is closed, or the node is not a WebClip.
	 */
	private val clip: WebClip?
		get() {
			val clipId = this.clipId ?: return null
			val drateNixApp = getDrateNixApp() ?: return null
			val note = drateNixApp.userSession?.note ?: return null
			if (!note.isOpened) return null
			return note.get(clipId) as? WebClip
		}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		LoiLog.d("Loaded WebBrowserFragment.")

		retainInstance = true

		homeUrl = getString(R.string.home_url)

		// Saved state wins over arguments, so arguments are only consulted on first creation.
		clipId = savedInstanceState?.getString(CLIP_ID_TAG) // from bundle
				?: arguments?.getString(CLIP_ID_TAG) // from argument

		loaderSnapId = savedInstanceState?.getInt(LOADER_SNAP_ID_TAG, LOADER_IDLE) ?: LOADER_IDLE

		viewModel = ViewModelProviders.of(this).get(WebBrowserViewModel::class.java)
		// Null results are ignored, and the observer is tied to the fragment's lifecycle.
		viewModel?.result?.observe(this, object : Observer<Result<Unit>> {
			override fun onChanged(result: Result<Unit>?) {
				if (result == null)
					return
				// Handling is posted to a later UI turn and dropped if the fragment is no longer
				// resumed or the result was cancelled; loaderSnapId then stays set, so onStart
				// reloads again.
				postOnUi {
					if (!isResumed)
						return@postOnUi

					if (result.cancelToken.isCanceled)
						return@postOnUi

					val exception = result.exception
					if (exception != null) {
						// An error is posted as an ExceptionEvent; in both branches the pending
						// action still runs through handleLoaderFinished, which also resets
						// loaderSnapId to idle.
						getDrateNixApp()?.busPost(ExceptionEvent(exception))
						handleLoaderFinished(loaderSnapId)
					} else {
						result.value
						handleLoaderFinished(loaderSnapId)
					}
				}
			}
		})
	}

	override fun onDestroy() {
		retainInstance = false
		super.onDestroy()
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		LoiLog.d("saveState")
		// WebView history goes into the same bundle and is restored in onCreateView only when
		// saved state is present.
		webView?.saveState(outState)
		outState.putString(CLIP_ID_TAG, clipId)
		outState.putInt(LOADER_SNAP_ID_TAG, loaderSnapId)
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// The field is nulled first, so listeners that read this.webView become no-ops. Clients
		// are cleared before destroy so no page callback touches the widgets of the dropped view.
		val webView = this.webView
		this.webView = null
		if (webView != null) {
			webViewHost?.removeView(webView)
			webView.webChromeClient = null
			webView.webViewClient = null
			webView.stopLoading()
			webView.destroy()
		}
		this.webViewHost = null
		// Clearing contentView makes the next onCreateView inflate a fresh layout.
		contentView = null
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// With retainInstance the fragment survives a configuration change, but the inflated
		// view does not. It is released in onDestroyView and built again with the new context.
		if (contentView == null) {
			val view = inflater.inflate(R.layout.fragment_web_browser, container, false)
			webViewHost = view.findViewById(R.id.web_browser_web_view_host) as? FrameLayout
			webView = view.findViewById(R.id.web_browser_web_view) as? WebView
			topBar = view.findViewById(R.id.web_browser_top_bar)
			bottomBar = view.findViewById(R.id.web_browser_bottom_bar)
			topShadow = view.findViewById<View>(R.id.web_browser_shadow_top)
			bottomShadow = view.findViewById<View>(R.id.web_browser_shadow_bottom)
			overlayImageView = view.findViewById(R.id.web_browser_overlay_image_view) as? ImageView
			scrim = view.findViewById(R.id.web_browser_scrim)

			// Widgets needed only by listeners stay local and are captured by the closures below;
			// those used by other methods are kept in fields.
			val indicator = view.findViewById(R.id.web_browser_progress_bar) as ProgressIndicator?
			val homeButton = view.findViewById(R.id.web_browser_home_button) as PathMarkupButton?
			val address = view.findViewById(R.id.web_browser_edit_text) as EditText?
			val refreshButton = view.findViewById(R.id.web_browser_refresh_button) as PathMarkupButton?
			val stopLoadingButton = view.findViewById(R.id.web_browser_stop_loading_button) as PathMarkupButton?
			val backButton = view.findViewById(R.id.web_browser_back_button) as PathMarkupButton?
			val forwardButton = view.findViewById(R.id.web_browser_forward_button) as PathMarkupButton?
			val cameraButton = view.findViewById(R.id.web_browser_camera_button) as PathMarkupButton?
			val cancelButton = view.findViewById(R.id.web_browser_cancel_button) as PathMarkupButton?
			val doneButton = view.findViewById(R.id.web_browser_done_button) as PathMarkupButton?

			if (backButton != null)
				// Both start disabled; doUpdateVisitedHistory then enables them from canGoBack and
				// canGoForward.
				backButton.isEnabled = false
			if (forwardButton != null)
				forwardButton.isEnabled = false

			webView?.settings?.javaScriptEnabled = true
			webView?.settings?.builtInZoomControls = true
			webView?.settings?.displayZoomControls = false
			webView?.settings?.useWideViewPort = true
			webView?.settings?.loadWithOverviewMode = true

			val goBackButton = backButton
			val goForwardButton = forwardButton

			// Page start and finish swap the refresh and stop buttons and show or hide the
			// progress indicator, so exactly one of the two buttons is visible.
			webView?.webViewClient = object : WebViewClient() {
				override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
					super.onPageStarted(view, url, favicon)
					indicator?.progress = 0.0f
					indicator?.visibility = View.VISIBLE
					address?.setText(SimpleUrlDecoder.decode(url))
					refreshButton?.visibility = View.GONE
					stopLoadingButton?.visibility = View.VISIBLE
				}

				override fun onPageFinished(view: WebView, url: String?) {
					super.onPageFinished(view, url)
					indicator?.progress = 1.0f
					indicator?.visibility = View.INVISIBLE
					refreshButton?.visibility = View.VISIBLE
					stopLoadingButton?.visibility = View.GONE
				}

				override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
					super.doUpdateVisitedHistory(view, url, isReload)
					val webView = this@WebBrowserFragment.webView
					if (webView != null) {
						goBackButton?.isEnabled = webView.canGoBack()
						goForwardButton?.isEnabled = webView.canGoForward()
					}
				}

				// Load errors are only logged; the page state stays as the WebView leaves it.
				override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
					LoiLog.d("onReceivedError")
				}
			}

			webView?.webChromeClient = object: WebChromeClient() {

				override fun onProgressChanged(view: WebView?, newProgress: Int) {
					super.onProgressChanged(view, newProgress)
					// WebView progress runs 0 to 100 and the indicator takes 0.0 to 1.0; for
					// example 45 becomes 0.45.
					indicator?.progress = newProgress / 100.0f
				}

			}

			if (address != null) {
				// On Go the keyboard is hidden and the text is loaded. An http or https URL loads
				// as is. Anything else is URL-encoded into the search template, where "#" marks
				// the spot; for example "red fox" is inserted as "red+fox". The listener returns
				// true for every action, so no editor action reaches other handlers.
				address.setOnEditorActionListener { _, actionId, _ ->
					if (actionId == EditorInfo.IME_ACTION_GO) {
						val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
						inputMethodManager?.hideSoftInputFromWindow(address.windowToken, 0)

						val text = address.text.toString()
						if (URLUtil.isNetworkUrl(text)) {
							webView?.loadUrl(text)
						} else {
							webView?.loadUrl(URLUtil.composeSearchUrl(text, getString(R.string.custom_search_query) + "#", "#"))
						}
					}

					true
				}

				address.setOnFocusChangeListener { _, hasFocus ->
					if (!hasFocus) {
						val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
						inputMethodManager?.hideSoftInputFromWindow(address.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
					}
				}
			}

			// Every toolbar handler runs only while the fragment is resumed and
			// ClickBacklash.accept() returns true.
			if (goBackButton != null) {
				goBackButton.setOnClickListener {
					if (isResumed && ClickBacklash.accept()) {
						LoiLog.d("back")
						webView?.goBack()
						val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
						inputMethodManager?.hideSoftInputFromWindow(goBackButton.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
					}
				}
			}

			if (goForwardButton != null) {
				goForwardButton.setOnClickListener {
					if (isResumed && ClickBacklash.accept()) {
						webView?.goForward()
						val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
						inputMethodManager?.hideSoftInputFromWindow(goForwardButton.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
					}
				}
			}

			if (homeButton != null) {
				homeButton.setOnClickListener {
					if (isResumed && ClickBacklash.accept()) {
						webView?.loadUrl(homeUrl)
						val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
						inputMethodManager?.hideSoftInputFromWindow(homeButton.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
					}
				}
			}

			if (refreshButton != null) {
				refreshButton.setOnClickListener {
					if (isResumed && ClickBacklash.accept()) {
						webView?.reload()
					}
				}
			}

			if (stopLoadingButton != null) {
				stopLoadingButton.setOnClickListener {
					if (isResumed && ClickBacklash.accept()) {
						webView?.stopLoading()
					}
				}
			}

			// A snapshot needs a loaded page URL and neither a pending snapshot nor a running
			// animation. The copy itself happens later, when the view model's result reaches
			// handleLoaderFinished.
			if (cameraButton != null) {
				cameraButton.setOnClickListener {
					if (isResumed && ClickBacklash.accept()) { // with back lash
						if (webView?.url == null) return@setOnClickListener // need ready on load
						if (!inSnapAnimation && loaderSnapId == LOADER_IDLE) {
							loaderSnapId = LOADER_SNAP_COPY_ID
							getDrateNixActivity()?.hideSystemBars()
							viewModel?.reload()
						}
					}

				}
			}

			// Cancel leaves the clip untouched and just pops the back stack.
			if (cancelButton != null) {
				cancelButton.setOnClickListener {
					if (isResumed && ClickBacklash.accept()) { // with back lash
						handleException {
							val backStackManager = getBackStackManager()
							backStackManager?.popBackStack()
						}
					}
				}
			}

			// Same guard as the camera button, but the pending action replaces the current clip's
			// content and then leaves.
			if (doneButton != null) {
				doneButton.setOnClickListener {
					if (isResumed && ClickBacklash.accept()) { // with back lash
						if (webView?.url == null) return@setOnClickListener // need ready on load
						if (!inSnapAnimation && loaderSnapId == LOADER_IDLE) {
							loaderSnapId = LOADER_SNAP_GO_BACK_ID
							getDrateNixActivity()?.hideSystemBars()
							viewModel?.reload()
						}
					}
				}
			}

			// With saved state the WebView history is restored. Otherwise the clip's stored URI is
			// loaded, or the home URL when the clip has none.
			if (savedInstanceState != null) {
				LoiLog.d("restoreState")
				webView?.restoreState(savedInstanceState)
			} else {
				val clip = this.clip
				val uri = clip?.content?.uri
				if (uri == null) {
					homeUrl?.let {
						LoiLog.d("load home url")
						webView?.loadUrl(it)
					}
				} else {
					LoiLog.d("load current url")
					webView?.loadUrl(uri)
				}
			}


			// While this stays set, later onCreateView calls return the same view without
			// inflating.
			contentView = view
		}

		return contentView
	}

	override fun onStart() {
		super.onStart()
		getDrateNixApp()?.busRegister(this)
		// The slide-up text bar moves up by the bottom bar's height; onStop moves it back to 0.
		getDrateNixActivity()?.shiftSlideUpTextBar(-(resources.getDimension(R.dimen.web_browser_bottom_bar)))

		if (loaderSnapId != LOADER_IDLE) { // snap was interrupted by stop, so need restart reload
			LoiLog.d("Restart loader")
			getDrateNixActivity()?.hideSystemBars()
			viewModel?.reload()
		} else {
			getDrateNixActivity()?.showSystemBars()
		}
	}

	override fun onStop() {
		super.onStop()
		getDrateNixApp()?.busUnregister(this)
		getDrateNixActivity()?.shiftSlideUpTextBar(0f)

		if (loaderSnapId != LOADER_IDLE) { // snap has not been finished before stop, so need cancel reload
			LoiLog.d("Cancel loader")
			viewModel?.reset()
		}

		LoiLog.d("onStop")
		if (inSnapAnimation) {
			// Clear animation.
			overlayImageView?.animate()?.cancel()
			// A cancelled ViewPropertyAnimator does not run its end action, so its cleanup is
			// repeated here; the system bars are shown by onStart when nothing is pending.
			inSnapAnimation = false
			overlayImageView?.visibility = View.GONE
			overlayImageView?.setImageDrawable(ColorDrawable(Color.TRANSPARENT))
		}
	}

	/**
	 * Registered on the bus only between onStart and onStop. Handled via runOnUi and ignored once
	 * the fragment is not added. HIDDEN disables and hides both bars and shadows and shows the
	 * scrim; any other state reverses all of that.
	 */
	@Subscribe
	@Suppress("unused")
	fun onSystemBarsStateEvent(e: SystemBarsStateEvent) {
		runOnUi {
			if (!isAdded)
				return@runOnUi

			if (e.state == SystemBarsState.HIDDEN) {
				topBar?.isEnabled = false
				topBar?.visibility = View.GONE
				bottomBar?.isEnabled = false
				bottomBar?.visibility = View.GONE
				topShadow?.visibility = View.GONE
				bottomShadow?.visibility = View.GONE
				scrim?.visibility = View.VISIBLE
			} else {
				topBar?.visibility = View.VISIBLE
				topBar?.isEnabled = true
				bottomBar?.visibility = View.VISIBLE
				bottomBar?.isEnabled = true
				topShadow?.visibility = View.VISIBLE
				bottomShadow?.visibility = View.VISIBLE
				scrim?.visibility = View.GONE
			}
		}
	}

	/**
	 * Replaces the existing clip's content with a capture of the page, its URL and title, then
	 * refreshes the clip. The back stack is popped even when there is no URL or clip, and
	 * handleException wraps both steps.
	 */
	private fun snapAndGoBack() {
		handleException {
			webView?.let { webView ->
				val url = webView.url
				if (url != null) {
					getDrateNixApp()?.userSession?.let { userSession ->
						clip?.let { clip ->
							clip.content = userSession.createWebContent(capture(webView), url, webView.title)
							clip.refresh()
						}
					}
				}
			}

			val backStackManager = getBackStackManager()
			backStackManager?.popBackStack()
		}
	}

	/**
	 * Adds a new WebClip, obtained from clip.reId(), that holds the capture. It is positioned over
	 * the original clip and then moved with avoidDesktopPosition. If the original clip's prev has
	 * a connection, the new clip is put into that connection. Otherwise it is connected to the
	 * original clip as SAME_GROUP.
	 */
	private fun snapAndCopy() {
		// Stays false unless the overlay animation starts, since the animation's end action is
		// what shows the system bars again.
		var needCaptureAnimation = false
		handleException {
			webView?.let { webView ->
				val url = webView.url
				if (url != null) {
					getDrateNixApp()?.userSession?.let { userSession ->
						clip?.let { clip ->
							(clip.reId() as? WebClip)?.let { webClip ->
								context?.let { context ->
									val bitmap = capture(webView)
									webClip.content = userSession.createWebContent(bitmap, url, webView.title)
									userSession.note.add(webClip)

									val desktopMetrics = DesktopMetrics(context)

									val prevConnection = clip.prev?.let { NodeUtils.getConnection(it.source) }
									if (prevConnection != null) {
										ClipLayoutUtils.setDesktopPositionOnOver(desktopMetrics, clip, webClip)
										ClipLayoutUtils.avoidDesktopPosition(desktopMetrics, clip, webClip)
										NodeUtils.forceInterruptAsBelongToOutlet(webClip, false, prevConnection)
									} else {
										ClipLayoutUtils.setDesktopPositionOnOver(desktopMetrics, clip, webClip)
										ClipLayoutUtils.avoidDesktopPosition(desktopMetrics, clip, webClip)
										NodeUtils.connect(webClip, false, clip, NodeUtils.As.SAME_GROUP)

									}

									// The captured bitmap is shown over the page and slides left
									// by the view's full width while fading over 500 ms; with a
									// width of 1080 it ends at translationX -1080.
									getView()?.let { view ->
										val width = view.width
										overlayImageView?.let { overlayImageView ->
											scrim?.visibility = View.GONE
											inSnapAnimation = true
											overlayImageView.translationX = 0f
											overlayImageView.alpha = 1f
											overlayImageView.setImageBitmap(bitmap)
											overlayImageView.visibility = View.VISIBLE
											overlayImageView.animate()
													.translationX(-width.toFloat())
													.alpha(0f)
													.setDuration(500)
													.setInterpolator(AccelerateInterpolator())
													.withEndAction {
														// End-of-animation cleanup: clears the flag, hides
														// and empties the overlay, and shows the system bars
														// that the snapshot button hid.
														inSnapAnimation = false
														this@WebBrowserFragment.overlayImageView?.visibility = View.GONE
														this@WebBrowserFragment.overlayImageView?.setImageDrawable(ColorDrawable(Color.TRANSPARENT))
														getDrateNixActivity()?.showSystemBars()
													}
											needCaptureAnimation = true
										}
									}
								}
							}
						}
					}
				}
			}

			if (!needCaptureAnimation) // its animation has not started, so show system bars
				getDrateNixActivity()?.showSystemBars()
		}
	}

	/**
	 * loaderSnapId goes back to idle before dispatching, so the buttons accept taps again and
	 * onStop will not reset the view model. The dispatch uses the id passed in, and an idle or
	 * unknown id does nothing.
	 */
	internal fun handleLoaderFinished(loaderId: Int) {
		LoiLog.d("Destroy loader")
		loaderSnapId = LOADER_IDLE
		if (loaderId == LOADER_SNAP_GO_BACK_ID) {
			snapAndGoBack()
		} else if (loaderId == LOADER_SNAP_COPY_ID) {
			snapAndCopy()
		}
	}
}
