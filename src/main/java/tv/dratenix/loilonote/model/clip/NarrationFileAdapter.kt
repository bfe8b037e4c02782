/*
 * Publishes the narration audio for a set of gadgets to AudioFileObservers and swaps it when the
 * gadgets report a narration change. A gadget observer runs on the UI thread. It prefers the
 * gadgets' temporary narration file; otherwise it fetches the narration gadget's asset through the
 * user session and publishes the resulting AudioFile. promiseLoad picks and fetches the first file
 * before it builds the adapter. recycle stops observation and cancels a pending fetch, and after
 * that loadFile and unloadFile return at once.
 */
package tv.dratenix.loilonote.model.clip

import android.content.Context
import java.util.concurrent.atomic.AtomicReference
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.Canceller
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.callOnUi
import tv.dratenix.promise.kotlin.deferFail
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.rendering.audio.AudioFile
import tv.dratenix.rendering.audio.AudioFileAdapter
import tv.dratenix.rendering.audio.AudioFileObserver
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.ConcurrentObservable
import tv.dratenix.utils.SimpleProgress

class NarrationFileAdapter private constructor(
    private val appContext: Context,
    private val gadgets: Gadgets,
    audioFile: AudioFile?,
    narration: NarrationGadget?
): AudioFileAdapter {
    /**
     * The observer checks this flag before posting and again inside the posted block, because
     * recycle can run in between.
     */
    private var isRecycled = false
    private val observer = object: GadgetObserver {
        override fun onNarrationChanged(sender: Gadgets) {
            if (isRecycled) return
            runOnUi {
                if (isRecycled) return@runOnUi
                // A temporary narration takes precedence over the narration gadget's asset
                val tempNarrationFile = sender.temporaryNarration
                if (tempNarrationFile != null) {
                    // A non-null canceller means an asset fetch was started and unloadFile has not
                    // cleared it yet, so the temporary file replaces that fetch even when the same
                    // file object is already held.
                    if (this@NarrationFileAdapter.canceller != null || this@NarrationFileAdapter.audioFile.get() !== tempNarrationFile) {
                        unloadFile()
                        this@NarrationFileAdapter.audioFile.set(tempNarrationFile)
                        onAudioFileChanged()
                    }
                }
                else {
                    // The gadgets are compared by reference, so an equal but distinct gadget (for
                    // example one made by copy()) triggers a reload. A null sender narration
                    // unloads and then loads nothing.
                    if (this@NarrationFileAdapter.narration == null || this@NarrationFileAdapter.narration !== sender.narration) {
                        this@NarrationFileAdapter.unloadFile()
                        this@NarrationFileAdapter.loadFile(sender.narration)
                    }
                }
            }
        }
    }
    private val observable = ConcurrentObservable<AudioFileObserver>()
    /**
     * getAndSet in unloadFile reads and clears the file in one step, so it can decide whether
     * observers need a notice.
     */
    private val audioFile = AtomicReference<AudioFile?>()
    private var narration: NarrationGadget? = null
    private var canceller: Canceller? = null

    /**
     * The values from promiseLoad are stored before registering, so the immediate
     * onNarrationChanged call finds the same gadget or temporary file and skips a second fetch.
     */
    init {
        this.narration = narration
        this.audioFile.set(audioFile)
        this.gadgets.registerNarrationObserver(this.observer)
        this.observer.onNarrationChanged(this.gadgets)
    }

    private fun onAudioFileChanged() = this.observable.notifyEach(AudioFileObserver::onAudioFileChanged)

    /**
     * The narration is recorded only when it has an asset, so a later change call retries a gadget
     * without one. With no user session the canceller becomes null and no file loads.
     */
    private fun loadFile(narration: NarrationGadget?) {
        if (this.isRecycled) return
        if (narration == null) return
        val asset = narration.asset
        if (asset != null) {
            val startTimeUs = narration.startTimeUs
            this.narration = narration
            this.canceller = this.appContext.drateNixApp.userSession?.promiseGetAssetFile(asset) {}
                ?.succeeded { result ->
                    callOnUi {
                        LoiLog.d("loaded")
                        // startTimeUs was captured before the fetch, so the file keeps the start
                        // time of the gadget that requested it.
                        this.audioFile.set(AudioFile(result.value, startTimeUs))
                        this.onAudioFileChanged()
                    }
                }
                ?.finish {
                    val result = it.asResult()
                    // Cancellation comes from unloadFile or recycle and is not reported. Any other
                    // failure is posted to the app bus.
                    if (result.cancelToken.isCanceled) return@finish
                    val exception = result.exception
                    if (exception != null) this.appContext.drateNixApp.busPost(ExceptionEvent(exception))
                }
                ?.submit()
        }
    }

    private fun unloadFile() {
        if (this.isRecycled) return
        this.canceller?.cancel()
        this.canceller = null
        LoiLog.d("clear audio file")
        this.narration = null
        // Observers are notified only if a file was actually held.
        if (this.audioFile.getAndSet(null) != null) this.onAudioFileChanged()
    }

    /**
     * Unregistering first stops new change callbacks. The current audioFile is left in place.
     */
    override fun recycle() = runOnUi {
        if (this.isRecycled) return@runOnUi
        this.isRecycled = true
        this.gadgets.unregisterNarrationObserver(this.observer)
        this.canceller?.cancel()
        this.canceller = null
    }

    override fun getAudioFile(): AudioFile? = this.audioFile.get()

    override fun registerObserver(observer: AudioFileObserver) = this.observable.registerObserver(observer)

    override fun unregisterObserver(observer: AudioFileObserver) = this.observable.unregisterObserver(observer)

    companion object {
        // Picks the first file with the same precedence as the observer: the temporary file first,
        // then an adapter with no file when there is no narration or no asset, with progress
        // reported as finished. Otherwise the asset is fetched with transfer progress forwarded,
        // and a signed-out session fails with SignedOutException.
        fun promiseLoad(
            context: Context,
            gadgets: Gadgets,
            onProgress: ((Transfer<Progress>) -> Unit)? = null
        ): Promise<NarrationFileAdapter> = promiseWhen {
            val appContext = context.applicationContext
            val tempNarrationFile = gadgets.temporaryNarration
            if (tempNarrationFile != null) {
                onProgress?.invoke(Transfer(it, SimpleProgress.FINISH))
                deferSuccess(NarrationFileAdapter(appContext, gadgets, tempNarrationFile, null))
            }
            else {
                val narration = gadgets.narration
                if (narration == null) {
                    onProgress?.invoke(Transfer(it, SimpleProgress.FINISH))
                    deferSuccess(NarrationFileAdapter(appContext, gadgets, null, null))
                }
                else {
                    val asset = narration.asset
                    if (asset == null) {
                        onProgress?.invoke(Transfer(it, SimpleProgress.FINISH))
                        deferSuccess(NarrationFileAdapter(appContext, gadgets, null, null))
                    }
                    else {
                        val startTimeUs = narration.startTimeUs
                        val drateNixApp = appContext.drateNixApp
                        val userSession = drateNixApp.userSession
                        if (userSession == null) {
                            deferFail(SignedOutException())
                        }
                        else {
                            userSession.promiseGetAssetFile(asset) { msg ->
                                onProgress?.invoke(msg)
                            }.succeeded { result ->
                                callOnUi {
                                    // Passing the narration lets the constructor's first observer
                                    // call see the same gadget and skip a refetch.
                                    NarrationFileAdapter(appContext, gadgets, AudioFile(result.value, startTimeUs), narration)
                                }
                            }.get(it)
                        }
                    }
                }
            }
        }
    }
}
