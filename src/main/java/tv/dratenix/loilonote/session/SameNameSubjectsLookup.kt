/*
 * Fetches the subjects that share subjectName for the given user group and parses the JSON reply
 * into a SameNameSubjects value. run asks the session to run a user function that calls
 * getSameNameSubjects with the client, the token, the group id and the name, and reads the reply
 * as a JSON object. A deferred step chained with succeeded then builds lists from the "others" and
 * "mine" arrays. At every level, entries whose id reads as 0 are dropped.
 */
package tv.dratenix.loilonote.session

import com.google.gson.JsonArray
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.SubjectTag
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.napis.getSameNameSubjects
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.kotlin.getNamedArray
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedString
import tv.dratenix.utils.kotlin.safeAsJsonObject

internal class SameNameSubjectsLookup<TIn>(
    private val session: UserSessionCore,
    private val userGroup: UserGroupTag,
    private val subjectName: String
): SuccessCallback<TIn, SameNameSubjects> {
    /**
     * params reach only the final get and their value is never read, so TIn can be any type.
     */
    override fun run(params: SuccessParams<TIn>): Deferred<SameNameSubjects> =
        session.promiseRunUserFunction { it.value.client.getSameNameSubjects(it.value.token, userGroup.id, subjectName).asJsonObject().promise().get(it); }
            .succeeded { defer {
                // Here it is the response of the user function above, not the outer params.
                val json = it.value.body
                SameNameSubjects(
                    userGroup,
                    subjectName,
                    (json.getNamedArray("others") ?: JsonArray()).mapNotNullTo(ArrayList()) {
                        it.safeAsJsonObject()?.run {
                            val id = getNamedLong("id")
                            // Each kept subject's SubjectTag uses the looked-up subjectName, not a
                            // name taken from the JSON.
                            if (id == 0L) {
                                null
                            } else {
                                OtherTeachersSubject(
                                    SubjectTag(id, subjectName),
                                    (getNamedArray("courses") ?: JsonArray()).mapNotNullTo(ArrayList()) mapNotNull@{
                                        it.safeAsJsonObject()?.run {
                                            val courseId = getNamedLong("id")
                                            if (courseId == 0L) {
                                                return@mapNotNull null;
                                            } else {
                                                val ugId = getNamedLong("user_group_id")
                                                // Courses in the looked-up group itself, or with
                                                // group id 0, are dropped. For example, with
                                                // userGroup.id 5, ugId values 5 and 0 are skipped
                                                // and ugId 7 is kept.
                                                if (ugId == 0L || ugId == userGroup.id) {
                                                    return@mapNotNull null;
                                                }

                                                // The course takes the enclosing subject's id, not
                                                // its own courseId, as its subject id; a missing
                                                // group name becomes an empty string.
                                                return@mapNotNull Course(
                                                    courseId,
                                                    ugId,
                                                    getNamedString("user_group_name") ?: "",
                                                    id,
                                                    subjectName);
                                            }
                                        }
                                    },
                                    (getNamedArray("teachers") ?: JsonArray()).mapNotNullTo(ArrayList()) {
                                        it.safeAsJsonObject()?.run {
                                            // This id is the teacher's and shadows the subject id
                                            // of the enclosing run; a missing teacher name becomes
                                            // an empty string.
                                            val id = getNamedLong("id")
                                            if (id == 0L) {
                                                null
                                            } else {
                                                UserTag(id, getNamedString("name") ?: "")
                                            }
                                        }
                                    })
                            }
                        }
                    },
                    (json.getNamedArray("mine") ?: JsonArray()).mapNotNullTo(ArrayList()) {
                        it.safeAsJsonObject()?.run {
                            val id = getNamedLong("id")
                            if (id == 0L) {
                                null
                            } else {
                                MySubject(
                                    SubjectTag(id, subjectName),
                                    (getNamedArray("courses") ?: JsonArray()).mapNotNull {
                                        it.safeAsJsonObject()?.run {
                                            val courseId = getNamedLong("id")
                                            if (courseId == 0L) {
                                                return@mapNotNull null;
                                            } else {
                                                val ugId = getNamedLong("user_group_id")
                                                if (ugId == 0L || ugId == userGroup.id) {
                                                    return@mapNotNull null;
                                                }

                                                return@mapNotNull Course(
                                                    courseId,
                                                    ugId,
                                                    getNamedString("user_group_name") ?: "",
                                                    id,
                                                    subjectName);
                                            }
                                        }
                                    })
                            }
                        }
                    })
            } }
            .get(params)
}
