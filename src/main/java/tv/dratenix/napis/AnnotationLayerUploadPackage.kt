package tv.dratenix.napis

import java.io.File

/**
 * アップロード用にエンコードされた、注釈レイヤーの集合。
 */
interface AnnotationLayerUploadPackage {
    class Item(
        /**
         * キャンバスの元の大きさ。
         */
        val canvasWidth: Float,
        /**
         * キャンバスの元の大きさ。
         */
        val canvasHeight: Float,
        /**
         * サムネイル画像のファイル。
         */
        val thumbFile: File
    )

    /**
     * Declared item count; get may still return null for an index below size that has not been
     * filled.
     */
    val size: Int

    /**
     * 指定したインデックスに位置するデータ。
     * @param index 取得したい位置。
     * @return 指定したインデックスに位置するデータ。
     */
    operator fun get(index: Int): Item?

    /**
     * 空かどうかを返します。
     * @return 空ならtrue。
     */
    fun isEmpty(): Boolean
}
