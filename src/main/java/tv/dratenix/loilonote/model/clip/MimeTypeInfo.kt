/*
 * Pairs a main MIME type and file extension with lists of alternative MIME types and extensions.
 * Instances come either from the two-argument constructor, which has no variations, or from
 * Builder.
 */
package tv.dratenix.loilonote.model.clip

class MimeTypeInfo private constructor(
        val mimeType: String,
        val mimeTypeVariations: List<String>,
        val extension: String,
        val extensionVariations: List<String>) {

    constructor(mimeType: String, extension: String): this(mimeType, emptyList(), extension, emptyList())

    /**
     * Collects variations through chained add calls, then build creates the MimeTypeInfo.
     */
    class Builder(val mimeType: String, val extension: String) {
        val mimeTypeVariations = ArrayList<String>()
        val extensionVariations = ArrayList<String>()
        fun addMimeTypes(vararg values: String): Builder {
            mimeTypeVariations.addAll(values)
            return this
        }
        fun addExtensions(vararg values: String): Builder {
            extensionVariations.addAll(values)
            return this
        }
        fun build(): MimeTypeInfo = MimeTypeInfo(
                mimeType,
                mimeTypeVariations,
                extension,
                extensionVariations)
    }
}
