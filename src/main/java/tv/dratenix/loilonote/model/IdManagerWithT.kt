/*
 * Pairs an IdManager with one value of covariant type T.
 */
package tv.dratenix.loilonote.model

import tv.dratenix.loilonote.util.IdManager

class IdManagerWithT<out T>(val idManager: IdManager, val pair: T)
