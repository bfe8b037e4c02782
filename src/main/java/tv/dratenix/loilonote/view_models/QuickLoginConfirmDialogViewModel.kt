/*
 * Submits one task whose only work is a two-second sleep inside defer and promiseWhen, giving a
 * confirm dialog a fixed delay with a Unit result.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import java.util.concurrent.TimeUnit
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.promiseWhen

class QuickLoginConfirmDialogViewModel(
        application: Application
) : SingleTaskViewModel<Unit, Unit>(application) {
    fun sleep() {
        submit {
            promiseWhen {
                defer {
                    TimeUnit.SECONDS.sleep(2L)
                }
            }
        }
    }
}
