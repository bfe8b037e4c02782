package tv.dratenix.loilonote.session

/**
 * 画面共有状態を制御するためのコマンドインターフェース
 */
interface ScreenSharingCommand {

    /**
     * 画面共有における振る舞い
     */
    val behavior: ScreenSharingBehavior

}
