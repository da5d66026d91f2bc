/*
 * Returns the KType of String with nullability off, on every invoke call.
 */
package expo.modules.noutubeview

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NouTubeViewModuleDefinitionCoroutine2 : Function0<KType> {
  override fun invoke() = typeOf<String>()
}
