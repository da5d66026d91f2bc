/*
 * Returns the KType of nullable String, so null is part of the type.
 */
package expo.modules.noutubeview

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NouTubeViewModuleDefinitionCoroutine10 : Function0<KType> {
  override fun invoke() = typeOf<String?>()
}
