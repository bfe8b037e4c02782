/*
 * A page header fragment set up only through the arguments Bundle that newInstance builds.
 * onCreate copies those arguments into fields. onBindView then uses them on the title, subtitle,
 * tool, back and close views it inherits from PageHeaderFragment. Both left buttons share one
 * click handler, which asks the host page fragment to go back.
 */
package tv.dratenix.loilonote.core

import android.os.Bundle
import android.view.View
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.util.ClickBacklash

class SimplePageHeaderFragment : PageHeaderFragment() {
    companion object {
        /**
         * onBindView compares only against LEFT_BUTTON_TYPE_CLOSE, so any other value shows the
         * back button.
         */
        val LEFT_BUTTON_TYPE_CLOSE = 0
        var LEFT_BUTTON_TYPE_BACK = 1
            private set
        val TAG_LEFT_BUTTON_TYPE = createTag("left_button_type")
        val TAG_TITLE = createTag("title")
        val TAG_SUBTITLE = createTag("subtitle")

        /**
         * The subtitle key is always written, even when null, so onCreate finds the key and
         * subtitle stays null.
         */
        fun newInstance(leftButton: Int, title: String, subtitle: String? = null): SimplePageHeaderFragment {
            return SimplePageHeaderFragment().also {
                it.arguments = Bundle().also {
                    it.putInt(TAG_LEFT_BUTTON_TYPE, leftButton)
                    it.putString(TAG_TITLE, title)
                    it.putString(TAG_SUBTITLE, subtitle)
                }
            }
        }
    }


    private var title: String = ""
    private var subtitle: String? = null
    private var leftButtonType: Int = LEFT_BUTTON_TYPE_CLOSE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bundle.getInt returns 0 for a missing key, which is also LEFT_BUTTON_TYPE_CLOSE.
        leftButtonType = arguments?.getInt(TAG_LEFT_BUTTON_TYPE) ?: LEFT_BUTTON_TYPE_CLOSE
        title = arguments?.getString(TAG_TITLE) ?: ""
        // subtitle keeps null unless the key is present.
        if (arguments?.containsKey(TAG_SUBTITLE) == true) {
            subtitle = arguments?.getString(TAG_SUBTITLE)
        }
    }
    private fun onLeftButtonClicked() {
        // Clicks are dropped while the fragment is not resumed or when ClickBacklash.accept
        // returns false; goBack runs inside handleException.
        if (isResumed && ClickBacklash.accept()) {
            handleException(this) {
                pageHostFragment?.goBack()
            }
        }
    }

    override fun onBindView() {
        if (leftButtonType == LEFT_BUTTON_TYPE_CLOSE) {
            backButton?.visibility = View.GONE
            closeButton?.visibility = View.VISIBLE
            closeButton?.setOnClickListener {
                onLeftButtonClicked()
            }
        } else {
            backButton?.visibility = View.VISIBLE
            backButton?.setOnClickListener {
                onLeftButtonClicked()
            }
            closeButton?.visibility = View.GONE
        }
        // The tool button is hidden for every left-button type.
        toolButton?.visibility = View.GONE
        // Only null hides the subtitle; an empty string still shows the view.
        if (subtitle == null) {
            subTitleView?.visibility = View.GONE
        } else {
            subTitleView?.visibility = View.VISIBLE
            subTitleView?.text = subtitle
        }
        titleView?.visibility = View.VISIBLE
        titleView?.setScrollText(title)
    }


}
