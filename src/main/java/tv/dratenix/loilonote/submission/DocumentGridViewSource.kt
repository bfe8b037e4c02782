/*
 * Keeps one grid item per user of a submission, keyed by user id, and merges incoming user info
 * and submitted documents into those items. Each mutation clears the cached sort order and sets a
 * dirty flag, and only handleItemsChanged turns that flag into the onItemsChanged and
 * onDocumentCountChanged callbacks, so callers merge first and notify once. Lookups by order read
 * a lazily sorted list in normal states, but read a separate selection list with empty slots while
 * comparing, editing or pointing. startComparing builds that selection from the checked items in
 * sorted order, and the whole object is written to and restored from a Parcel.
 */
package tv.dratenix.loilonote.submission

import android.os.Parcel
import android.os.Parcelable
import android.support.v4.util.ArrayMap
import java.util.Date
import tv.dratenix.loilonote.model.SubmissionDocumentSource
import tv.dratenix.loilonote.model.SubmissionHeadlineAndClock
import tv.dratenix.loilonote.model.SubmissionReplyState
import tv.dratenix.loilonote.model.SubmittedDocumentTag
import tv.dratenix.loilonote.model.UserInfo
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.readEnum
import tv.dratenix.loilonote.util.writeBoolean
import tv.dratenix.loilonote.util.writeEnum
import tv.dratenix.napis.RevealAnswer

class DocumentGridViewSource: Parcelable {
    constructor(headlineAndClock: SubmissionHeadlineAndClock) {
        this.headlineAndClock = headlineAndClock
        // A hideAuthor of true starts in SUPPRESS_NAME, and false or null both fall through to
        // ORDER_BY_TIMESTAMP_ASCENDING, because the let returns null for false.
        this._viewMode = headlineAndClock.headline.hideAuthor
            ?.let {
                if (it) DocumentGridViewMode.SUPPRESS_NAME
                else null
            } ?: DocumentGridViewMode.ORDER_BY_TIMESTAMP_ASCENDING
    }

    /**
     * Restores the full state read by CREATOR, including the selection slots, which are given as
     * user ids.
     */
    constructor(
        viewState: DocumentGridViewState,
        skipReadyComparing: Boolean,
        headlineAndClock: SubmissionHeadlineAndClock,
        viewMode: DocumentGridViewMode,
        hideAnswer: Boolean,
        itemArray: List<DocumentGridViewItem>,
        selectionGridSize: GridSize?,
        selectionUsers: LongArray) {
        this.viewState = viewState

        this.skipReadyComparing = skipReadyComparing
        this.headlineAndClock = headlineAndClock
        this._viewMode = viewMode
        this._hideAnswer = hideAnswer

        // Items are keyed by user id, so if two items share an id the later one replaces the
        // earlier.
        for (item in itemArray) {
            this.userMap[item.user.id] = item
        }

        this.selectionGridSize = selectionGridSize

        // Rebuilds the slots so that each keeps its position: id 0 or an id with no item becomes
        // an empty slot. For example, ids [5, 0, 9] with no item for 9 give [item5, null, null],
        // and item5 maps to 0.
        for (userId in selectionUsers) {
            if (userId == 0L) {
                this.selectionOrderList.add(null)
                continue
            }
            val item = userMap[userId]
            if (item != null) {
                this.selectionOrderMap[item] = this.selectionOrderList.size
                this.selectionOrderList.add(item)
            } else {
                this.selectionOrderList.add(null)
            }
        }
    }

    override fun describeContents(): Int = 0

