/*
 * Pairs an HTTP client with the signed-in token it is used with.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.napis.HttpClient
import tv.dratenix.napis.SignedInToken

class HttpClientAndToken(val client: HttpClient, val token: SignedInToken)
