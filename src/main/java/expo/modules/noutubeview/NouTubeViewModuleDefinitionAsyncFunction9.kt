/*
 * Loads the URL given as the second argument into the first argument's WebView.
 */
package expo.modules.noutubeview

internal fun NouTubeViewModuleDefinitionAsyncFunction9(it: Array<Any?>) {
    val view = it[0] as NouTubeView
    val url = it[1] as String
    view.webView.loadUrl(url)
}