    /**
     * The write order here must match the read order in createFromParcel exactly. A null dest
     * writes nothing.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeEnum(viewState)

        dest?.writeBoolean(skipReadyComparing)

        dest?.writeParcelable(headlineAndClock, 0)

        // The mode is stored by ordinal, so reordering the enum constants changes which mode a
        // stored parcel restores to.
        dest?.writeInt(viewMode.ordinal)

        dest?.writeBoolean(hideAnswer)

        // The sorted order index is not written; it is rebuilt on demand after restore.
        dest?.writeTypedList(userMap.values.toList())

        dest?.writeParcelable(selectionGridSize, 0)
        // Empty slots are written as 0, which the restoring constructor reads back as an empty
        // slot.
        val selectionUsersArray = selectionOrderList.map { item -> item?.user?.id ?: 0 }.toLongArray()
        dest?.writeLongArray(selectionUsersArray)
    }

    /**
     * Set by every mutation that affects what the grid shows, and cleared only by
     * handleItemsChanged.
     */
    private var isItemsChanged = false

    var onDocumentCountChanged: (() -> Unit)? = null

    var onItemAdded: ((DocumentGridViewItem) -> Unit)? = null

    var onItemRemoved: ((DocumentGridViewItem) -> Unit)? = null

    var onItemsChanged: (() -> Unit)? = null

    val headlineAndClock: SubmissionHeadlineAndClock

    var viewState: DocumentGridViewState = DocumentGridViewState.IDLE
        private set

    private val userMap: MutableMap<Long, DocumentGridViewItem> = ArrayMap()
    val count: Int
        get() = userMap.size
    val items: Iterable<DocumentGridViewItem>
        get() = userMap.values

    /**
     * This is a cache of the items sorted for the current view mode, with the reverse index from
     * item to position. Both stay null until ensureOrderIndex runs, and they are reset by merges
     * and by order-changing mode switches.
     */
    private var orderMap: Map<DocumentGridViewItem, Int>? = null
    private var orderList: List<DocumentGridViewItem>? = null
    /**
     * This returns null when there are no items, because ensureOrderIndex builds nothing for an
     * empty map.
     */
    val orderedItems: Iterable<DocumentGridViewItem>?
        get() {
            ensureOrderIndex()
            return orderList
        }

    /**
     * A slot's index is that item's position while comparing, and null marks an empty slot.
     * selectionOrderMap must hold exactly the non-null slots with their indexes.
     */
    private var selectionOrderList: ArrayList<DocumentGridViewItem?> = ArrayList()
    private val selectionOrderMap: MutableMap<DocumentGridViewItem, Int> = ArrayMap()
    val selectionOrderedItems: Iterable<DocumentGridViewItem?>
        get() = selectionOrderList

    private var _viewMode: DocumentGridViewMode
    var viewMode: DocumentGridViewMode
        get() =_viewMode
        set(value) {
            val oldViewMode = _viewMode
            if (oldViewMode == value) {
                return
            }

            // The modes are compared by their comparators. A switch between modes that sort the
            // same way keeps the cached order and does not mark the items as changed.
            val isOrderChanged = DocumentGridViewSource.isOrderChanged(oldViewMode, value)

            _viewMode = value

            if (isOrderChanged) {
                clearOrderIndex()
                isItemsChanged = true
            }
        }

    private var _hideAnswer = false
    var hideAnswer: Boolean
        get() = _hideAnswer
        set(value) {
            if (_hideAnswer != value) {
                _hideAnswer = value
                isItemsChanged = true
            }
        }

    /**
     * Call this after a batch of mutations. It fires onItemsChanged and then
     * onDocumentCountChanged, once each, and does nothing if no mutation happened since the last
     * call.
     */
    fun handleItemsChanged() {
        if (isItemsChanged) {
            isItemsChanged = false
            this.onItemsChanged?.invoke()
            this.onDocumentCountChanged?.invoke()
        }
    }

    fun replaceMessage(message: String) {
        headlineAndClock.replaceMessage(message)
    }

    /**
     * Hiding the author forces SUPPRESS_NAME, but unhiding leaves the current mode as it is. The
     * flag is set either way because item rendering depends on the headline.
     */
    fun replaceHideAuthor(newHideAuthor: Boolean) {
        headlineAndClock.replaceHideAuthor(newHideAuthor)

        if (newHideAuthor) {
            viewMode = DocumentGridViewMode.SUPPRESS_NAME
        }

        isItemsChanged = true
    }

