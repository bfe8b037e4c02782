package tv.dratenix.napis

/**
 * ドキュメントに紐づく、拡張レイヤー、注釈レイヤーの種別。
 */
enum class DocumentAttachmentLayerType(val key: String) {
    /**
     * 拡張レイヤー。
     */
    EXTENSION_LAYER("extension_layers"),
    /**
     * 注釈レイヤー。
     */
    ANNOTATION_LAYER("annotation_layers")
}
