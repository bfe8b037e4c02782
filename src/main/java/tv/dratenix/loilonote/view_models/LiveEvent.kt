/*
 * Signals observers by setting Unit as the value each time it is invoked.
 */
package tv.dratenix.loilonote.view_models

import android.arch.lifecycle.MutableLiveData

class LiveEvent : MutableLiveData<Unit>() {

    operator fun invoke() {
        value = Unit
    }
}
