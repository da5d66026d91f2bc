/*
 * The Expo module behind NouTubeView: registers the view with its onMessage event and settings
 * prop, and the four functions whose argument types and bodies live in the
 * NouTubeViewModuleDefinition* pieces. nativeOpenGeneration counts openNativePlayer calls, so a
 * slow resolve that finishes after a newer call started is not presented.
 */
package expo.modules.noutubeview

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.atomic.AtomicLong

class NouTubeViewModule : Module() {
  internal val nativeOpenGeneration = AtomicLong(0L)

  override fun definition() = ModuleDefinition {
    Name("NouTubeView")

    View(NouTubeView::class) {
      Events("onMessage")
      Prop("settings") { view: NouTubeView, settings: NouSettings ->
        NouProxy.settings = settings
        view.blockAds = settings.blockAds
      }
    }

    AsyncFunction("loadUrl", NouTubeViewModuleDefinitionCoroutine21, NouTubeViewModuleDefinitionAsyncFunction8) {
      NouTubeViewModuleDefinitionAsyncFunction9(it)
    }

    AsyncFunction(
      "openNativePlayer",
      NouTubeViewModuleDefinitionCoroutine1,
      NouTubeViewModuleDefinitionCoroutine2,
      NouTubeViewModuleDefinitionCoroutine3,
      NouTubeViewModuleDefinitionCoroutine2,
      NouTubeViewModuleDefinitionCoroutine11,
      NouTubeViewModuleDefinitionCoroutine22,
      NouTubeViewModuleDefinitionCoroutine10,
      NouTubeViewModuleDefinitionCoroutine11,
    ) Coroutine { NouTubeViewModuleDefinitionCoroutine12(this@NouTubeViewModule, it) }

    AsyncFunction(
      "loadStream",
      NouTubeViewModuleDefinitionCoroutine13,
      NouTubeViewModuleDefinitionCoroutine14,
      NouTubeViewModuleDefinitionCoroutine15,
      NouTubeViewModuleDefinitionCoroutine16,
    ) Coroutine { NouTubeViewModuleDefinitionCoroutine17(it) }

    AsyncFunction("showNativePlayer", NouTubeViewModuleDefinitionCoroutine18, NouTubeViewModuleDefinitionCoroutine19) Coroutine {
      NouTubeViewModuleDefinitionCoroutine20(this@NouTubeViewModule, it)
    }
  }
}
