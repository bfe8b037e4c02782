/*
 * Assigns stable numeric ids to string keys and maps them back, keeping keyIdMap and idKeyMap as
 * mirror images. getOrCreateId is the only method that adds entries: it hands out the next value
 * of maxId, and an existing key always gets its first id back. Parceling writes maxId and then the
 * key/id pairs, and CREATOR reads them in that same order. The init block then rebuilds the
 * reverse map from the restored pairs.
 */
package tv.dratenix.loilonote.util

import android.os.Parcel
import android.os.Parcelable
import android.support.v4.util.ArrayMap

class IdManager private constructor(private var maxId: Long, private val keyIdMap: ArrayMap<String, Long>) : Parcelable {
    constructor(): this(0, ArrayMap())

    /**
     * This reverse map is never parceled; it is filled from keyIdMap in init, which runs after
     * this initializer because it is declared later.
     */
    private val idKeyMap = ArrayMap<Long, String>()

    init {
        for (entry in keyIdMap.entries) {
            idKeyMap[entry.value] = entry.key
        }
    }

    fun getOrCreateId(key: String): Long {
        val id = keyIdMap[key]
        if (id != null) return id

        // Incrementing before use means a manager built with the no-argument constructor issues 1,
        // 2, 3 and so on, never 0.
        maxId++
        val newId = maxId
        keyIdMap[key] = newId
        idKeyMap[newId] = key
        return newId
    }

    fun resolveKey(id: Long): String? = idKeyMap[id]

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // maxId must come before the pair list, matching the read order in CREATOR.
        dest?.writeLong(maxId)
        val data = ArrayList<KeyAndId>(keyIdMap.size)
        for (entry in keyIdMap.entries) {
            data.add(KeyAndId(entry.key, entry.value))
        }
        dest?.writeTypedList(data)
    }

    override fun describeContents(): Int  = 0

    data class KeyAndId(val key: String, val id: Long): Parcelable {
        override fun writeToParcel(dest: Parcel?, flags: Int) {
            dest?.writeString(key)
            dest?.writeLong(id)
        }

        override fun describeContents(): Int  = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<KeyAndId> {
                override fun createFromParcel(source: Parcel?): KeyAndId? {
                    source?.let {
                        // A null key makes the entry unreadable, so null is returned after only
                        // the string has been consumed.
                        val key = it.readString() ?: return null
                        return KeyAndId(key = key, id = it.readLong())
                    }
                    return null
                }

                override fun newArray(size: Int): Array<KeyAndId?> = arrayOfNulls(size)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<IdManager> {
            override fun createFromParcel(source: Parcel?): IdManager? {
                source?.let {
                    val maxId = it.readLong()
                    val data = it.createTypedArrayList(KeyAndId.CREATOR)
                    val map = ArrayMap<String, Long>()
                    data?.let {
                        for ((key, id) in data) {
                            map[key] = id
                        }
                    }
                    // Restoring maxId lets ids created after unparceling continue from the saved
                    // counter instead of reusing an issued id.
                    return IdManager(maxId = maxId, keyIdMap = map)
                }
                return null
            }

            override fun newArray(size: Int): Array<IdManager?> = arrayOfNulls(size)
        }
    }
}
