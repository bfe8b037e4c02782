/*
 * Completion callback that does nothing with the finish params it receives.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.FinishCallback
import tv.dratenix.promise.FinishParams

object EnqueueAndSaveFinishCallback : FinishCallback<Unit>
{
	override fun run(params: FinishParams<Unit>)
	{
	}
}
