/*
 * Reads a view and an optional short flag, then calls nouShowView on the main dispatcher. It
 * suspends until that call finishes and returns nothing.
 */
package expo.modules.noutubeview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NouTubeViewModuleDefinitionCoroutine20(
    module: expo.modules.noutubeview.NouTubeViewModule,
    it: Array<Any?>
) {
    val view = it[0] as NouTubeView
    val short = it[1] as Boolean?
    withContext(Dispatchers.Main) {
        nouShowView(module, view, short)
    }
}
