/*
 * Returns the KType of NouTubeView without nullability, via typeOf on invoke.
 */
package expo.modules.noutubeview

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NouTubeViewModuleDefinitionCoroutine21 : Function0<KType> {
  override fun invoke() = typeOf<NouTubeView>()
}
