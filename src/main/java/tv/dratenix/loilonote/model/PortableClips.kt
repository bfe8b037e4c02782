/*
 * Packs a list of clips into a Parcel together with the links between them and the folded state of
 * their groups, and rebuilds the same structure on the other side. Object links cannot cross a
 * Parcel, so writeToParcel records each link and fold as clip ids in two lists written after the
 * clips. createFromParcel reads the three parts in the same order, rebuilds an id-to-clip map,
 * then reconnects the clips and folds groups through NodeUtils.
 */
package tv.dratenix.loilonote.model

import android.os.Parcel
import android.os.Parcelable
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean
import tv.dratenix.series.NodeUtils
import tv.dratenix.support.LoiLog

class PortableClips(
		val clips: ArrayList<Clip>
) : Parcelable {

	override fun writeToParcel(out: Parcel?, flags: Int) {
		LoiLog.d("PortableClips writeToParcel")

		// The clips go first because createFromParcel must have them all before it can resolve any
		// id in the two lists that follow.
		out?.writeParcelableArray(clips.toTypedArray(), 0)

		// Only clips with a next link give an entry, so a chain A to B to C yields two connections
		// and the last clip yields none.
		val clipConnections = clips.mapNotNull { clip ->
			clip.getNext()
					?.let { ClipConnection(clip.id, it.outlet.id, it.asDifferentGroup()) }
		}
		out?.writeTypedList(clipConnections)

		// A fold entry is written only for a group top that is not also an end.
		val clipFoldStates = clips
				.filter { NodeUtils.isTopOfGroup(it) && !NodeUtils.isEnd(it) }
				.map { FoldState(it.id, it.isFolded) }
		out?.writeTypedList(clipFoldStates)
	}

	override fun describeContents(): Int = 0

	companion object {
		@JvmField val CREATOR = object : Parcelable.Creator<PortableClips> {

			override fun createFromParcel(source: Parcel?): PortableClips? {
				LoiLog.d("PortableClips createFromParcel")

				return source?.let { source ->
					val clips = ArrayList<Clip>()
					source.readParcelableArray(Clip::class.java.classLoader)
							?.forEach { clips.add(it as Clip) }
					// If two clips share an id, the later one wins and links aimed at that id
					// attach to it.
					val clipMap = clips.associateBy { it.id }

					source.createTypedArrayList(ClipConnection.CREATOR)?.forEach { clipConnection ->
						val from = clipMap[clipConnection.from]
						val to = clipMap[clipConnection.to]
						// A connection whose either end is missing from this list is dropped
						// rather than failing.
						if (from != null && to != null) {
							NodeUtils.connect(from, false, to, if (clipConnection.asDifferentGroup) NodeUtils.As.DIFFERENT_GROUP
							else NodeUtils.As.SAME_GROUP)
						}
					}

					// Folding runs only after every connection has been restored.
					source.createTypedArrayList(FoldState.CREATOR)?.forEach { foldState ->
						if (foldState.isFolded) {
							clipMap[foldState.topOfGroup]?.let { NodeUtils.foldGroup(it) }
						}
					}

					return PortableClips(clips)
				}
			}

			override fun newArray(size: Int): Array<PortableClips?> = arrayOfNulls(size)
		}
	}

	/**
	 * Holds the id of a group's top clip and whether that group was folded.
	 */
	class FoldState(
			val topOfGroup: String,
			val isFolded: Boolean
	) : Parcelable {
		override fun writeToParcel(out: Parcel?, flags: Int) {
			out?.writeString(topOfGroup)
			out?.writeBoolean(isFolded)
		}

		override fun describeContents(): Int = 0

		companion object {
			@JvmField val CREATOR = object : Parcelable.Creator<FoldState> {
				override fun createFromParcel(source: Parcel?): FoldState? {
					return source?.let { FoldState(
							source.readString()!!,
							source.readBoolean()
					) }
				}

				override fun newArray(size: Int): Array<FoldState?> {
					return arrayOfNulls(size)
				}

			}
		}
	}

	/**
	 * Holds one link as the ids of both ends and whether the target starts a different group.
	 */
	class ClipConnection(
			val from: String,
			val to: String,
			val asDifferentGroup: Boolean
	) : Parcelable {
		override fun writeToParcel(out: Parcel?, flags: Int) {
			out?.writeString(from)
			out?.writeString(to)
			out?.writeBoolean(asDifferentGroup)
		}

		override fun describeContents(): Int = 0

		companion object {
			@JvmField val CREATOR = object : Parcelable.Creator<ClipConnection> {
				override fun createFromParcel(source: Parcel?): ClipConnection? {
					// A null id in the Parcel makes the !! throw here.
					return source?.let { ClipConnection(
							source.readString()!!,
							source.readString()!!,
							source.readBoolean()
					) }
				}

				override fun newArray(size: Int): Array<ClipConnection?> {
					return arrayOfNulls(size)
				}

			}
		}
	}
}
