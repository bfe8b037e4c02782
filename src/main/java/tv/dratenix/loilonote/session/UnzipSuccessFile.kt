/*
 * Decodes the File carried by a success result into an InkObjectDataSet with DrawSerializer.unzip;
 * params.value must be a File, or the cast throws ClassCastException.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.loilonote.model.DrawSerializer
import tv.dratenix.promise.SuccessParams
import tv.dratenix.rendering.ink.InkObjectDataSet

internal class UnzipSuccessFile(private val params: SuccessParams<*>) : () -> InkObjectDataSet {
    override fun invoke(): InkObjectDataSet {
        val file = params.value as File
        return DrawSerializer.unzip(file)
    }

}
