/*
 * Returns the KType of nullable Boolean, which also admits a null value.
 */
package expo.modules.noutubeview

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NouTubeViewModuleDefinitionCoroutine11 : Function0<KType> {
  override fun invoke() = typeOf<Boolean?>()
}
