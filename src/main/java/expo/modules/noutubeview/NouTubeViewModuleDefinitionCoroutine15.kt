/*
 * Returns a nullable String KType, whose isMarkedNullable flag is true.
 */
package expo.modules.noutubeview

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NouTubeViewModuleDefinitionCoroutine15 : Function0<KType> {
  override fun invoke() = typeOf<String?>()
}
