/*
 * Stand-in for Expo's AppContext and for the part of the JavaScript host that drives modules: it
 * makes a module's view through its definition, sets props from JavaScript values (an object
 * becomes the prop's Record), calls functions by name after checking and converting each argument
 * against its declared type, and hands view events to a listener. A view argument is given, as in
 * JavaScript, by the view's tag (its id). Async bodies run on the main thread, coroutine bodies in a
 * coroutine on a background dispatcher; both answer through a Deferred (null for Unit).
 */
package expo.modules.kotlin

import android.content.Context
import android.view.View
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

class AppContext {
    private val modules = mutableListOf<ModuleDefinitionData>()
    private val views = mutableMapOf<Int, View>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Receives (view, event name, payload) for each event the view's definition declares. */
    var eventListener: ((View, String, Map<String, Any?>) -> Unit)? = null

    fun register(module: Module) {
        modules += module.definition()
    }

    private fun module(name: String) = modules.firstOrNull { it.name == name } ?: error("No module named $name")

    private fun viewDefinition(view: View) = modules.firstNotNullOf { it.view?.takeIf { d -> d.type.java.isInstance(view) } }

    fun createView(moduleName: String, context: Context): View {
        val type = module(moduleName).view?.type ?: error("Module $moduleName has no view")
        val view = type.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, this)
        view.id = View.generateViewId()
        views[view.id] = view
        return view
    }

    fun setProp(view: View, name: String, value: Any?) {
        val (type, setter) = viewDefinition(view).props[name] ?: error("Unknown prop $name")
        setter(view, convert(value, type, "prop '$name'"))
    }

    fun call(moduleName: String, function: String, vararg args: Any?): Deferred<Any?> {
        val definition = module(moduleName).functions[function] ?: error("No function named $function")
        return scope.async(if (definition.isCoroutine) Dispatchers.Default else Dispatchers.Main) {
            val converted = definition.argTypes.mapIndexed { index, type ->
                convert(args.getOrNull(index), type(), "argument $index of $function")
            }
            definition.body(converted.toTypedArray()).takeUnless { it == Unit }
        }
    }

    fun dispatchEvent(view: View, name: String, payload: Map<String, Any?>) {
        if (name in viewDefinition(view).events) eventListener?.invoke(view, name, payload)
    }

    private fun convert(value: Any?, type: KType, what: String): Any? {
        if (value == null) {
            require(type.isMarkedNullable) { "$what cannot be null" }
            return null
        }
        return convert(value, (type.classifier as KClass<*>).javaObjectType, what)
    }

    private fun convert(value: Any, type: Class<*>, what: String): Any? = when {
        type == java.lang.Long::class.java && value is Number -> value.toLong()
        type == java.lang.Integer::class.java && value is Number -> value.toInt()
        type == java.lang.Double::class.java && value is Number -> value.toDouble()
        Record::class.java.isAssignableFrom(type) && value is Map<*, *> -> record(type, value, what)
        View::class.java.isAssignableFrom(type) && value is Number ->
            views[value.toInt()]?.takeIf { type.isInstance(it) } ?: throw IllegalArgumentException("$what: no view with tag $value")
        type.isInstance(value) -> value
        else -> throw IllegalArgumentException("$what: cannot convert ${value::class.java.simpleName} to ${type.simpleName}")
    }

    /** Keys that the object leaves out keep the record's defaults. */
    private fun record(type: Class<*>, value: Map<*, *>, what: String): Any {
        val record = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        type.declaredFields.filter { it.isAnnotationPresent(Field::class.java) && value.containsKey(it.name) }.forEach {
            it.isAccessible = true
            val fieldValue = value[it.name] ?: throw IllegalArgumentException("$what: ${it.name} cannot be null")
            it.set(record, convert(fieldValue, it.type.kotlin.javaObjectType, "$what.${it.name}"))
        }
        return record
    }
}
