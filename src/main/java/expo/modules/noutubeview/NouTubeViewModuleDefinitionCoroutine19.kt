/*
 * Returns the KType of Boolean?, whose isMarkedNullable flag is true.
 */
package expo.modules.noutubeview

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NouTubeViewModuleDefinitionCoroutine19 : Function0<KType> {
  override fun invoke() = typeOf<Boolean?>()
}
