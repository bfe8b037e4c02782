/*
 * Exception for course info that is not loaded; its four constructors pass straight to Exception.
 */
package tv.dratenix.loilonote.model

class CourseInfoNotLoadedException : Exception {

	constructor() : super()

	constructor(detailMessage: String?) : super(detailMessage)

	constructor(detailMessage: String?, throwable: Throwable?) : super(detailMessage, throwable)

	constructor(throwable: Throwable?) : super(throwable)

}
