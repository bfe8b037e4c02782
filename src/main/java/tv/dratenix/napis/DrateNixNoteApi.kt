/*
 * Builds one OkHttp request per server endpoint, as extension functions on HttpClient, and passes
 * each to createTask so the caller gets back an HttpTask. Calls made before sign-in take a
 * ServerInformation and send no credentials. The others take a SignedInToken, resolve the path
 * against that token's server through getUrl, and attach auth_token and device_id through one of
 * three addAuthToken helpers: as query parameters for GET, HEAD and body-less DELETE, as form
 * fields for urlencoded bodies, or as multipart parts for uploads. Uploads name their file parts
 * by position and list those names in JSON index fields, with addAnnotations adding the annotation
 * layers. Each upload body is wrapped in ProgressRequestBody together with the caller's progress
 * callback. The functions keep no state of their own: the device id is read from HttpClient and
 * everything else comes from the arguments.
 */
package tv.dratenix.napis

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject

import java.io.File
import java.util.Date

import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

import tv.dratenix.promise.ProgressReporter
import tv.dratenix.promise.http.HttpProgress
import tv.dratenix.promise.http.HttpTask
import tv.dratenix.promise.http.HttpUtils
import tv.dratenix.promise.http.ProgressRequestBody
import tv.dratenix.utils.DateFormatter
import tv.dratenix.utils.FilePathUtils

/**
 * Content type for the raw JSON bodies sent by the screen-sharing start and update calls and by
 * patchAttachmentLayer. The !! turns a parse failure into an exception when the file's top-level
 * properties are initialized, not at request time.
 */
private val MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8")!!

/**
 * Appends path to frontendUrl with nothing in between, so the path must carry its own leading
 * slash, as every caller's does. HttpUrl.parse returns null for anything that is not a well-formed
 * http or https URL, and the !! turns that into a NullPointerException rather than a request.
 */
private fun ServerInformation.getUrl(path: String): HttpUrl {
  return HttpUrl.parse("$frontendUrl$path")!!
}

/**
 * Same joining rule as the ServerInformation variant, but it takes the front-end URL from the
 * server stored in the token, so each signed-in call goes to that server.
 */
private fun SignedInToken.getUrl(path: String): HttpUrl {
  return HttpUrl.parse("${server.frontendUrl}$path")!!
}

/**
 * Query-string form of the session credentials, used by GET, HEAD and body-less DELETE calls. It
 * returns the builder so it can sit in a chain. The device id is read from HttpClient, not from
 * the token, at the moment the URL is built.
 */
private fun HttpUrl.Builder.addAuthToken(signedInToken: SignedInToken): HttpUrl.Builder {
  return addQueryParameter("auth_token", signedInToken.authToken)
    .addQueryParameter("device_id", HttpClient.deviceId)
}

/**
 * Form-field form of the credentials, used by the POST, PATCH and DELETE calls that carry an
 * urlencoded body, so the pair travels in the body rather than in the URL. Fields appear in the
 * order of the add calls.
 */
private fun FormBody.Builder.addAuthToken(signedInToken: SignedInToken): FormBody.Builder {
  return add("auth_token", signedInToken.authToken)
    .add("device_id", HttpClient.deviceId)
}

/**
 * Multipart form of the credentials. Every upload here calls it right after setType, so the two
 * text parts come before any file part.
 */
private fun MultipartBody.Builder.addAuthToken(signedInToken: SignedInToken): MultipartBody.Builder {
  return addFormDataPart("auth_token", signedInToken.authToken)
    .addFormDataPart("device_id", HttpClient.deviceId)
}

/**
 * Adds one JSON part and one thumbnail file part for each non-null layer, then two JSON index
 * arrays that tie part names to layer positions. An empty package adds nothing, so both index
 * fields are then absent rather than empty. Example: layers [A, null, B] give parts annotation0,
 * annotation_thumb0, annotation2 and annotation_thumb2, with annotation_index
 * ["annotation0",null,"annotation2"] and annotation_thumbnail_index
 * ["annotation_thumb0",null,"annotation_thumb2"].
 */
private fun MultipartBody.Builder.addAnnotations(annotations: AnnotationLayerUploadPackage) {
  if (annotations.isEmpty()) return

  val annotationArray = JsonArray()
  val thumbArray = JsonArray()

  for (index in 0 until annotations.size) {
    val item = annotations[index]
    // A null slot still pushes JSON null into both arrays, so positions in the index arrays keep
    // matching package indexes. Skipping it would shift every later layer down by one.
    if (item == null) {
      annotationArray.add(JsonNull.INSTANCE)
      thumbArray.add(JsonNull.INSTANCE)
    } else {
      // Part names embed the package index, not a running count of non-null items, so they agree
      // with the slot recorded in annotationArray.
      val partName = "annotation${index}"
      val annotation = JsonObject()
      // Each layer is sent as a fixed document: this version string, the item's canvas width and
      // height, and empty contents and garbage arrays. Only the canvas size comes from the item.
      annotation.addProperty("version", "1.1.0.0")
      val canvas = JsonObject()
      canvas.addProperty("width", item.canvasWidth)
      canvas.addProperty("height", item.canvasHeight)
      annotation.add("canvas", canvas)
      annotation.add("contents", JsonArray())
      annotation.add("garbage", JsonArray())
      addFormDataPart(partName, annotation.toString())
      annotationArray.add(partName)

      val thumbName = "annotation_thumb${index}"
      // The thumbnail's content type comes from its file extension. The !! throws when HttpUtils
      // knows no type for that extension, before any request exists.
      val extension = FilePathUtils.getExtension(item.thumbFile.path)
      val contentType = HttpUtils.getContentType(extension)!!
      // The uploaded file name is the part name followed by whatever getExtension returned, e.g.
      // annotation_thumb2 plus that extension.
      addFormDataPart(thumbName, "$thumbName$extension", RequestBody.create(contentType, item.thumbFile))
      thumbArray.add(thumbName)
    }
  }
  // Both arrays are added after the parts they name and always hold exactly annotations.size
  // entries.
  addFormDataPart("annotation_index", annotationArray.toString())
  addFormDataPart("annotation_thumbnail_index", thumbArray.toString())
}

/**
 * Unauthenticated GET of the /api root on the given server. It needs no token, so it can run
 * before login.
 */
