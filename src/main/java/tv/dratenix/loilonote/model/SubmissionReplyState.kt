/*
 * Parcelable record of three reply flags for a submission, plus a derived annotation state. The
 * flags are written and read as booleans in declaration order, and a null source parcel gives
 * all-false flags.
 */
package tv.dratenix.loilonote.model

import android.os.Parcel
import android.os.Parcelable

import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean

class SubmissionReplyState(
    val done: Boolean,
    val annotationLayerUpdated: Boolean,
    val extensionLayerUpdated: Boolean
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeBoolean(done)
        dest?.writeBoolean(annotationLayerUpdated)
        dest?.writeBoolean(extensionLayerUpdated)
    }

    /**
     * annotationLayerUpdated outranks done. With done=true and annotationLayerUpdated=true the
     * result is ANNOTATING, done=true alone gives DONE, and neither flag gives NOT_YET.
     */
    val annotationState: AnnotationState
        get() {
            if (annotationLayerUpdated) return AnnotationState.ANNOTATING
            if (done) return AnnotationState.DONE
            return AnnotationState.NOT_YET
        }

    enum class AnnotationState {
        NOT_YET,
        ANNOTATING,
        DONE
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SubmissionReplyState> {
            override fun createFromParcel(source: Parcel?): SubmissionReplyState {
                return SubmissionReplyState(
                    source?.readBoolean() ?: false,
                    source?.readBoolean() ?: false,
                    source?.readBoolean() ?: false
                )
            }

            override fun newArray(size: Int): Array<out SubmissionReplyState?> {
                return arrayOfNulls(size)
            }
        }
    }
}
