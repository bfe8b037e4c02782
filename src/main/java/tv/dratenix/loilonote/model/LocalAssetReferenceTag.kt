package tv.dratenix.loilonote.model

/*
ローカルAssetとローカルNoteの紐づけを表す
 */
data class LocalAssetReferenceTag(val localAssetId: Long, val localNoteId: Long)
