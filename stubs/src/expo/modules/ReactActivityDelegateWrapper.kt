/*
 * Stand-in for Expo's ReactActivityDelegateWrapper, which lets Expo modules hook the activity's
 * React delegate: here it only forwards to the wrapped delegate.
 */
package expo.modules

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
    activity: Activity,
    @Suppress("UNUSED_PARAMETER") isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
    override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

    override fun getRootView(): ViewGroup? = delegate.rootView
}
