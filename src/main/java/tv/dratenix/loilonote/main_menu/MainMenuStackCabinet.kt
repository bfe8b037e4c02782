/*
 * Keeps a back stack of header/content command pairs for the main menu, in two copies: a working
 * stack that pushStack and popStack change, and a saved stack that onNoteOpened snapshots from the
 * working stack and restoreStack copies back. For the working stack it keeps separate counts of
 * entries with a non-null header command and with a non-null content command. The optional
 * listener is called after clear, push, pop and onNoteOpened. The whole state round-trips through
 * a Bundle via saveToBundle and restoreOrCreateFromBundle.
 */
package tv.dratenix.loilonote.main_menu

import android.os.Bundle
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.main_menu.MainMenuCommand.Set
import java.util.Stack

class MainMenuStackCabinet constructor() {
    /**
     * Rebuilds a cabinet from saved state. this() runs the field initializers first, so the
     * elements are copied into this instance's own fresh stacks. The counts are taken as given,
     * not recounted from the temporary stack.
     */
    constructor (
        permanentStack: Stack<Set>,
        temporaryStack: Stack<Set>,
        headerStackCount: Int,
        contentStackCount: Int
    ) : this() {
        this.permanentStack.clear()
        this.permanentStack.addAll(permanentStack)
        this.temporaryStack.clear()
        this.temporaryStack.addAll(temporaryStack)
        this._headerStackCount = headerStackCount
        this._contentStackCount = contentStackCount
    }

    private val permanentStack = Stack<Set>()
    private val temporaryStack = Stack<Set>()
    var onBackStackChangedListener: (() -> Unit)? = null

    /**
     * Counts of temporary-stack entries whose header or content command is non-null; an entry with
     * both adds one to each count.
     */
    private var _headerStackCount = 0
    private var _contentStackCount = 0
    val headerStackCount: Int get() = _headerStackCount
    val contentStackCount: Int get() = _contentStackCount
    val stackCount: Int
        get() = Math.max(headerStackCount, contentStackCount)
    val isEmpty: Boolean get() = this.stackCount <= 0

    fun clearStack() {
        this.temporaryStack.clear()
        this.permanentStack.clear()
        _headerStackCount = 0
        _contentStackCount = 0
        onBackStackChangedListener?.invoke()
    }

    /**
     * Discards the working stack and replaces it with the snapshot from the last onNoteOpened. It
     * then recounts from zero, because the old counts describe the discarded entries; for example,
     * a snapshot of (h, null) and (h, c) gives header 2 and content 1.
     */
    fun restoreStack() {
        this.temporaryStack.clear()
        this.temporaryStack.addAll(this.permanentStack)

        _headerStackCount = 0
        _contentStackCount = 0
        for (item in temporaryStack) {
            if (item.headerCommand != null) {
                ++_headerStackCount
            }
            if (item.contentCommand != null) {
                ++_contentStackCount
            }
        }
    }

    fun pushStack(header: MainMenuCommand?, content: MainMenuCommand?) {
        if (header != null) {
            ++_headerStackCount
        }
        if (content != null) {
            ++_contentStackCount
        }

        this.temporaryStack.push(Set(header, content))

        onBackStackChangedListener?.invoke()
    }

    /**
     * Stack.pop throws on an empty stack. That case is caught: the listener is still notified, and
     * the method returns null with the counts unchanged.
     */
    fun popStack(): Set? {
        val ret = try { this.temporaryStack.pop() } catch (err: Throwable) {
            onBackStackChangedListener?.invoke()
            return null
        }

        if (ret?.headerCommand != null) {
            --_headerStackCount
        }
        if (ret?.contentCommand != null) {
            --_contentStackCount
        }

        onBackStackChangedListener?.invoke()

        return ret
    }

    /**
     * Snapshots the current working stack so that a later restoreStack can return to this point.
     */
    fun onNoteOpened() {
        this.permanentStack.clear()
        this.permanentStack.addAll(this.temporaryStack)
        onBackStackChangedListener?.invoke()
    }

    /**
     * Each stack is written as its size followed by one Parcelable per index, with 0 at the
     * bottom, so restoring in index order rebuilds the same order.
     */
    fun saveToBundle(output: Bundle) {
        output.putInt(PERMANENT_STACK_SIZE_TAG, this.permanentStack.size)
        for ((i, item) in this.permanentStack.withIndex()) {
            output.putParcelable(PERMANENT_STACK_TAG + i, item)
        }
        output.putInt(TEMPORARY_STACK_SIZE_TAG, this.temporaryStack.size)
        for ((i, item) in this.temporaryStack.withIndex()) {
            output.putParcelable(TEMPORARY_STACK_TAG + i, item)
        }
        output.putInt(HEADER_STACK_COUNT_TAG, _headerStackCount)
        output.putInt(CONTENT_STACK_COUNT_TAG, _contentStackCount)
    }

    fun dumpStack() {
    }

    companion object {
        /**
         * A null bundle gives an empty cabinet. Otherwise entries are pushed back in their saved
         * index order, and the header and content counts are read as stored.
         */
        fun restoreOrCreateFromBundle(input: Bundle?): MainMenuStackCabinet =
                if (input == null) {
                    MainMenuStackCabinet()
                } else {
                    val permanentSize = input.getInt(PERMANENT_STACK_SIZE_TAG)
                    val permanent = Stack<Set>()
                    for (i in 0 until permanentSize) {
                        permanent.push(input.getParcelable(PERMANENT_STACK_TAG + i))
                    }

                    val temporarySize = input.getInt(TEMPORARY_STACK_SIZE_TAG)
                    val temporary = Stack<Set>()
                    for (i in 0 until temporarySize) {
                        temporary.push(input.getParcelable(TEMPORARY_STACK_TAG + i))
                    }

                    val headerCount = input.getInt(HEADER_STACK_COUNT_TAG)
                    val contentCount = input.getInt(CONTENT_STACK_COUNT_TAG)
                    MainMenuStackCabinet(permanent, temporary, headerCount, contentCount)
                }

        /**
         * These are the Bundle keys; each stack entry's key is its stack tag with the entry index
         * appended.
         */
        private val PERMANENT_STACK_SIZE_TAG = createTag("permanent_stack_size")
        private val PERMANENT_STACK_TAG = createTag("permanent_stack")
        private val TEMPORARY_STACK_SIZE_TAG = createTag("temporary_stack_size")
        private val TEMPORARY_STACK_TAG = createTag("temporary_stack")
        private val HEADER_STACK_COUNT_TAG = createTag("header_stack_count")
        private val CONTENT_STACK_COUNT_TAG = createTag("content_stack_count")
    }
}
