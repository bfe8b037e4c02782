package tv.dratenix.utils.kotlin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import tv.dratenix.utils.Json
import java.util.Date

//
// JsonObject extensions...
//

// Get member object by name...
fun JsonObject.getNamedObject(name: String): JsonObject? {
    // Every extension here only forwards to the matching Json helper, so changing behaviour means
    // changing Json, which also affects its non-Kotlin callers.
    return Json.getNamedJsonObject(this, name)
}

// Get member array by name...
fun JsonObject.getNamedArray(name: String): JsonArray? {
    return Json.getNamedJsonArray(this, name)
}

// Get member string by name...
fun JsonObject.getNamedString(name: String): String? {
    return Json.getNamedString(this, name)
}

// Get member boolean by name with optional default...
fun JsonObject.getNamedBoolean(name: String, defaultValue: Boolean = false): Boolean {
    // The Kotlin default applies only when the caller omits the argument; whether it is returned
    // for a missing or mistyped member is decided inside Json.getNamedBoolean.
    return Json.getNamedBoolean(this, name, defaultValue)
}

// Get member double by name with optional default...
fun JsonObject.getNamedDouble(name: String, defaultValue: Double = 0.0): Double {
    return Json.getNamedDouble(this, name, defaultValue)
}

// Get member float by name with optional default...
fun JsonObject.getNamedFloat(name: String, defaultValue: Float = 0f): Float {
    return Json.getNamedFloat(this, name, defaultValue)
}

// Get member int by name with optional default...
fun JsonObject.getNamedInt(name: String, defaultValue: Int = 0): Int {
    return Json.getNamedInt(this, name, defaultValue)
}

// Get member long by name with optional default...
fun JsonObject.getNamedLong(name: String, defaultValue: Long = 0L): Long {
    return Json.getNamedLong(this, name, defaultValue)
}

// Get named Date from ISO-8601 string representation...
fun JsonObject.getNamedDateTimeISO8601(name: String): Date? {
    return Json.getNamedDateTimeISO8601(this, name)
}

//
// JsonElement extensions...
//

// Get as JsonObject...
fun JsonElement.safeAsJsonObject(): JsonObject? {
    return Json.safeGetAsJsonObject(this)
}

// Get as JsonArray...
fun JsonElement.safeAsJsonArray(): JsonArray? {
    return Json.safeGetAsJsonArray(this)
}

// Get as string...
fun JsonElement.safeAsString(): String? {
    return Json.safeGetAsString(this)
}

// Get as boolean...
fun JsonElement.safeAsBoolean(defaultValue: Boolean = false): Boolean {
    // The default is forwarded unchanged; all handling of null, non-primitive or unparsable
    // elements stays in Json, so this wrapper adds no checks of its own.
    return Json.safeGetAsBoolean(this, defaultValue)
}

// Get as Double...
fun JsonElement.safeAsDouble(defaultValue: Double = 0.0): Double {
    return Json.safeGetAsDouble(this, defaultValue)
}

// Get as Float...
fun JsonElement.safeAsFloat(defaultValue: Float = 0f): Float {
    return Json.safeGetAsFloat(this, defaultValue)
}

// Get as int...
fun JsonElement.safeAsInt(defaultValue: Int = 0): Int {
    return Json.safeGetAsInt(this, defaultValue)
}

// Get as long...
fun JsonElement.safeAsLong(defaultValue: Long = 0L): Long {
    return Json.safeGetAsLong(this, defaultValue)
}

// Get Date from ISO-8601 string representation...
fun JsonElement.safeAsDateTimeISO8601(): Date? {
    return Json.safeGetAsDateTimeISO8601(this)
}

//
// JSON output extensions...
//

fun JsonObject.addDateTimeISO8601(name: String, date: Date) {
    // Date is non-null here, so callers holding a nullable Date must decide before calling whether
    // to skip the member or write something else.
    Json.addDateTimeISO8601(this, name, date)
}
