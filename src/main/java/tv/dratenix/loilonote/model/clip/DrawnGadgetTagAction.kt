/*
 * Puts the clip's drawn gadgets and its document page tag together in one
 * DrawnGadgetAndDocumentPageTag, reading both from the clip at the moment it is invoked.
 */
package tv.dratenix.loilonote.model.clip


internal class DrawnGadgetTagAction(
            private val parent: DrawnGadgetTagWhen
    ) : Function0<BaseClip.DrawnGadgetAndDocumentPageTag> {
        override fun invoke(): BaseClip.DrawnGadgetAndDocumentPageTag {
            return BaseClip.DrawnGadgetAndDocumentPageTag(
                    this.parent.clip.gadgets.drawn,
                    this.parent.clip.documentPageTag
            )
        }
    }