    fun replaceRevealAnswer(newRevealAnswer: RevealAnswer) {
        headlineAndClock.replaceRevealAnswer(newRevealAnswer)

        isItemsChanged = true
    }

    fun replaceExpiryDate(newExpiryDate: Date?) {
        headlineAndClock.replaceExpiryDate(newExpiryDate)

        isItemsChanged = true
    }

    /**
     * Only the clock moves here, so the dirty flag is not set.
     */
    fun updateTime() {
        headlineAndClock.updateTime()
    }

    fun findItemByUserId(userId: Long): DocumentGridViewItem? = userMap[userId]

    /**
     * In the comparing states this indexes the selection and may return null for an empty slot. In
     * the other states it indexes the sorted list, building it first if needed.
     */
    fun findItemByOrder(order: Int): DocumentGridViewItem? {
        if (viewState == DocumentGridViewState.IN_COMPARING ||
            viewState == DocumentGridViewState.EDIT_COMPARING ||
            viewState == DocumentGridViewState.POINTING
        ) {
            return findItemByOrderInSelection(order)
        }
        ensureOrderIndex()
        val orderList = orderList ?: return null
        if (orderList.isEmpty() || orderList.size <= order) {
            return null
        }
        return orderList[order]
    }

    /**
     * Returns -1 when the item is not in the active ordering, for example an unselected item while
     * comparing.
     */
    fun findOrderByItem(item: DocumentGridViewItem): Int {
        if (viewState == DocumentGridViewState.IN_COMPARING ||
            viewState == DocumentGridViewState.EDIT_COMPARING ||
            viewState == DocumentGridViewState.POINTING
        ) {
            return findOrderByItemInSelection(item)
        }
        ensureOrderIndex()
        return orderMap?.get(item) ?: -1
    }

    fun getPreviousItem(currentOrder: Int): SubmissionDocumentSource? {
        if (currentOrder <= 0) {
            return null
        }

        for (order in currentOrder - 1 downTo 0) {
            val item = findItemByOrder(order)
            @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
            val documentSource = item?.toDocumentSource(this.viewMode == DocumentGridViewMode.SUPPRESS_NAME)
            if (documentSource != null) {
                return documentSource
            }
        }

        return null
    }

    /**
     * The bound comes from the selection list in the comparing states, and from the cached sorted
     * list otherwise. The method returns null when that cached list is null.
     */
    fun getNextItem(currentOrder: Int): SubmissionDocumentSource? {
        val size = if (viewState == DocumentGridViewState.IN_COMPARING ||
                viewState == DocumentGridViewState.EDIT_COMPARING ||
                viewState == DocumentGridViewState.POINTING
            ) selectionOrderList.size else orderList?.size ?: return null

        // With a size of 5, an order of 4 or more has no next item, so the method returns null at
        // once.
        if (size == 0 || size - 1 <= currentOrder) {
            return null
        }

        for (order in currentOrder + 1 until size) {
            val item = findItemByOrder(order)
            @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
            val documentSource = item?.toDocumentSource(this.viewMode == DocumentGridViewMode.SUPPRESS_NAME)
            if (documentSource != null) {
                return documentSource
            }
        }

        return null
    }

    val documentCount: Int
        get() = items.count { item -> item.document != null }

    val checkedCount: Int
        get() = items.count { item -> item.isChecked }

    /**
     * Counts filled slots only, since empty slots have no entry in selectionOrderMap.
     */
    val selectedCount: Int
        get() = selectionOrderMap.count()

    private fun clearOrderIndex() {
        this.orderMap = null
        this.orderList = null
    }

    /**
     * Sorts once per clear, using the comparator for the current view mode, and records each
     * item's index in a new map. An empty userMap leaves both caches null.
     */
    private fun ensureOrderIndex() {
        if (userMap.size <= 0 || orderList != null)
            return

        val comparator = DocumentOrderComparators.getOrderComparator(this.viewMode)
        orderList = userMap.values.sortedWith(comparator)
        val orderMap: MutableMap<DocumentGridViewItem, Int> = ArrayMap()
        orderList?.forEachIndexed { index, value -> orderMap[value] = index }
        this.orderMap = orderMap
    }

