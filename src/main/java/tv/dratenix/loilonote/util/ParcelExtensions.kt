/*
 * Parcel helpers that encode a nullable Date, Booleans and enums as ints and longs; each reader
 * must be called in the same position as its writer.
 */
package tv.dratenix.loilonote.util

import android.os.Parcel
import java.util.Date
import tv.dratenix.utils.Math2D

/**
 * A 0 or 1 presence flag comes before the milliseconds, so null takes one int and a date takes an
 * int and a long.
 */
fun Parcel.writeDate(date: Date?) {
  if (date == null) {
    writeInt(0)
  } else {
    writeInt(1)
    writeLong(date.time)
  }
}

fun Parcel.readDate(): Date? = if (readInt() == 0) null else Date(readLong())

fun Parcel.writeBoolean(value: Boolean) {
  if (value) {
    writeInt(1)
  } else {
    writeInt(0)
  }
}

fun Parcel.readBoolean(): Boolean = readInt() != 0

/**
 * -1 marks null; readNullableBoolean treats any negative value as null and any other nonzero value
 * as true.
 */
fun Parcel.writeNullableBoolean(value: Boolean?) {
  if (value == null) {
    writeInt(-1)
  } else if (value) {
    writeInt(1)
  } else {
    writeInt(0)
  }
}

fun Parcel.readNullableBoolean(): Boolean? {
  val value = readInt()
  return if (value < 0) null else value != 0
}

/**
 * Only the ordinal is written, so readEnum depends on the order of the enum constants.
 */
fun <T: Enum<T>> Parcel.writeEnum(value: T) {
  writeInt(value.ordinal)
}

fun <T: Enum<T>> Parcel.readEnum(values: Array<T>): T {
  // The stored ordinal is passed to Math2D.clamp with bounds 0 and values.size - 1 before
  // indexing.
  return values[Math2D.clamp(readInt(), 0, values.size - 1)]
}
