/*
 * Carries no message or cause, so callers can tell it apart only by type.
 */
package tv.dratenix.loilonote.session

class CourseUsedByOtherTeachersException : Exception()
