/*
 * Turns a base URL into the set of URLs used to reach a server. create and validate share one
 * check that accepts only parsable http or https URLs, while unsafeCreate skips it. All three
 * derive every URL from the same HttpUrl in the private constructor, and the copy constructor lets
 * ServerIdentity reuse them.
 */
package tv.dratenix.napis

import android.content.Context

import okhttp3.HttpUrl

import tv.dratenix.support.LoiLog

/**
 * サーバーの情報を表現します。
 * サーバーのIDに関しては、[ServerIdentity]を使います。
 */
open class ServerInformation {
    companion object {
        /**
         * Checks run in order: null gives empty_url, an unparsable string gives invalid_url, and
         * any scheme other than http or https gives invalid_protocol, each as an
         * IllegalArgumentException with the localized message.
         */
        private fun makeHttpUrl(context: Context, baseUrl: String?): HttpUrl {
            LoiLog.d("baseUrl=$baseUrl")
            if (baseUrl == null) {
                throw IllegalArgumentException(context.getString(R.string.empty_url))
            }
            val url = HttpUrl.parse(baseUrl)
                ?: throw IllegalArgumentException(context.getString(R.string.invalid_url))
            if (!isHttps(url) && !isHttp(url)) {
                throw IllegalArgumentException(context.getString(R.string.invalid_protocol))
            }
            return url
        }

        fun validate(context: Context, baseUrl: String?) {
            makeHttpUrl(context, baseUrl)
        }

        fun create(context: Context, baseUrl: String?): ServerInformation {
            val url = makeHttpUrl(context, baseUrl)
            return ServerInformation(url)
        }

        fun unsafeCreate(baseUrl: String): ServerInformation {
            // No scheme check is made here, and an unparsable string makes !! throw rather than
            // return null.
            val url = HttpUrl.parse(baseUrl)!!
            return ServerInformation(url)
        }

        private fun removeLastSeparator(url: String): String =
            if (url.endsWith("/")) {
                url.substring(0, url.length - 1)
            }
            else {
                url
            }

        private fun isHttps(url: HttpUrl) = "https" == url.scheme()

        private fun isHttp(url: HttpUrl) = "http" == url.scheme()

        private fun createFrontendUrl(url: HttpUrl): String {
            val urlText = url.toString()
            return removeLastSeparator(urlText)
        }

        private fun createNotificationUrl(url: HttpUrl): String {
            val httpsUrl = createFrontendUrl(url)
            return if (isHttps(url)) {
                "wss" + httpsUrl.substring("https".length) + "/notification"
            }
            else {
                "ws" + httpsUrl.substring("http".length) + "/notification"
            }
        }

        private fun createHealthCheckUrl(url: HttpUrl): String {
            val httpsUrl = createFrontendUrl(url)
            return if (isHttps(url)) {
                "http" + httpsUrl.substring("https".length) + "/health_check"
            }
            else {
                "$httpsUrl/health_check"
            }
        }
    }

    /**
     * SSLか否か。
     */
    val isSsl: Boolean

    /**
     * フロントエンドのURL。
     */
    val frontendUrl: String

    /**
     * サーバーの通知を受け取るためのWebSocketのURL。
     */
    val notificationUrl: String

    /**
     * サーバーのヘルスチェックをするためのURL。
     */
    val healthCheckUrl: String

    private constructor(baseUrl: HttpUrl) {
        isSsl = isHttps(baseUrl)
        frontendUrl = createFrontendUrl(baseUrl)
        notificationUrl = createNotificationUrl(baseUrl)
        healthCheckUrl = createHealthCheckUrl(baseUrl)
    }

    constructor(baseInformation: ServerInformation) {
        this.isSsl = baseInformation.isSsl
        this.frontendUrl = baseInformation.frontendUrl
        this.notificationUrl = baseInformation.notificationUrl
        this.healthCheckUrl = baseInformation.healthCheckUrl
    }

    override fun toString(): String {
        return frontendUrl
    }
}
