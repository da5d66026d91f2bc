/*
 * Stand-in for Expo's module API: a Module gives its definition through the ModuleDefinition
 * builder, with its name, its view (events and props) and its functions, each function declared
 * with its argument types and a body that takes the converted arguments.
 */
package expo.modules.kotlin.modules

import android.view.View
import kotlin.jvm.functions.Function0
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
    abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(
    val name: String,
    val view: ViewDefinition<*>?,
    val functions: Map<String, FunctionDefinition>
)

class FunctionDefinition(
    val argTypes: List<Function0<KType>>,
    val isCoroutine: Boolean,
    val body: suspend (Array<Any?>) -> Any?
)

class ViewDefinition<T : View>(val type: KClass<T>) {
    val events = mutableListOf<String>()
    val props = mutableMapOf<String, Pair<KType, (View, Any?) -> Unit>>()

    fun Events(vararg names: String) {
        events += names
    }

    @Suppress("UNCHECKED_CAST")
    inline fun <reified P> Prop(name: String, noinline body: (T, P) -> Unit) {
        props[name] = typeOf<P>() to { view, value -> body(view as T, value as P) }
    }
}

class ModuleDefinitionBuilder {
    private var name = ""
    private var view: ViewDefinition<*>? = null
    private val functions = mutableMapOf<String, FunctionDefinition>()

    inner class AsyncFunctionBuilder(private val name: String, private val argTypes: List<Function0<KType>>) {
        infix fun Coroutine(body: suspend (Array<Any?>) -> Any?) {
            functions[name] = FunctionDefinition(argTypes, true, body)
        }
    }

    fun Name(name: String) {
        this.name = name
    }

    fun <T : View> View(type: KClass<T>, block: ViewDefinition<T>.() -> Unit) {
        view = ViewDefinition(type).apply(block)
    }

    /**
     * A plain body is marked as not a coroutine, and the stub host runs it on the main thread.
     * Expo's own host runs AsyncFunction bodies off the main thread unless asked to use the main
     * queue.
     */
    fun AsyncFunction(name: String, vararg argTypes: Function0<KType>, body: (Array<Any?>) -> Any?) {
        functions[name] = FunctionDefinition(argTypes.toList(), false) { body(it) }
    }

    fun AsyncFunction(name: String, vararg argTypes: Function0<KType>) = AsyncFunctionBuilder(name, argTypes.toList())

    fun build() = ModuleDefinitionData(name, view, functions)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
