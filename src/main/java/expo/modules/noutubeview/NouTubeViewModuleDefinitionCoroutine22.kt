/*
 * Returns the KType of plain, non-null String when invoked as Function0.
 */
package expo.modules.noutubeview

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NouTubeViewModuleDefinitionCoroutine22 : Function0<KType> {
  override fun invoke() = typeOf<String>()
}
