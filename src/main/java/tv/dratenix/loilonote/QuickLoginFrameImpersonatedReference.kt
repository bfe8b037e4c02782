package tv.dratenix.loilonote

import kotlin.jvm.internal.CallableReference
import kotlin.reflect.KCallable
import kotlin.reflect.KDeclarationContainer

/**
 * Reference to [DrateNixNoteActivity.handleImpersonated]
 */
internal object QuickLoginFrameImpersonatedReference:
  CallableReference(), (DrateNixNoteActivity) -> Unit
{
  override fun invoke(target: DrateNixNoteActivity) {
    target.handleImpersonated()
  }

  override val name: String
    get() {
      // Reflection reports this as the referenced function's name, so it must match the method
      // name in DrateNixNoteActivity exactly.
      return "handleImpersonated"
    }

  override fun getSignature(): String {
    // JVM descriptor of a no-argument method returning void; keep it in step with the real method
    // if that changes.
    return "handleImpersonated()V"
  }

  override fun getOwner(): KDeclarationContainer {
    return DrateNixNoteActivity::class
  }

  override fun computeReflected(): KCallable<*> = DrateNixNoteActivity::handleImpersonated
}
