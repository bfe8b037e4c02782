/*
 * Wraps one user's submitted document as a page source for a pager, keeping up to three page image
 * sources in an LRU cache keyed by page index. Assigning a new document resets the page index and
 * clears the cache. Reassigning the same document with unchanged URLs and reply state is ignored.
 * Callbacks tell the pager when the page changes or when one or all cached pages are dropped. The
 * item parcels its user, document, page index and checked flag; status and callbacks are not
 * parcelled.
 */
package tv.dratenix.loilonote.submission

import android.os.Parcel
import android.os.Parcelable
import android.support.v4.util.LruCache
import tv.dratenix.loilonote.model.DocumentAttachment
import tv.dratenix.loilonote.model.LazyLoadingImageSource
import tv.dratenix.loilonote.model.SubmissionDocumentSource
import tv.dratenix.loilonote.model.SubmissionHeadlineAndClock
import tv.dratenix.loilonote.model.SubmittedDocumentTag
import tv.dratenix.loilonote.model.UserStatus
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean

/**
 * A single thumbnail.
 */
class DocumentGridViewItem(user: UserTag): DocumentPager.Source, Parcelable {


    // **************************************************************************
    // private properties
    // **************************************************************************
    private val pageCache = LruCache<Int, SubmittedDocumentPageSource>(3)


    // **************************************************************************
    // instance properties
    // **************************************************************************
    override val pageCount: Int
        get() = document?.pageCount ?: 0
    /**
     * onPageChanged fires only when the value actually differs, so setting the same index is
     * silent.
     */
    override var pageIndex: Int = 0
        set(pageIndex) {
            if (field != pageIndex) {
                field = pageIndex
                onPageChanged?.invoke()
            }
        }

    /**
     * A submitted document to show on a thumbnail.
     */
    var document: SubmittedDocumentTag? = null
        set(document) {
            // Both null: only the index is reset, with no refresh. A different document id, or a
            // switch to or from null: the index is reset and the new value is stored and
            // refreshed. The same id with any changed URL set or reply state: stored and refreshed
            // while keeping the current page.
            val prev = field
            if (prev == null && document == null) {
                pageIndex = 0
                return
            } else if (prev == null || document == null || prev.id != document.id) {
                pageIndex = 0
            } else if (prev.directUrl == document.directUrl &&
                prev.directDocumentThumbnailUrls == document.directDocumentThumbnailUrls &&
                prev.directAnnotationThumbnailUrls == document.directAnnotationThumbnailUrls &&
                prev.replyState == document.replyState) {
                // The stored object is not replaced here, so other changed properties of an
                // otherwise equal document are dropped.
                return
            }

            // The pageIndex reset above fires onPageChanged before this assignment, so that
            // callback still sees the previous document.
            field = document
            refreshAll()
        }

    var isChecked: Boolean = false

    /**
     * The associated user of this thumbnail.
     */
    var user = user
        set(user) {
            // The user may be replaced only by an object with the same id, such as refreshed data
            // for the same person; any other id throws IllegalArgumentException.
            if (field.id != user.id) throw IllegalArgumentException()
            field = user
        }

    /**
     * The status of this user who is associated with this thumbnail.
     */
    var status: UserStatus = UserStatus.UNKNOWN

    /**
     * The callback fired when the page index of this thumbnail is changed.
     */
    var onPageChanged: (() -> Unit)? = null

    /**
     * The callback fired when this thumbnail is refreshed.
     */
    override var onRefreshAll: (() -> Unit)? = null
    override var onRefreshPage: ((pageIndex: Int) -> Unit)? = null


    // **************************************************************************
    // methods
    // **************************************************************************
    fun isEnabled(loginUser: UserTag, headlineAndClock: SubmissionHeadlineAndClock): Boolean {
        // The first clause holds whenever a document exists, so the result is true exactly when
        // there is a document and the login user is a teacher, owns this item, or the headline is
        // revealed.
        val document = document
        return (loginUser.id == this.user.id || status == UserStatus.GOOD || document != null)
            && (loginUser.isTeacher == true || loginUser.id == this.user.id || headlineAndClock.headline.isReveal)
            && document != null
    }

    override fun getPageAt(position: Int): LazyLoadingImageSource? {
        val document = document ?: return null
        // On a cache miss, a new page source is created and cached; a fourth distinct page evicts
        // the least recently used one.
        return pageCache.get(position) ?: SubmittedDocumentPageSource(document, position).apply {
            pageCache.put(position, this)
        }
    }

    /**
     * Refreshes all page cache of this thumbnail.
     */
    fun refreshAll() {
        // Clears every cached page source, so later getPageAt calls rebuild them from the current
        // document.
        pageCache.evictAll()
        onRefreshAll?.invoke()
    }

    /**
     * Refreshes the cache of a specific page of this thumbnail.
     */
    fun refresh(position: Int) {
        pageCache.remove(position)
        // Only page 0 also marks the document's thumbnail and annotation thumbnail URL sets as
        // expired.
        if (position == 0) {
            document?.directDocumentThumbnailUrls?.isExpired = true
            document?.directAnnotationThumbnailUrls?.isExpired = true
        }
        onRefreshPage?.invoke(position)
    }

    /**
     * Creates a SubmissionDocumentSource for this thumbnail.
     * @return A SubmissionDocumentSource created by this thumbnail.
     */
    fun toDocumentSource(suppressName: Boolean): SubmissionDocumentSource? {
        val document = document ?: return null
        // The source always targets the latest attachment of the document.
        return SubmissionDocumentSource(document.id, document.pageCount, user, suppressName,
                                        DocumentAttachment.Companion.LATEST)
    }


    // **************************************************************************
    // Parcelable implementation
    // **************************************************************************
    override fun describeContents() = 0
    /**
     * The write order of user, document, page index and checked flag is the order createFromParcel
     * reads them back; a null parcel writes nothing.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeParcelable(user, 0)
        dest?.writeParcelable(document, 0)
        dest?.writeInt(pageIndex)
        dest?.writeBoolean(isChecked)
    }

    companion object {
        @JvmField val CREATOR = object: Parcelable.Creator<DocumentGridViewItem> {
            override fun createFromParcel(source: Parcel?): DocumentGridViewItem? {
                when (source) {
                    null -> return null
                    else -> {
                        // A parcel without a user yields no item.
                        val user = source.readParcelable<UserTag>(UserTag::class.java.classLoader)
                                   ?: return null
                        return DocumentGridViewItem(user).apply {
                            document = source.readParcelable<SubmittedDocumentTag>(
                                SubmittedDocumentTag::class.java.classLoader)
                            // The page index must be read after the document, because the document
                            // setter resets the page index to 0.
                            pageIndex = source.readInt()
                            isChecked = source.readBoolean()
                        }
                    }
                }
            }

            override fun newArray(size: Int): Array<DocumentGridViewItem?> = arrayOfNulls(size)
        }
    }
}