    /**
     * The cache is cleared first, since a new item or status can change the sort. An existing user
     * record is replaced only when it is incomplete (blank name, null signInId or null isTeacher),
     * while the status is always taken from info.
     */
    fun mergeUserInfo(info: UserInfo) {
        clearOrderIndex()

        val item = userMap[info.user.id]
        if (item == null) {
            val newItem = DocumentGridViewItem(info.user)
            newItem.status = info.status
            userMap[newItem.user.id] = newItem
            onItemAdded?.invoke(newItem)
        } else {
            if (item.user.name.isBlank() || item.user.signInId == null || item.user.isTeacher == null) {
                item.user= info.user
            }
            item.status = info.status
        }

        isItemsChanged = true
    }

    /**
     * Syncs items against a full roster. Users missing from the map are dropped only if they have
     * no document, so submitted work stays visible. Removals are collected first and applied after
     * the loop, so the map is never changed while it is being iterated.
     */
    fun mergeUserInfoMap(map: Map<Long, UserInfo>) {
        clearOrderIndex()

        val toRemoveIds = ArrayList<Long>()
        userMap.values.forEach {
            val userInfo = map[it.user.id]
            if (userInfo != null) {
                if (it.user.name.isBlank() || it.user.signInId == null || it.user.isTeacher == null) {
                    it.user= userInfo.user
                }
                it.status = userInfo.status
                return@forEach
            }
            if (it.document == null) {
                // no user info and no document: drop the item
                toRemoveIds.add(it.user.id)
            }
        }
        toRemoveIds.forEach {
            val removed = userMap.remove(it)
            if (removed != null) {
                onItemRemoved?.invoke(removed)
            }
        }
        // Roster users without an item get a new item and fire onItemAdded. Users that already
        // have one were handled in the first pass.
        map.values.forEach {
            if (!userMap.containsKey(it.user.id)) {
                val newItem = DocumentGridViewItem(it.user)
                newItem.status = it.status
                userMap[newItem.user.id] = newItem
                onItemAdded?.invoke(newItem)
            }
        }

        isItemsChanged = true
    }

    /**
     * The item is found by the author's id, and the new document replaces any earlier one for that
     * author. The incomplete-user rule is the same as in mergeUserInfo.
     */
    fun mergeDocument(document: SubmittedDocumentTag) {
        clearOrderIndex()

        val item = userMap[document.author.id]
        if (item == null) {
            val newItem = DocumentGridViewItem(document.author)
            newItem.document = document
            userMap[newItem.user.id] = newItem
            onItemAdded?.invoke(newItem)
        } else {
            if (item.user.name.isBlank() || item.user.signInId == null || item.user.isTeacher == null) {
                item.user= document.author
            }
            item.document = document
        }

        isItemsChanged = true
    }

    /**
     * This is the batch form of mergeDocument. It clears the cache once and sets the flag once for
     * the whole list.
     */
    fun mergeDocuments(documents: List<SubmittedDocumentTag>) {
        clearOrderIndex()

        documents.forEach {
            val item = userMap[it.author.id]
            if (item == null) {
                val newItem = DocumentGridViewItem(it.author)
                newItem.document = it
                userMap[newItem.user.id] = newItem
                onItemAdded?.invoke(newItem)
            } else {
                if (item.user.name.isBlank() || item.user.signInId == null || item.user.isTeacher == null) {
                    item.user= it.author
                }
                item.document = it
            }
        }

        isItemsChanged = true
    }

    /**
     * Only the first page's thumbnail is shown in the grid, so other pages are ignored. The first
     * item whose document id matches is refreshed.
     */
    fun notifyDocumentThumbnailUpdated(documentId: Long, pageIndex: Int) {
        if (pageIndex != 0) {
            return
        }
        val item = userMap.values.firstOrNull { it.document?.id == documentId }
        item?.refresh(pageIndex)
    }

