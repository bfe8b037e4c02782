/*
 * Shows a placeholder screen for a document source that is not rendered inline, with title, file
 * icon, name, timestamp, a back button and an open button. newInstance puts the source in the
 * arguments. onCreate reads it and, for a MaterialBoxFile with an asset proxy, builds an AssetTag
 * that is carried across recreation through the saved state. onCreateView binds views and buttons,
 * then onActivityCreated fills in the title. The open button passes the AssetTag to exportFile, so
 * it stays inert when no tag was built.
 */
package tv.dratenix.loilonote.document

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.backStackManager
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.drateNixActivity
import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.model.MaterialBoxFile
import tv.dratenix.loilonote.session.MediaProviderFragment
import tv.dratenix.loilonote.ui.AutoScrollTextView
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.support.LoiLog

class UnsupportedDocumentFrameFragment : MediaProviderFragment() {
    private var source: DocumentSource? = null
    /**
     * Remote asset reference used by the open button; null when the source is not a
     * MaterialBoxFile or has no asset proxy.
     */
    private var assetTag: AssetTag? = null
    /**
     * Set in onCreateView via safe casts, so these stay null if a lookup finds a view of another
     * type.
     */
    private var titleView: AutoScrollTextView? = null
    private var fileNameView: TextView? = null
    private var timeStampView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.source = arguments?.getParcelable(TAG_SOURCE)

        // On recreation the tag is restored from saved state instead of being rebuilt from the
        // source.
        if (savedInstanceState != null) {
            assetTag = savedInstanceState.getParcelable(TAG_ASSET)
        } else {
            // Any other source type leaves assetTag null.
            val assetTaggable = source as? MaterialBoxFile ?: return

            assetTaggable.assetProxy?.let {
                this.assetTag = AssetTag.fromRemoteId(it, assetTaggable.extension, assetTaggable.name)
                LoiLog.d("asset: ${this.assetTag}")
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Written only when present; a missing key makes onCreate read back null.
        assetTag?.let { outState.putParcelable(TAG_ASSET, it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        LoiLog.d("onCreateView")
        val view = inflater.inflate(R.layout.fragment_unsupported_document_frame, container, false)
        titleView = view.findViewById<View>(R.id.unsupported_document_frame_author_name_text) as? AutoScrollTextView
        fileNameView = view.findViewById<View>(R.id.unsupported_document_frame_file_name) as? TextView
        timeStampView = view.findViewById<View>(R.id.unsupported_document_frame_timestamp) as? TextView

        view.findViewById<View>(R.id.unsupported_document_frame_back_button)?.setOnClickListener {
            // Ignores taps unless the fragment is resumed and ClickBacklash.accept() allows them.
            if (isResumed && ClickBacklash.accept()) {
                handleException {
                    backStackManager?.popBackStack()
                }
            }
        }

        // Captured when the view is created, after onCreate has set assetTag.
        val tag = assetTag
        view.findViewById<View>(R.id.unsupported_document_frame_open_button)?.setOnClickListener {
            if (isResumed && tag != null) {
                exportFile(tag)
            }
        }

        (source as? MaterialBoxFile)?.run {
            // Matches the exact extension string including its dot, so ".pptx" gives ic_pptx while
            // ".PPTX" or ".pdf" gets the generic file icon.
            val iconId = when(extension) {
                ".doc" -> R.drawable.ic_doc
                ".ppt" -> R.drawable.ic_ppt
                ".xls" -> R.drawable.ic_xls
                ".docx" -> R.drawable.ic_docx
                ".pptx" -> R.drawable.ic_pptx
                ".xlsx" -> R.drawable.ic_xlsx
                else -> R.drawable.ic_file
            }

            (view.findViewById<View>(R.id.imageview) as? ImageView)?.setImageResource(iconId)

            fileNameView?.text = displayName
            timeStampView?.text = DateFormat.format("yyyy/MM/dd kk:mm:ss", timestamp)
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs after onCreateView, so titleView already exists when the title is applied.
        bindDocumentClips()
    }

    override fun onStart() {
        super.onStart()

        // Re-applied on every start, so coming back to this screen restores the fullscreen layout.
        drateNixActivity?.makeFullscreenLayoutHideNavigation()
    }

    private fun bindDocumentClips() {
        // The title view is only shown when the source supplies a title; otherwise its layout
        // visibility is kept.
        source?.documentTitle?.let {
            titleView?.scrollText = it
            titleView?.visibility = View.VISIBLE
        }

    }

    companion object {
        private val TAG_SOURCE = createTag(this, "source")
        private val TAG_ASSET = createTag(this, "asset")

        fun newInstance(source: DocumentSource): UnsupportedDocumentFrameFragment {
            val fragment = UnsupportedDocumentFrameFragment()

            val args = Bundle()
            // Keeping the source in the arguments bundle lets it survive fragment recreation.
            args.putParcelable(TAG_SOURCE, source)
            fragment.arguments = args

            return fragment
        }
    }
}
