/*
 * Returns the KType of Boolean?, marked nullable, on every invocation.
 */
package expo.modules.noutubeview

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NouTubeViewModuleDefinitionCoroutine16 : Function0<KType> {
  override fun invoke() = typeOf<Boolean?>()
}
