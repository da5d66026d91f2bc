/*
 * Returns the KType of non-null String whenever this Function0 is invoked.
 */
package expo.modules.noutubeview

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NouTubeViewModuleDefinitionCoroutine13 : Function0<KType> {
  override fun invoke() = typeOf<String>()
}
