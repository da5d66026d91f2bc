/*
 * The launcher and the access-code gate. With a code already stored it opens MainActivity at once,
 * whose resume revalidates that code. Otherwise it shows the form: the code is posted with the
 * device's details to the entered validation URL, then to the backup URL when that gives no JSON
 * reply, and only a reply with "ok": true stores the code and opens MainActivity.
 */
package com.garritec.ytubepremium

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class SplashLoginActivity : AppCompatActivity() {

  private val http by lazy { buildYtubeHttpClient() }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val prefs = getSharedPreferences("ytube_prefs", MODE_PRIVATE)
    if (prefs.getString("access_code", null) != null) {
      openMain()
      return
    }
    setContentView(R.layout.activity_splash_login)
    val codeField = findViewById<EditText>(R.id.et_code)
    val urlField = findViewById<EditText>(R.id.et_server_url)
    val button = findViewById<Button>(R.id.btn_validate)
    val progress = findViewById<ProgressBar>(R.id.progress_bar)
    val errorText = findViewById<TextView>(R.id.tv_error)
    val version = runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull()
    findViewById<TextView>(R.id.tv_version).text = "Versión ${version ?: "-"}"
    urlField.setText(prefs.getString("server_url", null) ?: "https://primary.example/api/validate")

    fun showError(message: String) {
      errorText.text = message
      errorText.visibility = View.VISIBLE
    }

    button.setOnClickListener {
      val code = codeField.text.toString().trim()
      if (code.isEmpty()) {
        showError("Introduce tu código de acceso")
        return@setOnClickListener
      }
      val url = urlField.text.toString().trim()
      errorText.visibility = View.GONE
      progress.visibility = View.VISIBLE
      button.isEnabled = false
      // Network calls block, so they run on a plain background thread, as in MainActivity.
      Thread {
        val body = accessCodeBody(code)
        val json = http.postForJson(url, body) ?: http.postForJson("https://backup.example/api/validate", body)
        runOnUiThread {
          progress.visibility = View.GONE
          button.isEnabled = true
          when {
            json == null -> showError("No se pudo conectar con el servidor. Revisa tu conexión.")
            json.optBoolean("ok", false) -> {
              prefs.edit()
                .putString("access_code", code)
                .putString("server_url", url)
                .putLong("last_revalidated_at", System.currentTimeMillis())
                .apply()
              openMain()
            }
            else -> showError(json.optString("message").ifBlank { "El código no es válido" })
          }
        }
      }.start()
    }
  }

  private fun openMain() {
    startActivity(Intent(this, MainActivity::class.java))
    finish()
  }
}
