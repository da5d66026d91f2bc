/*
 * The start. Android starts the app from its launcher intent; here Robolectric is that host. With
 * the stand-in servers running, it launches the activity that the manifest names as launcher and
 * prints what the screen shows. With -Dcode=<code> it also types that code, presses the button and
 * prints the screen again once the access-code server has answered.
 */
package example

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.garritec.ytubepremium.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServers

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private fun describe(view: View, depth: Int = 0) {
        if (view.visibility != View.VISIBLE) return
        val text = when (view) {
            is EditText -> "[campo] ${view.text.ifEmpty { view.hint }}"
            is Button -> "[botón] ${view.text}"
            is TextView -> view.text.toString()
            is ImageView -> "[imagen]"
            else -> null
        }
        text?.let { println("  ".repeat(depth) + it) }
        if (view is ViewGroup) (0 until view.childCount).forEach { describe(view.getChildAt(it), depth + 1) }
    }

    @Test
    fun start() = StandInServers().use {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        println("${type.simpleName} muestra:")
        describe(activity.window.decorView)
        val code = System.getProperty("code") ?: return@use
        activity.findViewById<EditText>(R.id.et_code).setText(code)
        val button = activity.findViewById<Button>(R.id.btn_validate)
        button.performClick()
        idleUntil { button.isEnabled }
        println("Tras validar \"$code\":")
        describe(activity.window.decorView)
    }
}
