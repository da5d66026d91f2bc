/*
 * The app's HTTP client, and the access-code request that the login screen and MainActivity's
 * revalidation both send: a JSON body with the code, the device's id and readable name, and the
 * installed version, posted to a validation URL whose reply is read as JSON.
 */
package com.garritec.ytubepremium

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

fun buildYtubeHttpClient(): OkHttpClient =
  OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .build()

internal fun Context.accessCodeBody(code: String): String {
  val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"

  // Combinar fabricante y modelo en un nombre legible
  val brand = Build.BRAND.takeIf { it.isNotBlank() && !it.equals("null", true) } ?: Build.MANUFACTURER
  val formattedBrand = brand.replaceFirstChar { it.titlecase() }
  val model = Build.MODEL.takeIf { it.isNotBlank() && !it.equals("null", true) } ?: Build.DEVICE

  // Avoids repeating the brand: brand "acme" and model "Acme X1" gives "Acme X1", while model
  // "X1" gives "Acme X1" as well.
  val deviceName = if (model.startsWith(formattedBrand, ignoreCase = true)) {
    model
  } else {
    "$formattedBrand $model"
  }

  val appVersion = try {
    packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0.0"
  } catch (_: Exception) { "1.0.0" }

  return JSONObject().apply {
    put("code", code)
    put("device_id", deviceId)
    put("device_name", deviceName) // Enviando el nombre formateado
    put("app_version", appVersion)
  }.toString()
}

// Any exception, including a network failure or a body that is not JSON, yields null; a
// non-2xx response whose body parses still returns its JSON.
internal fun OkHttpClient.postForJson(targetUrl: String, body: String): JSONObject? {
  return try {
    val req = Request.Builder()
      .url(targetUrl)
      .post(body.toRequestBody("application/json".toMediaType()))
      .build()
    val resp = newCall(req).execute()
    val str = resp.body?.string() ?: "{}"
    JSONObject(str)
  } catch (e: Exception) { null }
}
