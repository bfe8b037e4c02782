/*
 * Runs a task whose only work is a 600 ms sleep and whose result is Unit. load starts it through
 * submit, and reload starts it through resubmit, so both share one promise builder.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import java.util.concurrent.TimeUnit
import tv.dratenix.promise.Promise
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.promiseWhen

class WebBrowserViewModel(application: Application) :
    SingleTaskViewModel<Unit, Unit>(application) {

    fun load() {
        submit {
            promise()
        }
    }

    fun reload() {
        resubmit {
            promise()
        }
    }

    private fun promise(): Promise<Unit> {
        return promiseWhen {
            defer { TimeUnit.MILLISECONDS.sleep(600) }
        }
    }
}
