/*
 * Returns the non-null KType of NouTubeView, built by typeOf on each invocation.
 */
package expo.modules.noutubeview

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NouTubeViewModuleDefinitionCoroutine1 : Function0<KType> {
  override fun invoke() = typeOf<NouTubeView>()
}
