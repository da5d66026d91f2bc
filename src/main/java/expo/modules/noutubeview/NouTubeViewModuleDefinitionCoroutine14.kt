/*
 * Returns the KType for String?, which differs from plain String by nullability.
 */
package expo.modules.noutubeview

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NouTubeViewModuleDefinitionCoroutine14 : Function0<KType> {
  override fun invoke() = typeOf<String?>()
}
