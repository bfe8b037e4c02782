/*
 * Builds an ascending list of 159 preset durations, each paired with a seconds label, using
 * coarser steps as values grow: tenths below one second, then 1, 2, 5 and 10 second steps up to
 * 600.
 */
package tv.dratenix.loilonote.editor

import tv.dratenix.utils.TextWith

internal object DurationPresetter {
	private val SEC_IN_MILLIS = 1000L
	private val MILLIS_IN_US = 1000L
	private val SEC_IN_US = SEC_IN_MILLIS * MILLIS_IN_US

	// Durations are in microseconds, labels in seconds.
	fun createDurationPreset(): List<TextWith<Long>> {
		val durationPresetList = ArrayList<TextWith<Long>>()

		// For example, it = 3 gives the label "0.3" and 3 * 100 * 1000 = 300000 microseconds.
		for (it in 1..9 step 1) {
			val factor = it.toFloat() * 0.1f
			val text = "%.1f".format(factor)
			val duration = it.toLong() * 100 * MILLIS_IN_US
			durationPresetList.add(TextWith(duration, text))
		}

		for (it in 1..60 step 1) {
			val duration = it.toLong() * SEC_IN_US
			val text = "$it"
			durationPresetList.add(TextWith(duration, text))
		}

		// Each range starts one step past the previous end (60 to 62, 120 to 125, 240 to 250), so
		// no value repeats.
		for (it in 62..120 step 2) {
			val duration = it.toLong() * SEC_IN_US
			val text = "$it"
			durationPresetList.add(TextWith(duration, text))
		}

		for (it in 125..240 step 5) {
			val duration = it.toLong() * SEC_IN_US
			val text = "$it"
			durationPresetList.add(TextWith(duration, text))
		}

		for (it in 250..600 step 10) {
			val duration = it.toLong() * SEC_IN_US
			val text = "$it"
			durationPresetList.add(TextWith(duration, text))
		}

		return durationPresetList
	}

}