    /**
     * The same page-0 filter applies to annotation thumbnails.
     */
    fun notifyDocumentAnnotationThumbnailUpdated(documentId: Long, pageIndex: Int) {
        if (pageIndex != 0) {
            return
        }
        val item = userMap.values.firstOrNull { it.document?.id == documentId }
        item?.refresh(pageIndex)
    }

    /**
     * Whether an item can be checked depends on the login user and on the headline state.
     */
    fun getCheckableCount(loginUser: UserTag): Int {
        return items.count { item -> item.isEnabled(loginUser, headlineAndClock) }
    }

    /**
     * This uses >= because stale checks on items that are no longer enabled still count until
     * fixChecked runs. With no enabled items, the checkable count is 0, so the result is true and
     * toggleChecked unchecks everything.
     */
    fun isAllChecked(loginUser: UserTag): Boolean {
        val checkableCount = getCheckableCount(loginUser)
        return checkedCount >= checkableCount
    }

    /**
     * Clears checks that the current user or headline no longer allows, and leaves enabled checks
     * alone.
     */
    fun fixChecked(loginUser: UserTag) {
        for (item in items) {
            if (item.isChecked && !item.isEnabled(loginUser, headlineAndClock)) {
                item.isChecked = false
            }
        }
    }

    fun toggleChecked(loginUser: UserTag) {
        if (isAllChecked(loginUser)) {
            uncheckAll()
        } else {
            checkAll(loginUser)
        }
    }

    fun checkAll(loginUser: UserTag) {
        for (item in items) {
            if (item.isEnabled(loginUser, headlineAndClock)) {
                item.isChecked = true
            }
        }
    }

    fun uncheckAll() {
        for (item in items) {
            item.isChecked = false
        }
    }

    /**
     * Builds a compact selection, without empty slots, from the checked items in sorted order. If
     * there are no items, orderedItems is null and the selection is left empty.
     */
    private fun assembleSelection() {
        selectionOrderList.clear()
        selectionOrderMap.clear()
        selectionGridSize = null

        for (item in orderedItems ?: return) {
            if (item.isChecked) {
                selectionOrderMap[item] = selectionOrderList.size
                selectionOrderList.add(item)
            }
        }
    }

    /**
     * The grid size the current slot layout was made for. It is null until trimSelection or the
     * restoring constructor sets it.
     */
    private var selectionGridSize: GridSize? = null

    /**
     * The first call only records the size and returns false. A different size drops the empty
     * slots and renumbers the rest, so [a, null, b] becomes [a, b] with a at 0 and b at 1, and the
     * method returns true.
     */
    fun trimSelection(gridSize: GridSize): Boolean {
        if (selectionGridSize == null) {
            selectionGridSize = gridSize
        }
        if (selectionGridSize == gridSize) {
            return false
        }
        selectionGridSize = gridSize
        val newOrderedArray: ArrayList<DocumentGridViewItem?> = ArrayList()
        selectionOrderList.filter { it != null }.forEach { newOrderedArray.add(it) }
        selectionOrderList.clear()
        selectionOrderList = newOrderedArray
        selectionOrderMap.clear()
        selectionOrderList.forEachIndexed { index, value ->  selectionOrderMap[value!!] = index }
        return true
    }

    /**
     * Empties the slot rather than removing it, so the other selected items keep their positions.
     */
    fun removeSelection(item: DocumentGridViewItem) {
        val order = findOrderByItemInSelection(item)
        if (order < 0) {
            return
        }
        selectionOrderList[order] = null
        selectionOrderMap.remove(item)
    }

    /**
     * Takes a selected item out of the selection (leaving its slot empty), or adds an unselected
     * one after the last slot.
     */
    fun toggleSelection(item: DocumentGridViewItem) {
        if (findOrderByItemInSelection(item) >= 0) {
            removeSelection(item)
        } else {
            setSelectedItemAt(selectionOrderList.size, item)
            // Appending at the current size puts the item at the last index, and the map records
            // that index to match.
            selectionOrderMap[item] = selectionOrderList.size - 1
        }
    }

