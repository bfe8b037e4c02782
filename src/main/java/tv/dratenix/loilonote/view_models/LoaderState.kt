/*
 * Loader states are Idle, Running, or Failure, which holds the exception that ended the task.
 */
package tv.dratenix.loilonote.view_models

sealed class LoaderState {

    object Idle : LoaderState()

    object Running : LoaderState()

    data class Failure(val error: Exception) : LoaderState()
}
