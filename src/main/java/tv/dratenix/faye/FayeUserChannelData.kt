/*
 * Channel name paired with the data object of a subscribed channel's message.
 */
package tv.dratenix.faye

import com.google.gson.JsonObject

class FayeUserChannelData(val channel: String, val data: JsonObject)
