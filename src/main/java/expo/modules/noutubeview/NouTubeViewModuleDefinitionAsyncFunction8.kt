/*
 * Returns the KType of non-null String each time it is invoked.
 */
package expo.modules.noutubeview

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NouTubeViewModuleDefinitionAsyncFunction8 : Function0<KType> {
  override fun invoke() = typeOf<String>()
}
