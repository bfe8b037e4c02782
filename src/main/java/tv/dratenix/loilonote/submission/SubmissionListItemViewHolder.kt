/*
 * Binds a SubmissionHeadline, or no headline, to a SimpleListCell. Callers set headline,
 * isDeleting, canDeleting and the layout flags, then call updateCellView to push them into the
 * cell. A null headline draws the create-new-task row in REMARKABLE style.
 * SubmissionListItemDecoration reads hasOffset, isLastItem, sectionTitle and the cell's cellStyle,
 * so updateCellView decides both the cell's look and the spacing around it.
 */
package tv.dratenix.loilonote.submission

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.SimpleListCell
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.SubmissionHeadline
import tv.dratenix.loilonote.model.SubmissionState
import tv.dratenix.utils.DateFormatter

class SubmissionListItemViewHolder(
    val context: Context,
    val isDrillDown: Boolean,
    val cellView: SimpleListCell
) : RecyclerView.ViewHolder(cellView) {
    /**
     * Null selects the create-new-task row in updateCellView.
     */
    var headline: SubmissionHeadline? = null

    /**
     * isDeleting marks delete mode, and canDeleting says whether this row may be deleted in that
     * mode.
     */
    var isDeleting: Boolean = false
    var canDeleting: Boolean = false
    /**
     * Drawn above the cell by the decoration, only when hasOffset is set and the cell style is not
     * REMARKABLE.
     */
    var sectionTitle: String? = null

    // If this is set, a top offset is applied to this cell and its divider or border is drawn
    var hasOffset: Boolean = false
    var isLastItem: Boolean = false // If this is set, a bottom margin will be applied to this cell

    /**
     * Both branches set the background, message, style, text, shared, exclamation, checked and
     * enabled state. This way a recycled cell keeps nothing from the row it showed before.
     */
    fun updateCellView() {
        val headline = this.headline

        if (headline == null) {
            cellView.backgroundStyle = SimpleListCell.BackgroundStyle.NORMAL
            cellView.clearMessage()
            cellView.cellStyle = SimpleListCell.CellStyle.REMARKABLE
            cellView.text = context.getString(R.string.create_new_task)
            cellView.isShared = false
            cellView.hasExclamation = false
            cellView.isChecked = false
            // In delete mode the create row is disabled, and the decoration then draws its border
            // in the divider color.
            cellView.isEnabled = !isDeleting
        }
        else {
            val userSession = context.getDrateNixApp().userSession
            // With no session or signed-in user, the viewer is treated as a student.
            val isTeacher = userSession?.signedInUser?.user?.isTeacher ?: false

            // The cell is enabled outside delete mode, and in delete mode only when this row is
            // deletable.
            cellView.isEnabled = !isDeleting || canDeleting

            // Only opened headlines show a countdown and can turn pink. Closed ones always get the
            // normal background and no message.
            if (headline.isOpened) {
                val countDownText = headline.getCountDownShortText(context)

                // A blank countdown clears the message. Otherwise it is green once submitted and
                // red while still due.
                if (!countDownText.isBlank()) {
                    if (headline.submitted) {
                        cellView.setMessageColor(ContextCompat.getColor(context, R.color.state_green))
                    }
                    else {
                        cellView.setMessageColor(ContextCompat.getColor(context, R.color.state_red))
                    }

                    cellView.showMessage(countDownText)
                }
                else {
                    cellView.clearMessage()
                }

                // Teachers see every opened headline in pink, while students see pink only until
                // they submit.
                if (isTeacher) {
                    cellView.backgroundStyle = SimpleListCell.BackgroundStyle.PINK
                }
                else {
                    if (headline.submitted) {
                        cellView.backgroundStyle = SimpleListCell.BackgroundStyle.NORMAL
                    }
                    else {
                        cellView.backgroundStyle = SimpleListCell.BackgroundStyle.PINK
                    }
                }
            }
            else {
                cellView.backgroundStyle = SimpleListCell.BackgroundStyle.NORMAL
                cellView.clearMessage()
            }

            // A blank message shows the creation date instead of text. Delete mode takes priority
            // over drill-down. For example, if isDeleting is true and canDeleting is false, the
            // style is EMPTY_TEXT even when isDrillDown is set.
            if (headline.message.isBlank()) {
                if (isDeleting) {
                    if (canDeleting) {
                        cellView.cellStyle = SimpleListCell.CellStyle.DELETE
                    }
                    else {
                        cellView.cellStyle = SimpleListCell.CellStyle.EMPTY_TEXT
                    }
                }
                else if (isDrillDown) {
                    cellView.cellStyle = SimpleListCell.CellStyle.DRILL_DOWN_EMPTY_TEXT
                }
                else {
                    cellView.cellStyle = SimpleListCell.CellStyle.EMPTY_TEXT
                }

                cellView.text = DateFormatter.formatDisplayTimeString(context, headline.creationDate)
            }
            else {
                // Same priority as above, but with the styles used for rows that have text.
                if (isDeleting) {
                    if (canDeleting) {
                        cellView.cellStyle = SimpleListCell.CellStyle.DELETE
                    }
                    else {
                        cellView.cellStyle = SimpleListCell.CellStyle.NORMAL
                    }
                }
                else if (isDrillDown) {
                    cellView.cellStyle = SimpleListCell.CellStyle.DRILL_DOWN
                }
                else {
                    cellView.cellStyle = SimpleListCell.CellStyle.NORMAL
                }

                cellView.text = headline.message
            }

            cellView.isShared = headline.isReveal
            // The exclamation mark appears only for students who have not submitted.
            cellView.hasExclamation = !isTeacher && !headline.submitted

            // Submitted rows are checked in green. Late submissions are green for teachers and
            // black for students. Every other state is unchecked, with the check color reset to
            // blue.
            when (headline.state) {
                SubmissionState.SUBMITTED,
                SubmissionState.SUBMITTED_BEFORE_EXPIRATION -> {
                    cellView.setCheckColor(ContextCompat.getColor(context, R.color.state_green))
                    cellView.isChecked = true
                }

                SubmissionState.SUBMITTED_AFTER_EXPIRATION -> {
                    if (isTeacher) {
                        cellView.setCheckColor(ContextCompat.getColor(context, R.color.state_green))
                    }
                    else {
                        cellView.setCheckColor(ContextCompat.getColor(context, R.color.state_black))
                    }

                    cellView.isChecked = true
                }

                else -> {
                    cellView.setCheckColor(ContextCompat.getColor(context, R.color.state_blue))
                    cellView.isChecked = false
                }
            }
        }
    }
}
