/*
 * Stand-in for Expo's splash screen module, whose launch screen the JavaScript app hides once it
 * has rendered; with no JavaScript app here there is no splash screen to register.
 */
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
    @Suppress("UNUSED_PARAMETER")
    fun registerOnActivity(activity: Activity) = Unit
}
