/*
 * Uses a client and token to upload an asset file with its thumbnail index and thumbnail files.
 * The response is read as a JSON object.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.napis.uploadAsset
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseJsonObject

internal class UploadAssetRequest(
    outer: UploadAssetWithDistributor, val uploadPackage: AssetUploadPackage) : (SuccessParams<HttpClientAndToken>) -> Deferred<ResponseJsonObject> {
    val outer: UploadAssetWithDistributor = outer

    override fun invoke(it: SuccessParams<HttpClientAndToken>): Deferred<ResponseJsonObject> {
        return it.value.client.uploadAsset(it.value.token,
            uploadPackage.assetFile, uploadPackage.thumbnailIndex, uploadPackage.thumbnailFiles) {
            // Each upload progress update is forwarded to the outer object's shared distributor.
            outer.distributor.report(it)
        }.asJsonObject().promise().get(it)
    }
}
