/*
 * Returns the KType of nullable Long, for openNativePlayer's optional stream id.
 */
package expo.modules.noutubeview

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NouTubeViewModuleDefinitionCoroutine3 : Function0<KType> {
  override fun invoke() = typeOf<Long?>()
}