fun HttpClient.getApiVersion(server: ServerInformation): HttpTask {
  val url = server.getUrl("/api")
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * Posts the trial-school sign-up form without credentials. Each argument becomes one urlencoded
 * field named after its parameter, and both passwords travel in the request body.
 */
fun HttpClient.createTrialSchool(
  server: ServerInformation,
  school_name: String,
  school_code: String,
  first_name: String,
  last_name: String,
  email: String,
  phone_number: String,
  password: String,
  student_password: String,
  country: String,
  state: String
): HttpTask {
  val url = server.getUrl("/api/trial_schools")
  val body = FormBody.Builder()
    .add("school_name", school_name)
    .add("school_code", school_code)
    .add("first_name", first_name)
    .add("last_name", last_name)
    .add("email", email)
    .add("phone_number", phone_number)
    .add("password", password)
    .add("student_password", student_password)
    .add("country", country)
    .add("state", state)
    .build()
  val request = Request.Builder()
    .url(url)
    .post(body)
    .build()

  return this.createTask(request)
}

/**
 * Checks a school code without credentials. The code is sent in a POST body rather than in the
 * query string.
 */
fun HttpClient.isAvailableSchoolCode(server: ServerInformation, code: String): HttpTask {
  val url = server.getUrl("/api/schools/code_validation")
  val body = FormBody.Builder()
    .add("code", code)
    .build()
  val request = Request.Builder()
    .url(url)
    .post(body)
    .build()

  return this.createTask(request)
}

/**
 * Signs in by posting user, school code and password to the tokens endpoint. No credentials are
 * attached, since the call takes only a ServerInformation.
 */
fun HttpClient.login(
  server: ServerInformation,
  user: String,
  school_code: String,
  password: String
): HttpTask {
  val url = server.getUrl("/api/tokens")
  val body = FormBody.Builder()
    .add("user", user)
    .add("school_code", school_code)
    .add("password", password)
    .build()
  val request = Request.Builder()
    .url(url)
    .post(body)
    .build()

  return this.createTask(request)
}

/**
 * Ends the session with a DELETE on the same tokens path that login posts to. The credentials go
 * in a form body on the DELETE rather than in the query string.
 */
fun HttpClient.logout(signedInToken: SignedInToken): HttpTask {
  val url = signedInToken.getUrl("/api/tokens")
  val body = FormBody.Builder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .delete(body)
    .build()

  return this.createTask(request)
}

/**
 * Credentialed GET of one user record. user_id is placed in the path as a decimal number.
 */
fun HttpClient.getUserInfo(
  signedInToken: SignedInToken,
  user_id: Long
): HttpTask {
  val url = signedInToken.getUrl("/api/users/$user_id")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * The three course-list calls here differ only in the last path segment (student, teacher,
 * school). Each is a credentialed GET with no other parameters.
 */
fun HttpClient.getCoursesForStudent(signedInToken: SignedInToken): HttpTask {
  val url = signedInToken.getUrl("/api/courses/student")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

fun HttpClient.getCoursesForTeacher(signedInToken: SignedInToken): HttpTask {
  val url = signedInToken.getUrl("/api/courses/teacher")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

fun HttpClient.getAllCoursesInSchool(signedInToken: SignedInToken): HttpTask {
  val url = signedInToken.getUrl("/api/courses/school")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * Credentialed GET of the temporary teachers of one course, addressed by numeric id in the path.
 */
fun HttpClient.getTemporaryTeachersInCourse(
  signedInToken: SignedInToken,
  course_id: Long
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$course_id/temporary_teachers")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * GET of a course by id. deleteCourse uses the same path with DELETE.
 */
fun HttpClient.getCourseInfo(
  signedInToken: SignedInToken,
  course_id: Long
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$course_id")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * Sends enabled as the text true or false, which is what Boolean.toString produces, together with
 * the credentials in a POST form.
 */
fun HttpClient.enableTunnelInCourse(
  signedInToken: SignedInToken,
  course_id: Long,
  enabled: Boolean
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$course_id/tunnel_enabled")
  val body = FormBody.Builder()
    .addAuthToken(signedInToken)
    .add("enabled", enabled.toString())
    .build()
  val request = Request.Builder()
    .url(url)
    .post(body)
    .build()

  return this.createTask(request)
}

/**
 * Posts a new subject name. The other subject calls address subjects by numeric id in the path
 * instead.
 */
fun HttpClient.addSubject(
  signedInToken: SignedInToken,
  name: String
): HttpTask {
  val url = signedInToken.getUrl("/api/subjects/add")
  val body = FormBody.Builder()
    .addAuthToken(signedInToken)
    .add("name", name)
    .build()
  val request = Request.Builder()
    .url(url)
    .post(body)
    .build()

  return this.createTask(request)
}

/**
 * Deletes a subject with a DELETE whose form body carries the credentials.
 */
fun HttpClient.deleteSubject(
  signedInToken: SignedInToken,
  subject_id: Long
): HttpTask {
  val url = signedInToken.getUrl("/api/subjects/$subject_id")
  val body = FormBody.Builder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .delete(body)
    .build()

  return this.createTask(request)
}

/**
 * Renames through a POST to a dedicated rename sub-path, not through a PATCH on the subject
 * itself.
 */
fun HttpClient.renameSubject(
  signedInToken: SignedInToken,
  subject_id: Long,
  name: String
): HttpTask {
  val url = signedInToken.getUrl("/api/subjects/$subject_id/rename")
  val body = FormBody.Builder()
    .addAuthToken(signedInToken)
    .add("name", name)
    .build()
  val request = Request.Builder()
    .url(url)
    .post(body)
    .build()

  return this.createTask(request)
}

/**
 * Credentialed GET of the courses that belong to one subject.
 */
fun HttpClient.getCoursesBySubject(
  signedInToken: SignedInToken,
  subject_id: Long
): HttpTask {
  val url = signedInToken.getUrl("/api/subjects/$subject_id/courses")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * Posts subject_id and user_group_id as decimal text to /api/courses/add. createCourseAsync sends
 * the same two fields to /api/courses instead.
 */
fun HttpClient.addCourseWithSubject(
  signedInToken: SignedInToken,
  subject_id: Long,  // ID of the subject to create course in
  user_group_id: Long // ID of the user_group to create course in
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/add")
  val body = FormBody.Builder()
    .addAuthToken(signedInToken)
    .add("subject_id", subject_id.toString())
    .add("user_group_id", user_group_id.toString())
    .build()
  val request = Request.Builder()
    .url(url)
    .post(body)
    .build()

  return this.createTask(request)
}

/**
 * DELETE on the course path, with the credentials in its form body.
 */
fun HttpClient.deleteCourse(
  signedInToken: SignedInToken,
  course_id: Long
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$course_id")
  val body = FormBody.Builder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .delete(body)
    .build()

  return this.createTask(request)
}

/**
 * courseId is a String here, unlike the Long ids of the other course calls, and it is inserted
 * into the path unchanged.
 */
fun HttpClient.attendCourse(
  signedInToken: SignedInToken,
  courseId: String,
  timeoutMinutes: Long
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$courseId/attend")
  val builder = FormBody.Builder().apply {
    addAuthToken(signedInToken)
    // timeout is optional: zero or a negative value omits the field entirely, so 0 never reaches
    // the server, while 15 is sent as timeout=15.
    if (timeoutMinutes > 0L) {
      add("timeout", timeoutMinutes.toString())
    }
  }
  val body = builder.build()
  val request = Request.Builder()
    .url(url)
    .post(body)
    .build()

  return this.createTask(request)
}

/**
 * Credentialed GET of every subject visible to the token.
 */
fun HttpClient.getExistingSubjects(signedInToken: SignedInToken): HttpTask {
  val url = signedInToken.getUrl("/api/subjects")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * Credentialed GET of the user groups. createUserGroup posts to the same path.
 */
fun HttpClient.getExistingUserGroups(signedInToken: SignedInToken): HttpTask {
  val url = signedInToken.getUrl("/api/user_groups")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * POST to the user groups path with the new group's name in the form body.
 */
fun HttpClient.createUserGroup(signedInToken: SignedInToken, name: String): HttpTask {
  val url = signedInToken.getUrl("/api/user_groups")
  val body = FormBody.Builder()
    .addAuthToken(signedInToken)
    .add("name", name)
    .build()
  val request = Request.Builder()
    .url(url)
    .post(body)
    .build()

  return this.createTask(request)
}

/**
 * GET of one group by id. deleteUserGroup uses the same path with DELETE.
 */
fun HttpClient.listUserGroupMembers(signedInToken: SignedInToken, id: Long): HttpTask {
  val url = signedInToken.getUrl("/api/user_groups/$id")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * This DELETE has no body, unlike deleteSubject or deleteCourse, so the credentials go in the
 * query string.
 */
fun HttpClient.deleteUserGroup(signedInToken: SignedInToken, id: Long): HttpTask {
  val url = signedInToken.getUrl("/api/user_groups/$id")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .delete()
    .build()

  return this.createTask(request)
}

/**
 * folderToken is a string token, not a numeric id, and is inserted into the path unencoded, so it
 * must form a single path segment.
 */
fun HttpClient.addDocumentGroupSubfolderIn(
  signedInToken: SignedInToken,
  folderToken: String,
  name: String
): HttpTask {
  val url = signedInToken.getUrl("/api/document_groups/$folderToken/new_subfolder")
  val body = FormBody.Builder()
    .addAuthToken(signedInToken)
    .add("name", name)
    .build()
  val request = Request.Builder()
    .url(url)
    .post(body)
    .build()

  return this.createTask(request)
}

/**
 * GET of a folder's contents, addressed by its token, with the credentials in the query.
 */
fun HttpClient.getMaterialBoxContents(
  signedInToken: SignedInToken,
  folderToken: String
): HttpTask {
  val url = signedInToken.getUrl("/api/document_groups/$folderToken/contents")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * Renames a document through a POST to its rename sub-path.
 */
fun HttpClient.renameDocument(
  signedInToken: SignedInToken,
  document_id: Long,
  name: String
): HttpTask {
  val url = signedInToken.getUrl("/api/documents/$document_id/rename")
  val body = FormBody.Builder()
    .addAuthToken(signedInToken)
    .add("name", name)
    .build()
  val request = Request.Builder()
    .url(url)
    .post(body)
    .build()

  return this.createTask(request)
}

/**
 * document_ids is sent as one opaque string; its format is left to the caller and is not checked
 * here. destinationToken names the target folder by token.
 */
fun HttpClient.moveDocuments(
  signedInToken: SignedInToken,
  destinationToken: String,
  document_ids: String
): HttpTask {
  val url = signedInToken.getUrl("/api/documents/move")
  val body = FormBody.Builder()
    .addAuthToken(signedInToken)
    .add("destination", destinationToken)
    .add("document_ids", document_ids)
    .build()
  val request = Request.Builder()
    .url(url)
    .post(body)
    .build()

  return this.createTask(request)
}

/**
 * Sends the same fields as moveDocuments, posted to the copy path.
 */
fun HttpClient.copyDocuments(
  signedInToken: SignedInToken,
  destinationToken: String,
  document_ids: String
): HttpTask {
  val url = signedInToken.getUrl("/api/documents/copy")
  val body = FormBody.Builder()
    .addAuthToken(signedInToken)
    .add("destination", destinationToken)
    .add("document_ids", document_ids)
    .build()
  val request = Request.Builder()
    .url(url)
    .post(body)
    .build()

  return this.createTask(request)
}

/**
 * Folder counterpart of renameDocument, addressing the folder by token.
 */
fun HttpClient.renameDocumentGroup(
  signedInToken: SignedInToken,
  folderToken: String,
  name: String
): HttpTask {
  val url = signedInToken.getUrl("/api/document_groups/$folderToken/rename")
  val body = FormBody.Builder()
    .addAuthToken(signedInToken)
    .add("name", name)
    .build()
  val request = Request.Builder()
    .url(url)
    .post(body)
    .build()

  return this.createTask(request)
}

/**
 * Moves folders. The id list goes in document_group_ids and is an opaque string, like
 * document_ids.
 */
fun HttpClient.moveDocumentGroups(
  signedInToken: SignedInToken,
  destinationToken: String,
  document_group_ids: String
): HttpTask {
  val url = signedInToken.getUrl("/api/document_groups/move")
  val body = FormBody.Builder()
    .addAuthToken(signedInToken)
    .add("destination", destinationToken)
    .add("document_group_ids", document_group_ids)
    .build()
  val request = Request.Builder()
    .url(url)
    .post(body)
    .build()

  return this.createTask(request)
}

/**
 * The credentials are added after the other fields here. The field set matches moveDocumentGroups;
 * only the order of fields in the body differs.
 */
fun HttpClient.copyDocumentGroups(
  signedInToken: SignedInToken,
  destinationToken: String,
  document_group_ids: String
): HttpTask {
  val url = signedInToken.getUrl("/api/document_groups/copy")
  val body = FormBody.Builder()
    .add("destination", destinationToken)
    .add("document_group_ids", document_group_ids)
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .post(body)
    .build()

  return this.createTask(request)
}

/**
 * Deletes documents with a POST to a delete path rather than an HTTP DELETE, so the id list
 * travels in the form body.
 */
fun HttpClient.deleteDocuments(
  signedInToken: SignedInToken,
  document_ids: String
): HttpTask {
  val url = signedInToken.getUrl("/api/documents/delete")
  val body = FormBody.Builder()
    .addAuthToken(signedInToken)
    .add("document_ids", document_ids)
    .build()
  val request = Request.Builder()
    .url(url)
    .post(body)
    .build()

  return this.createTask(request)
}

/**
 * Folder counterpart of deleteDocuments, using the same POST-to-delete pattern.
 */
fun HttpClient.deleteDocumentGroups(
  signedInToken: SignedInToken,
  document_group_ids: String
): HttpTask {
  val url = signedInToken.getUrl("/api/document_groups/delete")
  val body = FormBody.Builder()
    .addAuthToken(signedInToken)
    .add("document_group_ids", document_group_ids)
    .build()
  val request = Request.Builder()
    .url(url)
    .post(body)
    .build()

  return this.createTask(request)
}

/**
 * Paged listing where before and count are each added only when non-null. Example: before = 120
 * and count = 20 add before=120&count=20 after the credentials, while both null send only the
 * credentials.
 */
fun HttpClient.listSubmissionHeadlines(
  signedInToken: SignedInToken,
  courseId: Long,
  before: Long?,
  count: Int?
): HttpTask {
  val builder = signedInToken.getUrl("/api/courses/$courseId/submissions")
    .newBuilder()
    .addAuthToken(signedInToken)
  if (before != null) {
    builder.addQueryParameter("before", before.toString())
  }
  if (count != null) {
    builder.addQueryParameter("count", count.toString())
  }
  val request = Request.Builder()
    .url(builder.build())
    .get()
    .build()

  return this.createTask(request)
}

/**
 * Fetches one submission by its number within the course, always adding with_teacher=true.
 */
fun HttpClient.getSubmissionsInCourse(
  signedInToken: SignedInToken,
  course_id: Long,
  submission_number: Long
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$course_id/submissions/$submission_number")
    .newBuilder()
    .addAuthToken(signedInToken)
    .addQueryParameter("with_teacher", "true")
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * Same request as getSubmissionsInCourse but on the detail sub-path, again with with_teacher=true.
 */
fun HttpClient.getSubmissionDetailsInCourse(
  signedInToken: SignedInToken,
  course_id: Long,
  submission_number: Long
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$course_id/submissions/$submission_number/detail")
    .newBuilder()
    .addAuthToken(signedInToken)
    .addQueryParameter("with_teacher", "true")
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * before is required here and is passed through as text; its format is whatever the caller
 * supplies.
 */
fun HttpClient.getCourseTimeline(
  signedInToken: SignedInToken,
  course_id: Long,
  before: String
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$course_id/timeline")
    .newBuilder()
    .addAuthToken(signedInToken)
    .addQueryParameter("before", before)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * Credentialed GET of the unread counter for distributions in a course.
 */
fun HttpClient.getUnreadDistributionInCourse(
  signedInToken: SignedInToken,
  course_id: Long
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$course_id/unread_count/distribution")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * Reads the shared-files unread counter. clearUnreadSharedFilesInCourse sends a DELETE to this
 * same URL.
 */
fun HttpClient.getUnreadSharedFilesInCourse(
  signedInToken: SignedInToken,
  course_id: Long
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$course_id/unread_count/shared_files")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * DELETE with the credentials in the query string, since the request has no body.
 */
fun HttpClient.clearUnreadSharedFilesInCourse(
  signedInToken: SignedInToken,
  course_id: Long
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$course_id/unread_count/shared_files")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .delete()
    .build()

  return this.createTask(request)
}


/**
 * Posts to the /submissions/new path with only the message. It is marked deprecated in favour of
 * makeNewSubmissionInCourse2, which posts to /submissions and accepts more settings.
 */
@Deprecated("Use makeNewSubmissionInCourse2 instead.")
fun HttpClient.makeNewSubmissionInCourse(
  signedInToken: SignedInToken,
  course_id: Long,
  submission_message: String
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$course_id/submissions/new")
  val body = FormBody.Builder()
    .addAuthToken(signedInToken)
    .add("submission_message", submission_message)
    .build()
  val request = Request.Builder()
    .url(url)
    .post(body)
    .build()

  return this.createTask(request)
}

/**
 * Each optional argument left null is omitted from the form, so the server sees no field rather
 * than an empty one.
 */
fun HttpClient.makeNewSubmissionInCourse2(
  signedInToken: SignedInToken,
  course_id: Long,
  submission_message: String,
  expiry: Date? = null,
  hideAuthor: Boolean? = null,
  revealAnswer: RevealAnswer? = null
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$course_id/submissions")
  val builder = FormBody.Builder().apply {
    addAuthToken(signedInToken)
    add("submission_message", submission_message)
    // The formatter takes a nullable Date. The field is added only when it returns a string, so
    // any null result sends no expiry at all.
    val expiryString = DateFormatter.dateTimeToStringISO8601(expiry)
    if (expiryString != null) {
      add("expiry", expiryString)
    }
    if (hideAuthor != null) {
      // hideAuthor is tri-state: null omits the field, true sends "true" and false sends "false".
      add("hide_author", if (hideAuthor)  "true" else "false")
    }
    if (revealAnswer != null) {
      // RevealAnswer is sent as a digit: YES gives 1, YES_IF_CLOSED gives 2, and every other
      // constant gives 0. updateRevealAnswerInSubmission repeats this mapping, so the two must
      // change together.
      val value = when (revealAnswer) {
        RevealAnswer.YES -> "1"
        RevealAnswer.YES_IF_CLOSED -> "2"
        else -> "0"
      }
      add("reveal_answer", value)
    }
  }
  val body = builder.build()
  val request = Request.Builder()
    .url(url)
    .post(body)
    .build()

  return this.createTask(request)
}

/**
 * Reopens a submission with a POST whose form body holds only the credentials.
 */
fun HttpClient.reopenSubmission(
  signedInToken: SignedInToken,
  course_id: Long,
  submission_number: Long
): HttpTask {
  val url = signedInToken.getUrl(
    "/api/courses/$course_id/submissions/$submission_number/reopen")
  val body = FormBody.Builder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .post(body)
    .build()

  return this.createTask(request)
}

/**
 * Deprecated update on a course-level path that names no submission. updateMessageInSubmission
 * targets one submission by number instead.
 */
@Deprecated("updateMessageInSubmission instead.")
fun HttpClient.updateSubmissionMessageInCourse(
  signedInToken: SignedInToken,
  course_id: Long,
  submission_message: String
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$course_id/update_submission_message")
  val body = FormBody.Builder()
    .addAuthToken(signedInToken)
    .add("submission_message", submission_message)
    .build()
  val request = Request.Builder()
    .url(url)
    .post(body)
    .build()

  return this.createTask(request)
}

/**
 * This call and the three after it PATCH the same submission URL, and each sends exactly one
 * setting besides the credentials. Changing one setting therefore leaves the others out of the
 * body.
 */
fun HttpClient.updateMessageInSubmission(
  signedInToken: SignedInToken,
  courseId: Long,
  submissionNumber: Long,
  submissionMessage: String
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$courseId/submissions/$submissionNumber")
  val body = FormBody.Builder()
    .addAuthToken(signedInToken)
    .add("submission_message", submissionMessage)
    .build()
  val request = Request.Builder()
    .url(url)
    .patch(body)
    .build()

  return this.createTask(request)
}

/**
 * hide_author is sent as "true" or "false" in the PATCH body.
 */
fun HttpClient.updateHideAuthorInSubmission(
  signedInToken: SignedInToken,
  courseId: Long,
  submissionNumber: Long,
  hideAuthor: Boolean
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$courseId/submissions/$submissionNumber")
  val body = FormBody.Builder()
    .addAuthToken(signedInToken)
    .add("hide_author", if (hideAuthor) "true" else "false")
    .build()
  val request = Request.Builder()
    .url(url)
    .patch(body)
    .build()

  return this.createTask(request)
}

/**
 * Expiry is required here, unlike in the create call. The !! throws if the formatter returns null
 * for the date, before the request is built.
 */
fun HttpClient.updateExpiryDateInSubmission(
  signedInToken: SignedInToken,
  courseId: Long,
  submissionNumber: Long,
  expiryDate: Date
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$courseId/submissions/$submissionNumber")
  val body = FormBody.Builder().run {
    addAuthToken(signedInToken)
    add("expiry", DateFormatter.dateTimeToStringISO8601(expiryDate)!!)
    build()
  }
  val request = Request.Builder()
    .url(url)
    .patch(body)
    .build()

  return this.createTask(request)
}

/**
 * Uses the same digit mapping as makeNewSubmissionInCourse2; any new RevealAnswer handling must be
 * mirrored there.
 */
fun HttpClient.updateRevealAnswerInSubmission(
  signedInToken: SignedInToken,
  courseId: Long,
  submissionNumber: Long,
  revealAnswer: RevealAnswer
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$courseId/submissions/$submissionNumber")
  val body = FormBody.Builder().run {
    val value = when (revealAnswer) {
      RevealAnswer.YES -> "1"
      RevealAnswer.YES_IF_CLOSED -> "2"
      else -> "0"
    }
    addAuthToken(signedInToken)
    add("reveal_answer", value)
    build()
  }
  val request = Request.Builder()
    .url(url)
    .patch(body)
    .build()

  return this.createTask(request)
}

/**
 * Deletes a submission with a DELETE whose form body carries the credentials.
 */
fun HttpClient.deleteSubmission(
  signedInToken: SignedInToken,
  course_id: Long,
  submission_number: Long
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$course_id/submissions/$submission_number")
  val body = FormBody.Builder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .delete(body)
    .build()

  return this.createTask(request)
}

/**
 * since is passed through unchanged as a text query parameter, next to the credentials.
 */
fun HttpClient.getRecentlySubmittedFiles(
  signedInToken: SignedInToken,
  course_id: Long,
  submission_number: Long,
  since: String
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$course_id/submissions/$submission_number/recent_files")
    .newBuilder()
    .addAuthToken(signedInToken)
    .addQueryParameter("since", since)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * Marking a document as read is done with a GET, so there is no body and the credentials ride in
 * the query string.
 */
fun HttpClient.markDocumentAsRead(
  signedInToken: SignedInToken,
  document_id: Long
): HttpTask {
  val url = signedInToken.getUrl("/api/documents/$document_id/mark_as_read")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * The optional before cursor is added only when non-null; null asks for the listing without a
 * cursor.
 */
fun HttpClient.getSharedItemsInCourse(
  signedInToken: SignedInToken,
  courseId: Long,
  before: Long?
): HttpTask {
  val builder = signedInToken.getUrl("/api/courses/$courseId/shared_files")
    .newBuilder()
    .addAuthToken(signedInToken)
  if (before != null) {
    builder.addQueryParameter("before", before.toString())
  }
  // builder.build().url() converts the HttpUrl to a java.net.URL, which Request.Builder also
  // accepts, so the request ends up with the same address.
  val request = Request.Builder()
    .url(builder.build().url())
    .get()
    .build()

  return this.createTask(request)
}

/**
 * Three independent optional query parameters, each added only when non-null. Example: count = 50
 * and after = 900 with before null add count=50&after=900.
 */
fun HttpClient.getTimelineEntries(
  signedInToken: SignedInToken,
  courseId: Long,
  count: Long?,
  before: Long?,
  after: Long?
): HttpTask {
  val builder = signedInToken.getUrl("/api/courses/$courseId/timeline_entries")
    .newBuilder()
    .addAuthToken(signedInToken)
  if (count != null) {
    builder.addQueryParameter("count", count.toString())
  }
  if (before != null) {
    builder.addQueryParameter("before", before.toString())
  }
  if (after != null) {
    builder.addQueryParameter("after", after.toString())
  }
  val request = Request.Builder()
    .url(builder.build().url())
    .get()
    .build()

  return this.createTask(request)
}

/**
 * Credentialed GET of the unread timeline-entry count for one course.
 */
fun HttpClient.getUnreadTimelineEntriesCount(
  signedInToken: SignedInToken,
  courseId: Long
): HttpTask {
  val builder = signedInToken.getUrl("/api/courses/$courseId/timeline_entries/unread_count")
    .newBuilder()
    .addAuthToken(signedInToken)
  val request = Request.Builder()
    .url(builder.build().url())
    .get()
    .build()

  return this.createTask(request)
}

/**
 * Posts a document to the course's distribute path as one multipart body: credentials, page_count,
 * the data file, optional assets, page thumbnails and annotation layers, wrapped for progress.
 * shareDocumentWithAll calls this when the server's API version is below 8.
 */
fun HttpClient.distributeFile(
  signedInToken: SignedInToken,
  courseId: Long,
  pageCount: Int,
  dataFile: File,
  assetReferences: Collection<String>,
  documentThumbnails: List<File>,
  annotations: AnnotationLayerUploadPackage,
  onProgress: (HttpProgress) -> Unit
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$courseId/distribute")
  val builder = MultipartBody.Builder()
    .setType(MultipartBody.FORM)
    .addAuthToken(signedInToken)
  /**
   * page_count: number of pages in the file
   */
  builder.addFormDataPart("page_count", pageCount.toString())
  /**
   * data: the uploading file as binary in multipart/form-data form
   */
  val extension = FilePathUtils.getExtension(dataFile.path)
  // The !! throws when the data file's extension has no known content type. The part's file name
  // is "document" followed by that extension.
  val contentType = HttpUtils.getContentType(extension)!!
  builder.addFormDataPart("data", "document$extension", RequestBody.create(contentType, dataFile))
  /**
   * assets: JSON array of asset ids, sent only when there are any
   */
  if (assetReferences.isNotEmpty()) {
    // Each reference becomes a JSON string, so ids a1 and b2 give ["a1","b2"].
    val assetArray = JsonArray()
    assetReferences.forEach {
      assetArray.add(it)
    }
    builder.addFormDataPart("assets", assetArray.toString())
  }
  /**
   * thumbnail_index: JSON array of keys of the page thumbnail parts
   * page thumbnails: thumbnail files as binaries
   */
  if (documentThumbnails.isNotEmpty()) {
    val thumbArray = JsonArray()
    // Page thumbnails are named by position (thumb0, thumb1, ...), and thumbnail_index lists those
    // names in the same order, e.g. two files give ["thumb0","thumb1"]. An empty list sends
    // neither parts nor index.
    for (index in 0..documentThumbnails.lastIndex) {
      val thumbName = "thumb${index}"
      val thumb = documentThumbnails[index]
      val thumbExtension = FilePathUtils.getExtension(thumb.path)
      val thumbContentType = HttpUtils.getContentType(thumbExtension)!!
      builder.addFormDataPart(thumbName, "${thumbName}${thumbExtension}", RequestBody.create(thumbContentType, thumb))
      thumbArray.add(thumbName)
    }
    builder.addFormDataPart("thumbnail_index", thumbArray.toString())
  }
  /**
   * annotation_index: JSON array of keys of the annotation parts
   * annotations: JSON documents
   * annotation_thumbnail_index: JSON array of keys of the annotation thumbnail parts
   * annotation thumbnails: thumbnail files as binaries
   */
  builder.addAnnotations(annotations)

  val body = builder.build()
  // The finished multipart body is wrapped together with a ProgressReporter built from onProgress.
  // The request posts the wrapper, so the wrapping has to follow build to cover every part.
  val progressBody = ProgressRequestBody(body, ProgressReporter(onProgress))
  val request = Request.Builder()
    .url(url)
    .post(progressBody)
    .build()
  return this.createTask(request)
}

/**
 * Same part layout as distributeFile, posted to one submission's URL. The only body difference is
 * that assets is always sent, as [] when there are no references.
 */
fun HttpClient.submitDocument(
  signedInToken: SignedInToken,
  courseId: Long,
  submissionNumber: Long,
  pageCount: Int,
  dataFile: File,
  assetReferences: Collection<String>,
  documentThumbnails: List<File>,
  annotations: AnnotationLayerUploadPackage,
  onProgress: (HttpProgress) -> Unit
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$courseId/submissions/$submissionNumber")
  val builder = MultipartBody.Builder()
    .setType(MultipartBody.FORM)
    .addAuthToken(signedInToken)
  /**
   * page_count: number of pages in the file
   */
  builder.addFormDataPart("page_count", pageCount.toString())
  /**
   * data: the uploading file as binary in multipart/form-data form
   */
  val extension = FilePathUtils.getExtension(dataFile.path)
  val contentType = HttpUtils.getContentType(extension)!!
  builder.addFormDataPart("data", "document$extension", RequestBody.create(contentType, dataFile))
  /**
   * assets: JSON array of asset ids
   */
  val assetArray = JsonArray()
  // The emptiness check only skips the loop; an empty assetArray still serializes to [] and is
  // sent.
  if (assetReferences.isNotEmpty()) {
    assetReferences.forEach {
      assetArray.add(it)
    }
  }
  builder.addFormDataPart("assets", assetArray.toString())
  /**
   * thumbnail_index: JSON array of keys of the page thumbnail parts
   * page thumbnails: thumbnail files as binaries
   */
  if (documentThumbnails.isNotEmpty()) {
    val thumbArray = JsonArray()
    for (index in 0..documentThumbnails.lastIndex) {
      val thumbName = "thumb${index}"
      val thumb = documentThumbnails[index]
      val thumbExtension = FilePathUtils.getExtension(thumb.path)
      val thumbContentType = HttpUtils.getContentType(thumbExtension)!!
      builder.addFormDataPart(thumbName, "${thumbName}${thumbExtension}", RequestBody.create(thumbContentType, thumb))
      thumbArray.add(thumbName)
    }
    builder.addFormDataPart("thumbnail_index", thumbArray.toString())
  }
  /**
   * annotation_index: JSON array of keys of the annotation parts
   * annotations: JSON documents
   * annotation_thumbnail_index: JSON array of keys of the annotation thumbnail parts
   * annotation thumbnails: thumbnail files as binaries
   */
  builder.addAnnotations(annotations)

  val body = builder.build()
  val progressBody = ProgressRequestBody(body, ProgressReporter(onProgress))
  val request = Request.Builder()
    .url(url)
    .post(progressBody)
    .build()
  return this.createTask(request)
}

/**
 * Shared builder for the /share path, used by the share and send-back wrappers below. sendTo is
 * passed through as send_to text: either a JSON array of user ids or the word all. reply_document
 * is added only when replyDocument is non-null.
 */
private fun HttpClient.shareDocument(
  signedInToken: SignedInToken,
  courseId: Long,
  sendTo: String, // JSON array or "all"
  pageCount: Int,
  dataFile: File,
  assetReferences: Collection<String>,
  documentThumbnails: List<File>,
  annotations: AnnotationLayerUploadPackage,
  replyDocument: Long?,
  onProgress: ((HttpProgress) -> Unit)?
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$courseId/share")
  val builder = MultipartBody.Builder()
    .setType(MultipartBody.FORM)
    .addAuthToken(signedInToken)

  /**
   * send_to: recipients of the document
   */
  builder.addFormDataPart("send_to", sendTo)
  /**
   * page_count: number of pages in the file
   */
  builder.addFormDataPart("page_count", pageCount.toString())
  /**
   * data: the uploading file as binary in multipart/form-data form
   */
  val extension = FilePathUtils.getExtension(dataFile.path)
  val contentType = HttpUtils.getContentType(extension)!!
  builder.addFormDataPart("data", "document$extension", RequestBody.create(contentType, dataFile))
  /**
   * assets: JSON array of asset ids
   */
  val assetArray = JsonArray()
  if (assetReferences.isNotEmpty()) {
    assetReferences.forEach {
      assetArray.add(it)
    }
  }
  // Unlike distributeFile, assets is sent even when empty, as [].
  builder.addFormDataPart("assets", assetArray.toString())
  /**
   * thumbnail_index: JSON array of keys of the page thumbnail parts
   * page thumbnails: thumbnail files as binaries
   */
  if (documentThumbnails.isNotEmpty()) {
    val thumbArray = JsonArray()
    for (index in 0..documentThumbnails.lastIndex) {
      val thumbName = "thumb${index}"
      val thumb = documentThumbnails[index]
      val thumbExtension = FilePathUtils.getExtension(thumb.path)
      val thumbContentType = HttpUtils.getContentType(thumbExtension)!!
      builder.addFormDataPart(thumbName, "${thumbName}${thumbExtension}", RequestBody.create(thumbContentType, thumb))
      thumbArray.add(thumbName)
    }
    builder.addFormDataPart("thumbnail_index", thumbArray.toString())
  }
  /**
   * annotation_index: JSON array of keys of the annotation parts
   * annotations: JSON documents
   * annotation_thumbnail_index: JSON array of keys of the annotation thumbnail parts
   * annotation thumbnails: thumbnail files as binaries
   */
  builder.addAnnotations(annotations)
  /**
   * reply_document: ID of the document replying to
   */
  if (replyDocument != null) {
    // reply_document is the last part added and is present only for send-backs.
    builder.addFormDataPart("reply_document", replyDocument.toString())
  }
  val body : RequestBody = builder.build()
  // onProgress is nullable only in this private function. Without a callback, null is passed to
  // ProgressRequestBody as the reporter; every public caller here passes a callback.
  val reporter = if (onProgress != null) ProgressReporter(onProgress) else null
  val progressBody = ProgressRequestBody(body, reporter)
  val request = Request.Builder()
    .url(url)
    .post(progressBody)
    .build()
  return this.createTask(request)
}

/**
 * Turns the recipient ids into a JSON array, e.g. [12, 34] becomes [12,34] and an empty list
 * becomes [], then shares with no reply document.
 */
fun HttpClient.shareDocumentWithIndividuals(
  signedInToken: SignedInToken,
  courseId: Long,
  sendTo: List<Long>,
  pageCount: Int,
  dataFile: File,
  assetReferences: Collection<String>,
  documentThumbnails: List<File>,
  annotations: AnnotationLayerUploadPackage,
  onProgress: (HttpProgress) -> Unit
): HttpTask {
  val array = JsonArray()
  sendTo.forEach {
    array.add(it)
  }
  val sendToJson = array.toString()
  return shareDocument(signedInToken, courseId, sendToJson, pageCount, dataFile,
                       assetReferences, documentThumbnails, annotations, null, onProgress)
}

fun HttpClient.shareDocumentWithAll(
  signedInToken: SignedInToken,
  courseId: Long,
  pageCount: Int,
  dataFile: File,
  assetReferences: Collection<String>,
  documentThumbnails: List<File>,
  annotations: AnnotationLayerUploadPackage,
  onProgress: (HttpProgress) -> Unit
): HttpTask {
  // Tokens whose apiVersion is 8 or more use the /share path with send_to set to all. Lower
  // versions go to distributeFile, which posts to /distribute and omits assets when there are
  // none.
  if (signedInToken.apiVersion >= 8) {
    return shareDocument(signedInToken, courseId, "all", pageCount, dataFile,
                         assetReferences, documentThumbnails, annotations, null, onProgress)
  } else {
    return distributeFile(signedInToken, courseId, pageCount, dataFile,
                          assetReferences, documentThumbnails, annotations, onProgress)
  }
}

/**
 * Sends a document back to exactly one user: sendTo 42 becomes the array [42]. reply_document is
 * always sent, since replyDocument is non-null here.
 */
fun HttpClient.standardSendBackSubmissionDocument(
  signedInToken: SignedInToken,
  courseId: Long,
  sendTo: Long,
  pageCount: Int,
  dataFile: File,
  assetReferences: Collection<String>,
  documentThumbnails: List<File>,
  annotations: AnnotationLayerUploadPackage,
  replyDocument: Long,
  onProgress: (HttpProgress) -> Unit
): HttpTask {
  val array = JsonArray()
  array.add(sendTo)
  val sendToJson = array.toString()
  return shareDocument(signedInToken, courseId, sendToJson, pageCount, dataFile,
                       assetReferences, documentThumbnails, annotations, replyDocument, onProgress)
}

/**
 * Replies to an existing document by id without uploading a data file: only send_to, optional page
 * thumbnails and optional annotation layers are sent. Here send_to is a plain number such as 42,
 * not a JSON array as in the /share calls.
 */
fun HttpClient.quickSendBackSubmissionDocument(
  signedInToken: SignedInToken,
  documentId: Long,
  sendTo: Long,
  documentThumbnails: List<File>?,
  annotations: AnnotationLayerUploadPackage?,
  onProgress: (HttpProgress) -> Unit
): HttpTask {
  val url = signedInToken.getUrl("/api/documents/$documentId/reply")
  val builder = MultipartBody.Builder()
    .setType(MultipartBody.FORM)
    .addAuthToken(signedInToken)
  /**
   * send_to: ID of the recipient
   */
  builder.addFormDataPart("send_to", sendTo.toString())
  /**
   * thumbnail_index: JSON array of keys of the page thumbnail parts
   * page thumbnails: thumbnail files as binaries
   */
  if (!documentThumbnails.isNullOrEmpty()) {
    val thumbArray = JsonArray()
    for (index in 0..documentThumbnails.lastIndex) {
      val thumbName = "thumb${index}"
      val thumb = documentThumbnails[index]
      val extension = FilePathUtils.getExtension(thumb.path)
      val contentType = HttpUtils.getContentType(extension)!!
      builder.addFormDataPart(thumbName, "${thumbName}$extension", RequestBody.create(contentType, thumb))
      thumbArray.add(thumbName)
    }
    builder.addFormDataPart("thumbnail_index", thumbArray.toString())
  }
  /**
   * annotation_index: JSON array of keys of the annotation parts
   * annotations: JSON documents
   * annotation_thumbnail_index: JSON array of keys of the annotation thumbnail parts
   * annotation thumbnails: thumbnail files as binaries
   */
  if (annotations != null) {
    builder.addAnnotations(annotations)
  }
  val body = builder.build()
  val progressBody = ProgressRequestBody(body, ProgressReporter(onProgress))
  val request = Request.Builder()
    .url(url)
    .post(progressBody)
    .build()
  return this.createTask(request)
}

/**
 * Uploads a document into one folder of a course's materials. folderToken is sent as group_id and
 * name as the file name, followed by the same data, assets, thumbnail and annotation parts as
 * submitDocument.
 */
fun HttpClient.uploadFileToMaterialBox(
  signedInToken: SignedInToken,
  courseId: Long,
  folderToken: String,
  name: String,
  pageCount: Int,
  dataFile: File,
  assetReferences: Collection<String>,
  documentThumbnails: List<File>,
  annotations: AnnotationLayerUploadPackage,
  onProgress: (HttpProgress) -> Unit
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$courseId/materials")
  val builder = MultipartBody.Builder()
    .setType(MultipartBody.FORM)
    .addAuthToken(signedInToken)

  /**
   * group_id: the destination group ID
   */
  builder.addFormDataPart("group_id", folderToken)
  /**
   * name: file name
   */
  builder.addFormDataPart("name", name)
  /**
   * page_count: number of pages in the file
   */
  builder.addFormDataPart("page_count", pageCount.toString())
  /**
   * data: the uploading file as binary in multipart/form-data form
   */
  val extension = FilePathUtils.getExtension(dataFile.path)
  val contentType = HttpUtils.getContentType(extension)!!
  builder.addFormDataPart("data", "document$extension", RequestBody.create(contentType, dataFile))
  /**
   * assets: JSON array of asset ids
   */
  val assetArray = JsonArray()
  if (assetReferences.isNotEmpty()) {
    assetReferences.forEach {
      assetArray.add(it)
    }
  }
  // As in submitDocument, assets is always present, as [] when the collection is empty.
  builder.addFormDataPart("assets", assetArray.toString())
  /**
   * thumbnail_index: JSON array of keys of the page thumbnail parts
   * page thumbnails: thumbnail files as binaries
   */
  if (documentThumbnails.isNotEmpty()) {
    val thumbArray = JsonArray()
    for (index in 0..documentThumbnails.lastIndex) {
      val thumbName = "thumb${index}"
      val thumb = documentThumbnails[index]
      val thumbExtension = FilePathUtils.getExtension(thumb.path)
      val thumbContentType = HttpUtils.getContentType(thumbExtension)!!
      builder.addFormDataPart(thumbName, "${thumbName}${thumbExtension}", RequestBody.create(thumbContentType, thumb))
      thumbArray.add(thumbName)
    }
    builder.addFormDataPart("thumbnail_index", thumbArray.toString())
  }
  /**
   * annotation_index: JSON array of keys of the annotation parts
   * annotations: JSON documents
   * annotation_thumbnail_index: JSON array of keys of the annotation thumbnail parts
   * annotation thumbnails: thumbnail files as binaries
   */
  builder.addAnnotations(annotations)

  val body = builder.build()
  val progressBody = ProgressRequestBody(body, ProgressReporter(onProgress))
  val request = Request.Builder()
    .url(url)
    .post(progressBody)
    .build()
  return this.createTask(request)
}

/**
 * Credentials-only POST. unlockScreenInCourse below is identical apart from the unlock_screen
 * path.
 */
fun HttpClient.lockScreenInCourse(
  signedInToken: SignedInToken,
  course_id: Long
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$course_id/lock_screen")
  val body = FormBody.Builder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .post(body)
    .build()

  return this.createTask(request)
}

/**
 * Credentials-only POST to the unlock_screen path; the counterpart of lockScreenInCourse.
 */
fun HttpClient.unlockScreenInCourse(
  signedInToken: SignedInToken,
  course_id: Long
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$course_id/unlock_screen")
  val body = FormBody.Builder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .post(body)
    .build()

  return this.createTask(request)
}

/**
 * Credentialed GET of the notes list for one course.
 */
fun HttpClient.getListOfNotesInCourse(
  signedInToken: SignedInToken,
  course_id: Long
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$course_id/notes")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * GET of the notes under /api/notes/free; the request names no course.
 */
fun HttpClient.getFreeNotes(
  signedInToken: SignedInToken
) : HttpTask {
  val url = signedInToken.getUrl("/api/notes/free")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * HEAD on the note URL, so only headers come back. downloadNote fetches the body from the same URL
 * with GET.
 */
fun HttpClient.getNoteVersion(
  signedInToken: SignedInToken,
  note_id: Long
): HttpTask {
  val url = signedInToken.getUrl("/api/notes/$note_id")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .head()
    .build()

  return this.createTask(request)
}

/**
 * GET of the full note, on the same URL that getNoteVersion queries with HEAD.
 */
fun HttpClient.downloadNote(
  signedInToken: SignedInToken,
  note_id: Long
): HttpTask {
  val url = signedInToken.getUrl("/api/notes/$note_id")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * Zero acts as absent for noteId and courseId. Example: noteId = 0 with courseId = 7 sends
 * course_id=7 and no id field, while noteId = 5 with courseId = 0 sends id=5 and no course_id.
 * version and name are always sent.
 */
fun HttpClient.uploadNote(
  signedInToken: SignedInToken,
  noteId: Long,           // id    : existing note to modify, 0 to omit
  courseId: Long,         // course_id : destination course, 0 to omit
  version: Long,          // version of the note
  name: String,           // name  : note name to be assigned
  noteFile: File,         // data  : note file
  assetReferences: Collection<String>,
  onProgress: (HttpProgress) -> Unit
): HttpTask {
  val url = signedInToken.getUrl("/api/notes/upload")
  val builder = MultipartBody.Builder()
    .setType(MultipartBody.FORM)
    .addAuthToken(signedInToken)
  if (noteId != 0L) {
    builder.addFormDataPart("id", noteId.toString())
  }
  if (courseId != 0L) {
    builder.addFormDataPart("course_id", courseId.toString())
  }
  builder.addFormDataPart("version", version.toString())
  builder.addFormDataPart("name", name)
  val extension = FilePathUtils.getExtension(noteFile.path)
  val contentType = HttpUtils.getContentType(extension)!!
  // The note part is named "note" plus its extension and needs a known content type, or the !!
  // throws.
  builder.addFormDataPart("data", "note$extension", RequestBody.create(contentType, noteFile))
  // Assets are omitted here, not sent as [], when there are none.
  if (assetReferences.isNotEmpty()) {
    val assetArray = JsonArray()
    assetReferences.forEach {
      assetArray.add(it)
    }
    builder.addFormDataPart("assets", assetArray.toString())
  }
  val body : RequestBody = builder.build()
  val progressBody = ProgressRequestBody(body, ProgressReporter(onProgress))
  val request = Request.Builder()
    .url(url)
    .post(progressBody)
    .build()

  return this.createTask(request)
}

/**
 * DELETE on the note URL, with the credentials in the query string.
 */
fun HttpClient.deleteNote(
  signedInToken: SignedInToken,
  note_id: Long
): HttpTask {
  val url = signedInToken.getUrl("/api/notes/$note_id")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .delete()
    .build()

  return this.createTask(request)
}

/**
 * note_ids is an opaque string. destination_course_id and name_suffix go as form fields to the
 * multi_copy path.
 */
fun HttpClient.copyNotes(
  signedInToken: SignedInToken,
  note_ids: String,               // IDs of the notes to copy
  destination_course_id: Long,    // ID of the destination course
  name_suffix: String             // note name suffix
): HttpTask {
  val url = signedInToken.getUrl("/api/notes/multi_copy")
  val body = FormBody.Builder()
    .addAuthToken(signedInToken)
    .add("note_ids", note_ids)
    .add("destination_course_id", destination_course_id.toString())
    .add("name_suffix", name_suffix)
    .build()
  val request = Request.Builder()
    .url(url)
    .post(body)
    .build()

  return this.createTask(request)
}

/**
 * index and type are inserted into the path unchanged, e.g. index 0 and type t give
 * /thumbnail/0/t. getDocumentThumbnailGeneration sends a HEAD to the same URL.
 */
fun HttpClient.downloadDocumentThumbnail(
  signedInToken: SignedInToken,
  document_id: Long,
  index: Int,
  type: String
): HttpTask {
  val url = signedInToken.getUrl("/api/documents/$document_id/thumbnail/$index/$type")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * HEAD variant of downloadDocumentThumbnail: headers only, with no image body.
 */
fun HttpClient.getDocumentThumbnailGeneration(
  signedInToken: SignedInToken,
  document_id: Long,
  index: Int,
  type: String
): HttpTask {
  val url = signedInToken.getUrl("/api/documents/$document_id/thumbnail/$index/$type")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .head()
    .build()

  return this.createTask(request)
}


/**
 * GET of the document itself, by numeric id.
 */
fun HttpClient.downloadFile(
  signedInToken: SignedInToken,
  document_id: Long
): HttpTask {
  val url = signedInToken.getUrl("/api/documents/${document_id}")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * asset_id is a String and is inserted into the path unencoded.
 */
fun HttpClient.downloadAsset(
  signedInToken: SignedInToken,
  asset_id: String
): HttpTask {
  val url = signedInToken.getUrl("/api/assets/$asset_id")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * Same index/type path scheme as document thumbnails, under /api/assets.
 */
fun HttpClient.downloadAssetThumbnail(
  signedInToken: SignedInToken,
  asset_id: String,
  index: Int,
  type: String
): HttpTask {
  val url = signedInToken.getUrl("/api/assets/$asset_id/thumbnail/$index/$type")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * index selects, by path segment, which metadata entry of the asset is fetched.
 */
fun HttpClient.getAssetMetadata(
  signedInToken: SignedInToken,
  asset_id: String,
  index: Int
): HttpTask {
  val url = signedInToken.getUrl("/api/assets/$asset_id/metadata/$index")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * GET of the asset's info sub-path.
 */
fun HttpClient.getNumberOfPagesInAsset(
  signedInToken: SignedInToken,
  asset_id: String
): HttpTask {
  val url = signedInToken.getUrl("/api/assets/$asset_id/info")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * thumbnailIndex gives both the order and the names, and each non-null name must be a key of
 * thumbnails. Example: index ["p0", null, "p2"] with files for p0 and p2 adds parts p0 and p2 and
 * sends thumbnail_index ["p0",null,"p2"].
 */
fun HttpClient.uploadAsset(
  signedInToken: SignedInToken,
  assetFile: File,
  thumbnailIndex: Collection<String?>,
  thumbnails: Map<String, File>,
  onProgress: (HttpProgress) -> Unit
): HttpTask {
  val url = signedInToken.getUrl("/api/assets/upload")
  val builder = MultipartBody.Builder()
    .setType(MultipartBody.FORM)
    .addAuthToken(signedInToken)
  val extension = FilePathUtils.getExtension(assetFile.path)
  val contentType = HttpUtils.getContentType(extension)!!
  // The asset part is named file, not data as in the document uploads, with a file name of "asset"
  // plus its extension.
  builder.addFormDataPart("file", "asset$extension", RequestBody.create(contentType, assetFile))
  if (thumbnailIndex.isNotEmpty()) {
    val thumbArray = JsonArray()
    thumbnailIndex.forEach {
      // A null entry keeps its slot in thumbnail_index as JSON null and adds no part.
      if (it == null) {
        thumbArray.add(JsonNull.INSTANCE)
      } else {
        // A name with no matching file throws IllegalArgumentException, with no message, while the
        // body is being built, so no request is created.
        val thumb = thumbnails[it] ?: throw IllegalArgumentException()
        val thumbExtension = FilePathUtils.getExtension(thumb.path)
        val thumbContentType = HttpUtils.getContentType(thumbExtension)!!
        // The caller's key becomes the part name. Every thumbnail's file name is "thumb" plus its
        // extension, so only the part name tells the parts apart. A key listed twice adds two
        // parts with that name.
        builder.addFormDataPart(it, "thumb$thumbExtension", RequestBody.create(thumbContentType, thumb))
        thumbArray.add(it)
      }
    }
    builder.addFormDataPart("thumbnail_index", thumbArray.toString())
  }
  val body : RequestBody = builder.build()
  val progressBody = ProgressRequestBody(body, ProgressReporter(onProgress))
  val request = Request.Builder()
    .url(url)
    .post(progressBody)
    .build()

  return this.createTask(request)
}

/**
 * Credentialed GET on the status path. ping below differs only in the last segment.
 */
fun HttpClient.enterBackground(
  signedInToken: SignedInToken
): HttpTask {
  val url = signedInToken.getUrl("/api/status/enter_background")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * Credentialed GET on the status ping path, with no other parameters.
 */
fun HttpClient.ping(
  signedInToken: SignedInToken
): HttpTask {
  val url = signedInToken.getUrl("/api/status/ping")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * GET of the user_status path for one course.
 */
fun HttpClient.getStudentStatusInCourse(
  signedInToken: SignedInToken,
  course_id: Long
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$course_id/user_status")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * GET of the teacher_status path for one course.
 */
fun HttpClient.getTeacherStatusInCourse(
  signedInToken: SignedInToken,
  course_id: Long
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$course_id/teacher_status")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * The body is the caller's JSON text, sent unchanged with the JSON media type and not checked
 * here. Because the body is not a form, the credentials go in the query string.
 */
fun HttpClient.startScreenSharingInCourse(
  signedInToken: SignedInToken,
  course_id: Long,
  data: String
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$course_id/screen_sharing")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val body = RequestBody.create(MEDIA_TYPE_JSON, data)
  val request = Request.Builder()
    .url(url)
    .post(body)
    .build()

  return this.createTask(request)
}

/**
 * PATCH of one session, addressed by session_id, which is inserted into the path unencoded. Like
 * start, it sends a raw JSON body with the credentials in the query.
 */
fun HttpClient.updateScreenSharingInCourse(
  signedInToken: SignedInToken,
  course_id: Long,
  session_id: String,
  data: String
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$course_id/screen_sharing/$session_id")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val body = RequestBody.create(MEDIA_TYPE_JSON, data)
  val request = Request.Builder()
    .url(url)
    .patch(body)
    .build()

  return this.createTask(request)
}

/**
 * DELETE of the session with no body, so the credentials go in the query.
 */
fun HttpClient.endScreenSharingInCourse(
  signedInToken: SignedInToken,
  course_id: Long,
  session_id: String
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$course_id/screen_sharing/$session_id")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .delete()
    .build()

  return this.createTask(request)
}

/**
 * GET on the same screen_sharing path that startScreenSharingInCourse posts to.
 */
fun HttpClient.getScreenSharingInCourse(
  signedInToken: SignedInToken,
  course_id: Long
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$course_id/screen_sharing")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * expiration is passed through unchanged as decimal text in the form body.
 */
fun HttpClient.keepAliveScreenSharingInCourse(
  signedInToken: SignedInToken,
  course_id: Long,
  session_id: String,
  expiration: Long
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$course_id/screen_sharing/$session_id/keepalive")
  val body = FormBody.Builder()
    .addAuthToken(signedInToken)
    .add("expiration", expiration.toString())
    .build()
  val request = Request.Builder()
    .url(url)
    .post(body)
    .build()

  return this.createTask(request)
}

fun HttpClient.postScreenSharingReadyStatusInCourse(
  signedInToken: SignedInToken,
  course_id: Long,
  session_id: String,
  isReadied: Boolean
): HttpTask {
  // isReadied becomes state=1 or state=0, digits rather than the true/false text used by the other
  // boolean fields here.
  val url = signedInToken.getUrl("/api/courses/$course_id/screen_sharing/$session_id/ready")
  val body = FormBody.Builder()
    .addAuthToken(signedInToken)
    .add("state", (if (isReadied) 1 else 0).toString())
    .build()
  val request = Request.Builder()
    .url(url)
    .post(body)
    .build()

  return this.createTask(request)
}

/**
 * GET on the same ready path that postScreenSharingReadyStatusInCourse posts to.
 */
fun HttpClient.listScreenSharingReadyStatusInCourse(
  signedInToken: SignedInToken,
  course_id: Long,
  session_id: String
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$course_id/screen_sharing/$session_id/ready")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * Sends page_count, data and, only when present, assets. No thumbnails or annotation layers are
 * sent.
 */
fun HttpClient.uploadScreenSharingTemporaryDocument(
  signedInToken: SignedInToken,
  courseId: Long,
  pageCount: Int,
  dataFile: File,
  assetReferences: Collection<String>,
  onProgress: (HttpProgress) -> Unit
): HttpTask {
  val url = signedInToken.getUrl("/api/courses/$courseId/screen_sharing/documents")
  val builder = MultipartBody.Builder()
    .setType(MultipartBody.FORM)
    .addAuthToken(signedInToken)
  /**
   * page_count: number of pages in the file
   */
  builder.addFormDataPart("page_count", pageCount.toString())
  /**
   * data: the uploading file as binary in multipart/form-data form
   */
  val extension = FilePathUtils.getExtension(dataFile.path)
  val contentType = HttpUtils.getContentType(extension)!!
  builder.addFormDataPart("data", "document$extension", RequestBody.create(contentType, dataFile))
  /**
   * assets: JSON array of asset ids, sent only when there are any
   */
  if (assetReferences.isNotEmpty()) {
    val assetArray = JsonArray()
    assetReferences.forEach {
      assetArray.add(it)
    }
    builder.addFormDataPart("assets", assetArray.toString())
  }

  val body = builder.build()
  val progressBody = ProgressRequestBody(body, ProgressReporter(onProgress))
  val request = Request.Builder()
    .url(url)
    .post(progressBody)
    .build()
  return this.createTask(request)
}

/**
 * The three archived-course lists mirror the live lists, with archive inserted before student,
 * teacher or school.
 */
fun HttpClient.getArchivedAllCoursesInSchool(signedInToken: SignedInToken): HttpTask {
  val url = signedInToken.getUrl("/api/courses/archive/school")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

fun HttpClient.getArchivedCoursesForTeacher(signedInToken: SignedInToken): HttpTask {
  val url = signedInToken.getUrl("/api/courses/archive/teacher")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

fun HttpClient.getArchivedCoursesForStudent(signedInToken: SignedInToken): HttpTask {
  val url = signedInToken.getUrl("/api/courses/archive/student")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * Uploads one page thumbnail for a document. generation is sent as decimal text alongside the
 * image part, whose file name is "thumb" plus its extension.
 */
fun HttpClient.uploadDocumentThumbnail(
  signedInToken: SignedInToken,
  document_id: Long,
  index: Int,
  generation: Long,
  dataFile: File,
  onProgress: (HttpProgress) -> Unit
): HttpTask {
  val url = signedInToken.getUrl("/api/documents/$document_id/thumbnail/$index")
  val builder = MultipartBody.Builder()
    .setType(MultipartBody.FORM)
    .addAuthToken(signedInToken)
  builder.addFormDataPart("generation", generation.toString())
  /**
   * data: the uploading file as binary in multipart/form-data form
   */
  val extension = FilePathUtils.getExtension(dataFile.path)
  val contentType = HttpUtils.getContentType(extension)!!
  builder.addFormDataPart("data", "thumb$extension", RequestBody.create(contentType, dataFile))

  val body = builder.build()
  val progressBody = ProgressRequestBody(body, ProgressReporter(onProgress))
  val request = Request.Builder()
    .url(url)
    .post(progressBody)
    .build()

  return this.createTask(request)
}

/**
 * layer_part is a raw path segment chosen by the caller, while headAttachmentLayer and
 * getAttachmentLayer derive it from DocumentAttachmentLayerType.key. The JSON body means the
 * credentials travel in the query.
 */
fun HttpClient.patchAttachmentLayer(
  signedInToken: SignedInToken,
  document_id: Long,
  layer_part: String,
  index: Int,
  data: String
): HttpTask {
  val url = signedInToken.getUrl("/api/documents/$document_id/$layer_part/$index")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val body = RequestBody.create(MEDIA_TYPE_JSON, data)
  val request = Request.Builder()
    .url(url)
    .patch(body)
    .build()

  return this.createTask(request)
}

/**
 * HEAD on one layer page, returning headers only.
 */
fun HttpClient.headAttachmentLayer(
  signedInToken: SignedInToken,
  documentId: Long,
  layerType: DocumentAttachmentLayerType,
  index: Int
): HttpTask {
  val url = signedInToken.getUrl("/api/documents/$documentId/${layerType.key}/$index")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .head()
    .build()

  return this.createTask(request)
}

/**
 * Here url is a builder, not an HttpUrl, and is built only when the request is assembled.
 * after_generation is added only for positive values: null, 0 or -1 omit it, while 12 sends
 * after_generation=12.
 */
fun HttpClient.getAttachmentLayer(
  signedInToken: SignedInToken,
  documentId: Long,
  layerType: DocumentAttachmentLayerType,
  index: Int,
  afterGeneration: Long? = null
): HttpTask {
  val url = signedInToken.getUrl("/api/documents/$documentId/${layerType.key}/$index")
    .newBuilder()
  // also only scopes the token as it; the calls inside change the builder in place, and the
  // block's result is discarded.
  signedInToken.also {
    url.addAuthToken(it)
    if (afterGeneration != null && afterGeneration > 0) {
      url.addQueryParameter("after_generation", afterGeneration.toString())
    }
  }
  val request = Request.Builder()
    .url(url.build())
    .get()
    .build()

  return this.createTask(request)
}

/**
 * Same shape as uploadDocumentThumbnail, on the annotation_layers thumbnail path.
 */
fun HttpClient.uploadAnnotationLayerThumbnail(
  signedInToken: SignedInToken,
  document_id: Long,
  index: Int,
  generation: Long,
  dataFile: File,
  onProgress: (HttpProgress) -> Unit
): HttpTask {
  val url = signedInToken.getUrl("/api/documents/$document_id/annotation_layers/thumbnail/$index")
  val builder = MultipartBody.Builder()
    .setType(MultipartBody.FORM)
    .addAuthToken(signedInToken)
  builder.addFormDataPart("generation", generation.toString())
  /**
   * data: the uploading file as binary in multipart/form-data form
   */
  val extension = FilePathUtils.getExtension(dataFile.path)
  val contentType = HttpUtils.getContentType(extension)!!
  builder.addFormDataPart("data", "thumb$extension", RequestBody.create(contentType, dataFile))

  val body = builder.build()
  val progressBody = ProgressRequestBody(body, ProgressReporter(onProgress))
  val request = Request.Builder()
    .url(url)
    .post(progressBody)
    .build()

  return this.createTask(request)
}

/**
 * GET of an annotation layer thumbnail. getAnnotationLayerThumbnailGeneration sends a HEAD to the
 * same URL.
 */
fun HttpClient.downloadAnnotationLayerThumbnail(
  signedInToken: SignedInToken,
  document_id: Long,
  index: Int,
  type: String
): HttpTask {
  val url = signedInToken.getUrl("/api/documents/$document_id/annotation_layers/thumbnail/$index/$type")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * HEAD variant, with headers only and no image body.
 */
fun HttpClient.getAnnotationLayerThumbnailGeneration(
  signedInToken: SignedInToken,
  document_id: Long,
  index: Int,
  type: String
): HttpTask {
  val url = signedInToken.getUrl("/api/documents/$document_id/annotation_layers/thumbnail/$index/$type")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .head()
    .build()

  return this.createTask(request)
}

/**
 * Without an index the URL ends at the snapshot id; with one it gains one more segment. Example:
 * document 5, snapshot 9 and index 2 give /api/documents/5/<key>/snapshots/9/2, while index null
 * gives /api/documents/5/<key>/snapshots/9.
 */
fun HttpClient.getAttachmentLayerSnapshot(
  signedInToken: SignedInToken,
  document_id: Long,
  layerType: DocumentAttachmentLayerType,
  snapshot_id: Long,
  index: Int?
): HttpTask {
  val layerKey = layerType.key
  val base = "/api/documents/$document_id/$layerKey/snapshots/$snapshot_id"
  val url = signedInToken.getUrl(if (index != null) "$base/$index" else base)
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * Snapshot counterpart of downloadDocumentThumbnail, with the snapshot id placed before the
 * thumbnail segments.
 */
fun HttpClient.downloadDocumentSnapshotThumbnail(
  signedInToken: SignedInToken,
  document_id: Long,
  snapshot_id: Long,
  index: Int,
  type: String
): HttpTask {
  val url = signedInToken.getUrl("/api/documents/$document_id/snapshots/$snapshot_id/thumbnail/$index/$type")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * Snapshot thumbnail of an annotation layer, using the same index/type tail as the other thumbnail
 * paths.
 */
fun HttpClient.downloadAnnotationLayerSnapshotThumbnail(
  signedInToken: SignedInToken,
  document_id: Long,
  snapshot_id: Long,
  index: Int,
  type: String
): HttpTask {
  val url = signedInToken.getUrl("/api/documents/$document_id/annotation_layers/snapshots/$snapshot_id/thumbnail/$index/$type")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * Fetches an absolute URL exactly as given, with no credentials or device id. HttpUrl.get throws
 * IllegalArgumentException for a string that is not a valid http or https URL.
 */
fun HttpClient.directGet(directUrl: String): HttpTask {
  val url = HttpUrl.get(directUrl)
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * Credentialed GET of the code sub-path of one user group.
 */
fun HttpClient.getUserGroupCode(signedInToken: SignedInToken, userGroupId: Long): HttpTask {
  val url = signedInToken.getUrl("/api/user_groups/$userGroupId/code")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()

  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * groupCode is appended with addPathSegment, which percent-encodes it as one segment, so a code
 * containing a slash still stays a single segment after by_code.
 */
fun HttpClient.getUserGroupByCode(signedInToken: SignedInToken, groupCode: String): HttpTask {
  val url = signedInToken.getUrl("/api/user_groups/by_code")
    .newBuilder()
    .addPathSegment(groupCode)
    .addAuthToken(signedInToken)
    .build()

  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * The newBuilder().build() pair leaves the URL unchanged. The credentials travel in the POST form
 * body.
 */
fun HttpClient.joinToUserGroup(signedInToken: SignedInToken, userGroupId: Long): HttpTask {
  val url = signedInToken.getUrl("/api/user_groups/$userGroupId/join")
    .newBuilder()
    .build()
  val formBody = FormBody.Builder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .post(formBody)
    .build()

  return this.createTask(request)
}

/**
 * Credentialed GET with user_group_id as a query parameter.
 */
fun HttpClient.listSubjectSuggestionNames(signedInToken: SignedInToken, groupId: Long): HttpTask {
  val url = signedInToken.getUrl("/api/subjects/suggested_names")
    .newBuilder()
    .addAuthToken(signedInToken)
    .addQueryParameter("user_group_id", groupId.toString())
    .build()

  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * addQueryParameter encodes name, so spaces or other reserved characters reach the server intact.
 */
fun HttpClient.getSameNameSubjects(signedInToken: SignedInToken, groupId: Long, name: String): HttpTask {
  val url = signedInToken.getUrl("/api/subjects/suggestion")
    .newBuilder()
    .addAuthToken(signedInToken)
    .addQueryParameter("user_group_id", groupId.toString())
    .addQueryParameter("name", name)
    .build()

  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}

/**
 * POST to the subject's join path with only the credentials in the form body. leaveSubject below
 * differs only in the path.
 */
fun HttpClient.joinToSubject(signedInToken: SignedInToken, subjectId: Long): HttpTask {
  val url = signedInToken.getUrl("/api/subjects/$subjectId/join")
    .newBuilder()
    .build()
  val formBody = FormBody.Builder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .post(formBody)
    .build()

  return this.createTask(request)
}

/**
 * POST to the subject's leave path with only the credentials in the form body.
 */
fun HttpClient.leaveSubject(signedInToken: SignedInToken, subjectId: Long): HttpTask {
  val url = signedInToken.getUrl("/api/subjects/$subjectId/leave")
    .newBuilder()
    .build()
  val formBody = FormBody.Builder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .post(formBody)
    .build()

  return this.createTask(request)
}

/**
 * Posts subject_id and user_group_id to /api/courses. createSubjectAndCourseAsync posts to the
 * same URL with subject_name in place of subject_id.
 */
fun HttpClient.createCourseAsync(
  signedInToken: SignedInToken,
  userGroupId: Long,
  subjectId: Long
): HttpTask {
  val url = signedInToken.getUrl("/api/courses")
    .newBuilder()
    .build()
  val formBody = FormBody.Builder()
    .addAuthToken(signedInToken)
    .add("subject_id", subjectId.toString())
    .add("user_group_id", userGroupId.toString())
    .build()
  val request = Request.Builder()
    .url(url)
    .post(formBody)
    .build()

  return this.createTask(request)
}

/**
 * Same URL as createCourseAsync, but it names the subject by subject_name text instead of by id.
 */
fun HttpClient.createSubjectAndCourseAsync(
  signedInToken: SignedInToken,
  userGroupId: Long,
  subjectName: String
): HttpTask {
  val url = signedInToken.getUrl("/api/courses")
    .newBuilder()
    .build()
  val formBody = FormBody.Builder()
    .addAuthToken(signedInToken)
    .add("subject_name", subjectName)
    .add("user_group_id", userGroupId.toString())
    .build()

  val request = Request.Builder()
    .url(url)
    .post(formBody)
    .build()

  return this.createTask(request)
}

/**
 * Posts the target user's id as the user field, along with the caller's own credentials, to the
 * tokens_by_master path rather than the /api/tokens path that login uses.
 */
fun HttpClient.impersonate(signedInToken: SignedInToken, userId: Long): HttpTask {
  val url = signedInToken.getUrl("/api/tokens_by_master")
    .newBuilder()
    .build()
  val formBody = FormBody.Builder()
    .addAuthToken(signedInToken)
    .add("user", userId.toString())
    .build()
  val request = Request.Builder()
    .url(url)
    .post(formBody)
    .build()

  return this.createTask(request)
}

/**
 * The password travels in the POST form body next to the credentials, not in the URL.
 */
fun HttpClient.validateTeacherPassword(signedInToken: SignedInToken, teacherPassword: String): HttpTask {
  val url = signedInToken.getUrl("/api/schools/master_teacher_password_validation")
    .newBuilder()
    .build()
  val formBody = FormBody.Builder()
    .addAuthToken(signedInToken)
    .add("password", teacherPassword)
    .build()
  val request = Request.Builder()
    .url(url)
    .post(formBody)
    .build()

  return this.createTask(request)
}

/**
 * Credentialed GET of the teachers list for the school.
 */
fun HttpClient.listTeachersInSchool(signedInToken: SignedInToken): HttpTask {
  val url = signedInToken.getUrl("/api/schools/teachers")
    .newBuilder()
    .addAuthToken(signedInToken)
    .build()
  val request = Request.Builder()
    .url(url)
    .get()
    .build()

  return this.createTask(request)
}