    private fun getSelectedItemAt(index: Int): DocumentGridViewItem? {
        if (index < 0 || index >= selectionOrderList.size) {
            return null
        }
        return selectionOrderList[index]
    }

    /**
     * Pads the list with empty slots up to the index, so writing past the end extends the
     * selection.
     */
    private fun setSelectedItemAt(index: Int, item: DocumentGridViewItem?) {
        while (selectionOrderList.size < index + 1) {
            selectionOrderList.add(null as DocumentGridViewItem?)
        }
        selectionOrderList[index] = item
    }

    /**
     * Swaps two slots, either of which may be empty or past the end. With [a, b], swapping 0 and 3
     * gives [null, b, null, a], and a maps to 3. A null item keeps no map entry.
     */
    fun replaceSelection(leftIndex: Int, rightIndex: Int) {
        val leftItem = getSelectedItemAt(leftIndex)
        val rightItem = getSelectedItemAt(rightIndex)
        setSelectedItemAt(leftIndex, rightItem)
        setSelectedItemAt(rightIndex, leftItem)
        leftItem?.let { selectionOrderMap[it] = rightIndex }
        rightItem?.let { selectionOrderMap[it] = leftIndex }
    }

    private fun clearSelection() {
        selectionOrderList.clear()
        selectionOrderMap.clear()
        selectionGridSize = null
    }

    private fun findItemByOrderInSelection(order: Int) : DocumentGridViewItem? {
        if (selectionOrderList.size <= 0 || selectionOrderList.size <= order) {
            return null
        }
        return selectionOrderList[order]
    }

    private fun findOrderByItemInSelection(item: DocumentGridViewItem) : Int {
        return selectionOrderMap[item] ?: -1
    }

    /**
     * Steps back one level. From IN_COMPARING, a session entered straight from IDLE returns to
     * IDLE and unchecks everything, while one entered from READY_COMPARING keeps the checks so the
     * user can adjust them. Editing and pointing return to IN_COMPARING with the selection
     * unchanged.
     */
    fun goBack() {
        when (viewState) {
            DocumentGridViewState.IDLE -> return
            DocumentGridViewState.READY_COMPARING -> {
                val oldViewState = viewState
                viewState = DocumentGridViewState.IDLE
                uncheckAll()
                this.onViewStateChanged?.invoke(oldViewState, viewState)
            }
            DocumentGridViewState.IN_COMPARING -> {
                val oldViewState = viewState
                if (skipReadyComparing) {
                    skipReadyComparing = false
                    viewState = DocumentGridViewState.IDLE
                    clearSelection()
                    uncheckAll()
                } else {
                    viewState = DocumentGridViewState.READY_COMPARING
                    clearSelection()
                }
                this.onViewStateChanged?.invoke(oldViewState, viewState)
            }
            DocumentGridViewState.EDIT_COMPARING -> {
                val oldViewState = viewState
                viewState = DocumentGridViewState.IN_COMPARING
                this.onViewStateChanged?.invoke(oldViewState, viewState)
            }
            DocumentGridViewState.POINTING -> {
                val oldViewState = viewState
                viewState = DocumentGridViewState.IN_COMPARING
                this.onViewStateChanged?.invoke(oldViewState, viewState)
            }
        }
    }

    var onViewStateChanged: ((DocumentGridViewState, DocumentGridViewState) -> Unit)? = null

    /**
     * True when comparing started from IDLE, so goBack can skip READY_COMPARING.
     */
    private var skipReadyComparing = false

    /**
     * This runs only from IDLE. It unchecks all items so the user picks a fresh set to compare.
     */
    fun readyComparing() {
        if (viewState == DocumentGridViewState.IDLE &&
            viewState != DocumentGridViewState.READY_COMPARING
        ) {
            val oldViewState = viewState
            viewState = DocumentGridViewState.READY_COMPARING
            uncheckAll()
            this.onViewStateChanged?.invoke(oldViewState, viewState)
        }
    }

