package tv.dratenix.loilonote.model.clip

/**
 * Serialized by ordinal in BgmGadget, so the declaration order must stay fixed.
 */
enum class BgmMode {
  /**
   * 再生なし
   */
  NONE,
  /**
   * 再生を継続
   */
  CONTINUE,
  /**
   * 再生を変更
   */
  NEW
}
