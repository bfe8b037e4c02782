/*
 * Joins ClipStore with Parcelable, so a clip store can be written to a Parcel.
 */
package tv.dratenix.loilonote.model.clip

import android.os.Parcelable

interface ParcelableClipStore : ClipStore, Parcelable
