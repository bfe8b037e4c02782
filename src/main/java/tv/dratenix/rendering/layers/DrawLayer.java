package tv.dratenix.rendering.layers;

/**
 * DrawController only ever drives the first registered layer of this type.
 */
public interface DrawLayer {
    /**
     * 描画中か否かを返します。
     *
     * @return 描画中の場合は true 、そうでない場合は false 。
     */
    boolean isRendering();

    /**
     * 描画を停止します。
     */
    void suspendRendering();

    /**
     * 描画を再開します。
     */
    void resumeRendering();

    /**
     * アンドゥ操作が可能か否かを取得します。
     *
     * @return アンドゥ操作が可能な場合は true、そうでない場合は false。
     */
    boolean canUndo();

    /**
     * リドゥ操作が可能か否かを取得します。
     *
     * @return リドゥ操作が可能な場合は true、そうでない場合は false。
     */
    boolean canRedo();

    /**
     * クリア操作が可能か否かを取得します。
     *
     * @return クリア操作が可能な場合は true、そうでない場合は false。
     */
    boolean canClear();

    /**
     * アンドゥ操作を行います。
     */
    void undo();

    /**
     * リドゥ操作を行います。
     */
    void redo();

    /**
     * クリア操作を行います。
     */
    void clear();
}
