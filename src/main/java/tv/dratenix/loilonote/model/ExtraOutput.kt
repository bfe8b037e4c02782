/*
 * Wraps a file in a Uri that can be handed to other apps, and offers a static wait that resolves
 * once the file holds data. The Uri is fixed when the object is built, and sync needs no instance.
 */
package tv.dratenix.loilonote.model

import android.content.Context
import android.net.Uri
import android.os.Build
import android.support.v4.content.FileProvider
import tv.dratenix.promise.Promise
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.promiseRepeat
import tv.dratenix.promise.kotlin.promiseSuccess
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.FileUtils
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class ExtraOutput(val context: Context, val file: File) {

    val uri: Uri

    init {
        uri = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> FileProvider.getUriForFile(context, context.packageName, file)
            else -> Uri.fromFile(file)
        }
    }

    fun delete(): Boolean {
        return FileUtils.delete(file)
    }

    companion object {
        /**
         * ファイルにデータが書き込まれるまで1秒間隔で待機する。
         */
        fun sync(file: File): Promise<Unit> {
            if (file.length() > 0) {
                return promiseSuccess(Unit)
            } else {
                LoiLog.d("File size = 0. Waiting...")
                // Each round sleeps one second and then checks the size. Once the counter read
                // below exceeds 15, the promise fails with a TimeoutException instead of waiting
                // forever.
                return promiseRepeat {
                    defer { TimeUnit.SECONDS.sleep(1) }
                }.until {
                    return@until defer {
                        return@defer when {
                            file.length() > 0 -> {
                                LoiLog.d("File size > 0. Succeeded to receive data.")
                                true
                            }
                            else -> {
                                if (it.index.getAndIncrement() > 15) {
                                    throw TimeoutException("Failed to receive data.")
                                } else {
                                    LoiLog.d("File size = 0 yet. Continue waiting...")
                                    false
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
