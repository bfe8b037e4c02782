package tv.dratenix.loilonote.session

/**
 * 画面共有が開始されていないことを示す例外
 */
internal class ScreenSharingNotStartedException: Exception()
