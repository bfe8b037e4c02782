/*
 * Singleton that calls handleSignedOut on the given activity and reports that method's reflection
 * metadata: its name, JVM signature and owner.
 */
package tv.dratenix.loilonote

import kotlin.jvm.internal.CallableReference
import kotlin.reflect.KCallable
import kotlin.reflect.KDeclarationContainer

/**
 * Reference to [DrateNixNoteActivity.handleSignedOut]
 */
internal object QuickLoginFrameFullySignedOutReference:
  CallableReference(), (DrateNixNoteActivity) -> Unit
{
  override fun invoke(target: DrateNixNoteActivity) {
    target.handleSignedOut()
  }

  override val name: String
    get() {
      // Reflection reports this as the function's name, so it must equal the method name.
      return "handleSignedOut"
    }

  override fun getSignature(): String {
    // JVM descriptor for a method with no parameters and a void return.
    return "handleSignedOut()V"
  }

  override fun getOwner(): KDeclarationContainer {
    return DrateNixNoteActivity::class
  }

  override fun computeReflected(): KCallable<*> = DrateNixNoteActivity::handleSignedOut
}
