/*
 * Builds the OkHttp client that every request goes through, and wraps each call in an HttpTask.
 * Every request gets a User-Agent header built from Args. In debug mode, a network interceptor
 * also logs each request, and createTask tags the request with the two stack frames above it, so
 * both the request log and the response or failure log show where the call came from.
 * longConnectTimeout and prepare return a copy with a longer connect timeout and leave the
 * original unchanged.
 */
package tv.dratenix.napis

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.promise.http.HttpTask
import tv.dratenix.promise.http.ResponseUnit
import tv.dratenix.support.LoiLog

class HttpClient {
    class Args(
        val appName: String,
        val debug: Boolean,
        val versionName: String,
        val versionCode: Int,
        val model: String,
        val androidVersion: String
    )

    companion object {
        var deviceId: String = ""
        const val SHORT_CONNECT_TIMEOUT_MILLIS: Long = 3000
        /**
         * 3000 + 7000, so the long connect timeout is 10000 ms.
         */
        const val LONG_CONNECT_TIMEOUT_MILLIS: Long = SHORT_CONNECT_TIMEOUT_MILLIS + 7000
    }

    private val debug: Boolean
    private val client: OkHttpClient

    constructor(args: Args) {
        debug = args.debug

        val builder = OkHttpClient.Builder().also {
            it.addInterceptor(UserAgentInterceptor(args))
            // Added as a network interceptor, it runs after UserAgentInterceptor and so logs the
            // request with the User-Agent header already set.
            if (args.debug) it.addNetworkInterceptor(LoggingInterceptor())
            it.connectTimeout(SHORT_CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
        }
        this.client = builder.build()
    }

    private constructor(client: OkHttpClient, debug: Boolean) {
        this.debug = debug
        this.client = client
    }

    /**
     * 接続タイムアウトを緩めます。
     * @return 接続タイムアウトを長くした新しいインスタンス。
     */
    fun longConnectTimeout(): HttpClient {
        val newClient = client.newBuilder().also {
            it.connectTimeout(LONG_CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
        }.build()
        return HttpClient(newClient, debug)
    }

    /**
     * A retries value of zero or one keeps this client; two or more switch to the 10000 ms connect
     * timeout, so prepare(3) returns a new instance.
     */
    fun prepare(retries: Int): HttpClient =
        if (retries > 1) longConnectTimeout() else this

    fun createTask(request: Request): HttpTask {
        if (!debug) {
            val call = client.newCall(request)
            return HttpTask(call)
        }

        // Frame 0 is createTask itself, so frame 1 is the method that called it and frame 2 is
        // that method's caller.
        val trace = Throwable().stackTrace
        val callingMethod = trace[1]
        val caller = trace[2]
        val callRoute = buildString {
            append("Called:\n")
            append("    from ${callingMethod.className}${callingMethod.methodName}(${callingMethod.fileName}:${callingMethod.lineNumber})\n")
            append("    from ${caller.className}${caller.methodName}(${caller.fileName}:${caller.lineNumber})\n")
            append("Written:")
        }

        // The route string becomes the request tag, which LoggingInterceptor reads back and
        // appends to the request log.
        val wrappedRequest = request.newBuilder().tag(callRoute).build()
        // Method and URL are captured here for the failure log, because a plain Throwable carries
        // neither.
        val requestMethod = wrappedRequest.method()
        val requestUrl = wrappedRequest.url()
        val call = client.newCall(wrappedRequest)
        @Suppress("MoveLambdaOutsideParentheses")
        return HttpTask(call)
            .setOnResponseListener({ response: ResponseUnit ->
                val elapsed = response.receivedResponseAtMillis - response.sentRequestAtMillis
                val body = response.bodyToString()
                // A null or empty body adds nothing to the log; any other body goes on its own
                // lines.
                val responseText =
                    if (body == null || body.length <= 0) "" else "\n$body\n"
                LoiLog.d(
                    "RESPONSE ${response.protocol} ${response.code} ${response.message
                    }, ${response.requestMethod} ${response.requestUrl
                    } in $elapsed ms\n${response.headers}${responseText}$callRoute")
            })
            .setOnFailureListener({
                val th = it
                // HttpResponseException carries its own timing, method, URL and headers; any other
                // failure is logged with the captured method and URL and the throwable itself.
                when (th) {
                    is HttpResponseException -> {
                        val elapsed = th.receivedResponseAtMillis - th.sentRequestAtMillis
                        LoiLog.w("RESPONSE ${th.message}, ${th.requestMethod
                            } ${th.requestUrl}, in ${elapsed}ms\n${th.headers}$callRoute")
                    }
                    else -> LoiLog.w("RESPONSE ${th.message}, $requestMethod $requestUrl\n$callRoute", th)
                }
            })
    }

    class UserAgentInterceptor(val args: Args) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // With appName "App", versionName "1.2", versionCode 12, model "M1" and androidVersion
            // "9", ua becomes "App/1.2(12) (M1; Android 9)".
            val ua = "${args.appName}/${args.versionName}(${args.versionCode}) (${args.model}; Android ${args.androidVersion})"
            val request = chain.request()
            return chain.proceed(request.newBuilder().addHeader("User-Agent", ua).build())
        }
    }

    class LoggingInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val tag = request.tag()
            LoiLog.d("REQUEST ${request.method()} ${request.url()}\n${request.headers()}$tag")
            return chain.proceed(request)
        }
    }
}
