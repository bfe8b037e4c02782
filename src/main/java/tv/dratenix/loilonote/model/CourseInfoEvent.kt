/*
 * Pairs a course id with the action requested or reported for it.
 */
package tv.dratenix.loilonote.model

class CourseInfoEvent(
	val courseId: Long,
	val action: Action
) {

	enum class Action {
		NONE,
		LOAD,
		REFRESH,
		SCREEN_LOCK,
		TUNNEL_ENABLE
	}

}
