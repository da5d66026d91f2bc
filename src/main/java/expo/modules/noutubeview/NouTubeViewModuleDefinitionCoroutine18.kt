/*
 * Returns the non-null KType of NouTubeView each time invoke is called.
 */
package expo.modules.noutubeview

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NouTubeViewModuleDefinitionCoroutine18 : Function0<KType> {
  override fun invoke() = typeOf<NouTubeView>()
}
