/*
 * Stand-in for Expo's EventDispatcher: a view property delegate, named after the event, that hands
 * each payload to the host.
 */
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher {
    private var view: ExpoView? = null
    private var name = ""

    operator fun getValue(thisRef: ExpoView, property: KProperty<*>): EventDispatcher {
        view = thisRef
        name = property.name
        return this
    }

    operator fun invoke(payload: Map<String, Any?>) {
        view?.let { it.appContext.dispatchEvent(it, name, payload) }
    }
}