    /**
     * This is also accepted from IN_COMPARING, where it rebuilds the selection from the current
     * checks and drops any swaps or removals. In that case skipReadyComparing keeps its earlier
     * value.
     */
    fun startComparing() {
        if (viewState == DocumentGridViewState.IDLE) {
            skipReadyComparing = true
        } else if (viewState == DocumentGridViewState.READY_COMPARING) {
            skipReadyComparing = false
        } else if (viewState != DocumentGridViewState.IN_COMPARING) {
            return
        }

        val oldViewState = viewState
        viewState = DocumentGridViewState.IN_COMPARING
        assembleSelection()
        this.onViewStateChanged?.invoke(oldViewState, viewState)
    }

    /**
     * Editing can only be entered from IN_COMPARING.
     */
    fun editComparing() {
        if (viewState == DocumentGridViewState.IN_COMPARING &&
            viewState != DocumentGridViewState.EDIT_COMPARING
        ) {
            val oldViewState = viewState
            viewState = DocumentGridViewState.EDIT_COMPARING
            this.onViewStateChanged?.invoke(oldViewState, viewState)
        }
    }

    /**
     * Pointing can only be entered from IN_COMPARING.
     */
    fun startPointing() {
        if (viewState == DocumentGridViewState.IN_COMPARING &&
            viewState != DocumentGridViewState.POINTING
        ) {
            val oldViewState = viewState
            viewState = DocumentGridViewState.POINTING
            this.onViewStateChanged?.invoke(oldViewState, viewState)
        }
    }

    /**
     * Builds a new list on each read, holding the documents whose reply is in the ANNOTATING
     * state. Names are hidden in SUPPRESS_NAME.
     */
    val annotatingItems : ArrayList<SubmissionDocumentSource>
        get() {
            val hideName = this.viewMode == DocumentGridViewMode.SUPPRESS_NAME
            return items.mapNotNullTo(ArrayList<SubmissionDocumentSource> ()) { item ->
                item.document?.let { document ->
                    if (document.replyState?.annotationState != SubmissionReplyState.AnnotationState.ANNOTATING) {
                        return@let null
                    }
                    return@let item.toDocumentSource(hideName)
                }
            }
        }

    companion object {
        /**
         * Two modes count as ordering differently only when their comparators are not equal by
         * equals.
         */
        fun isOrderChanged(old: DocumentGridViewMode, new: DocumentGridViewMode): Boolean {
            if (old == new) {
                return false
            }

            val oldSortingClause = DocumentOrderComparators.getOrderComparator(old)
            val newSortingClause = DocumentOrderComparators.getOrderComparator(new)

            return oldSortingClause != newSortingClause
        }

        @Suppress("unused")
        @JvmField val CREATOR: Parcelable.Creator<DocumentGridViewSource?> = object : Parcelable.Creator<DocumentGridViewSource?> {
            // Returns null for a null parcel or when any required part is missing. Only the
            // selection grid size may be absent.
            override fun createFromParcel(source: Parcel?): DocumentGridViewSource? {
                source ?: return null
                val viewState = source.readEnum(DocumentGridViewState.values())
                val skipReadyComparing = source.readBoolean()
                val headlineAndClock = source.readParcelable<SubmissionHeadlineAndClock>(SubmissionHeadlineAndClock::class.java.classLoader) ?: return null
                val viewModeOrdinal = source.readInt()
                val hideAnswer = source.readBoolean()
                val itemArray = source.createTypedArrayList(DocumentGridViewItem.CREATOR) ?: return null
                val selectionGridSize = source.readParcelable<GridSize>(GridSize::class.java.classLoader)
                val selectionUsers = source.createLongArray() ?: return null
                return DocumentGridViewSource(
                    viewState,
                    skipReadyComparing,
                    headlineAndClock,
                    DocumentGridViewMode.values()[viewModeOrdinal],
                    hideAnswer,
                    itemArray,
                    selectionGridSize,
                    selectionUsers)
            }

            override fun newArray(size: Int): Array<DocumentGridViewSource?> {
                return arrayOfNulls(size)
            }
        }
    }
}
