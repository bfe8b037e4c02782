package tv.dratenix.loilonote.teacher

/**
 * The event launched when the class code guidance is popped up
 */
class PopupClassCodeGuidanceEvent
