/*
 * The app's own jobs, through its activities as Android starts them: the login gate, MainActivity's
 * revalidation on resume, the in-app update and the one-time removal of legacy files. The servers
 * are the stand-ins, reached under the code's own host names.
 */
package com.garritec.ytubepremium

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import example.idleUntil
import example.storeCode
import java.io.File
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSigningInfo
import standin.StandInServers
import standin.StandInServers.Answer

@RunWith(RobolectricTestRunner::class)
class AppTest {
  /**
   * Holds the routes the tests set and the calls they record, per host and path; close shuts it
   * after every test.
   */
  private val servers = StandInServers()
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Preferences file name and mode 0 (private) that the assertions read for access_code,
   * server_url and last_revalidated_at.
   */
  private val prefs = app.getSharedPreferences("ytube_prefs", 0)

  @After
  fun close() = servers.close()

  @Test
  fun launcherWithStoredCodeOpensMainActivity() {
    // With a code already stored, the login activity must go straight on to MainActivity and
    // finish itself, without waiting for input.
    storeCode()
    val login = Robolectric.buildActivity(SplashLoginActivity::class.java).setup().get()
    // nextStartedActivity removes the intent it returns, so each later check sees only activities
    // started after this one.
    assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
    assertTrue(login.isFinishing)
  }

  @Test
  fun loginSendsTypedCodeAndShowsWhyItFailed() {
    val login = Robolectric.buildActivity(SplashLoginActivity::class.java).setup().get()
    val error = login.findViewById<TextView>(R.id.tv_error)
    val button = login.findViewById<Button>(R.id.btn_validate)
    // The server field is filled in before the user types anything, with the primary host's
    // validate endpoint.
    assertEquals("https://primary.example/api/validate", login.findViewById<EditText>(R.id.et_server_url).text.toString())
    button.performClick()
    // An empty code is refused on the device: a message appears and no request reaches any host.
    assertEquals("Introduce tu código de acceso", error.text.toString())
    assertTrue(servers.calls.isEmpty())

    login.findViewById<EditText>(R.id.et_code).setText("ABC123")
    button.performClick()
    // The button stays disabled while the request is in flight, so idleUntil can use its return to
    // enabled as the sign that the answer was handled.
    assertFalse(button.isEnabled)
    idleUntil { button.isEnabled }
    // single() needs exactly one recorded call so far, which also confirms that the empty-code
    // click sent nothing.
    val body = JSONObject(servers.calls("/api/validate").single().body)
    assertEquals("ABC123", body.getString("code"))
    assertTrue(listOf("device_id", "device_name", "app_version").all { body.getString(it).isNotEmpty() })
    // The default validate answer is shown as an invalid code, and nothing is stored or started.
    assertEquals("Código de acceso no válido", error.text.toString())
    assertNull(prefs.getString("access_code", null))
    assertNull(shadowOf(login).nextStartedActivity)

    // A 502 with an HTML body stands for an unreachable server rather than a refused code, so the
    // connection message is expected.
    servers.route("/api/validate") { Answer(502, "<html>Bad gateway</html>", "text/html") }
    button.performClick()
    idleUntil { button.isEnabled }
    assertEquals("No se pudo conectar con el servidor. Revisa tu conexión.", error.text.toString())
    // Three calls in total: the first click reached only the primary host, while the 502 click
    // tried the primary host and then the backup one.
    assertEquals(listOf("primary.example", "primary.example", "backup.example"), servers.calls("/api/validate").map { it.host })
  }

  @Test
  fun resumeRevalidatesAtMostEveryFiveMinutesAndRefusalLogsOut() {
    // server_url points at a route that answers plain text, so the response from the primary host
    // cannot be read as JSON.
    servers.route("/broken") { Answer(200, "no es JSON", "text/plain") }
    prefs.edit().putString("server_url", "https://primary.example/broken").commit()
    // A revalidation 60 s ago is inside the window, so setup's first resume must not call any
    // host.
    storeCode(revalidatedAt = System.currentTimeMillis() - 60_000)
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    // 5 minutes plus 1 ms is just past the window, so the next pause and resume must revalidate.
    prefs.edit().putLong("last_revalidated_at", System.currentTimeMillis() - 5 * 60_000 - 1).commit()
    controller.pause().resume()
    idleUntil { controller.get().isFinishing }
    // Only one call to /broken shows that setup made none; after the unreadable answer, the backup
    // host's default validate path is asked, and its answer logs the user out.
    assertEquals(
      listOf("primary.example /broken", "backup.example /api/validate"),
      servers.calls.filter { "validate" in it.path || "broken" in it.path }.map { "${it.host} ${it.path}" },
    )
    assertNull(prefs.getString("access_code", null))
    val next = shadowOf(controller.get()).nextStartedActivity
    assertEquals(SplashLoginActivity::class.java.name, next.component?.className)
    // The login screen is started as a new task that clears the old one, so back cannot return to
    // MainActivity.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
  }

  private fun signedBy(key: Int) = SigningInfo().also {
    // The key becomes the first byte of the only signature, so signers 1 and 2 give different
    // signatures.
    Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(byteArrayOf(key.toByte(), 1, 2))))
  }

  /**
   * Returns null unless the latest dialog is an AlertDialog that is still showing, so a dismissed
   * dialog counts as no dialog.
   */
  private fun dialogMessage() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
    ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

  /** Starts MainActivity as a new process would, so that it asks for updates. */
  private fun startCheckingForUpdates(): ActivityController<MainActivity> {
    // The field is read with a null receiver, so it is static, and it stays set across activity
    // instances until it is reset here.
    MainActivity::class.java.getDeclaredField("updateChecked").apply { isAccessible = true }.setBoolean(null, false)
    storeCode()
    return Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  /** Accepts the announced update and waits for the outcome. */
  private fun acceptUpdate(installedSigner: Int, archiveVersion: String): MainActivity {
    val pm = shadowOf(app.packageManager)
    pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy(installedSigner)
    // The archive is registered at the path the app downloads to, always with signer 1, so passing
    // installedSigner 1 makes the signatures match.
    pm.setPackageArchiveInfo(File(app.cacheDir, "updates/YoutubePremium-1.0.1.apk").path, PackageInfo().apply {
      packageName = app.packageName
      versionName = archiveVersion
      signingInfo = signedBy(1)
    })
    val activity = startCheckingForUpdates().get()
    idleUntil { dialogMessage() == "Nueva versión 1.0.1 disponible. ¿Actualizar ahora?" }
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    // Ends either when the permission screen is started for a result or when an error dialog
    // beginning with "La " is showing.
    idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null || dialogMessage()?.startsWith("La ") == true }
    return activity
  }

  @Test
  fun updateIsDownloadedCheckedAndHandedToTheInstaller() {
    // 200,000 bytes cycling through every byte value, so a truncated or altered copy would fail
    // the comparison below.
    val apk = File(app.filesDir, "served.apk").apply { writeBytes(ByteArray(200_000) { it.toByte() }) }
    // Version 1.0.0 is announced, which the assertion message below treats as the installed
    // version.
    servers.announce(apk, "1.0.0")
    startCheckingForUpdates()
    idleUntil { servers.calls("/api/version").isNotEmpty() }
    // No state signals that no dialog will come, so the test waits briefly and drains the main
    // looper before checking.
    Thread.sleep(300)
    ShadowLooper.idleMainLooper()
    assertNull("the installed version is not offered again", dialogMessage())

    val gate = CountDownLatch(1)
    // The latch holds the version answer until the activity below has been destroyed, so the 1.0.1
    // offer arrives too late to show.
    servers.route("/api/version") {
      gate.await()
      Answer(200, JSONObject().put("android", JSONObject().put("version", "1.0.1").put("url", "https://primary.example/files/served.apk")).toString())
    }
    startCheckingForUpdates().pause().stop().destroy()
    gate.countDown()
    idleUntil { servers.calls("/api/version").size == 2 }
    Thread.sleep(300)
    ShadowLooper.idleMainLooper()
    assertNull("no dialog on a destroyed activity", dialogMessage())

    servers.announce(apk, "1.0.1")
    val activity = acceptUpdate(installedSigner = 1, archiveVersion = "1.0.1")
    val pending = app.getSharedPreferences("ytube_update_prefs", 0).getString("pending_apk_path", null)!!
    // The stored pending path must hold an exact copy of the served file.
    assertTrue(File(pending).readBytes().contentEquals(apk.readBytes()))
    val settings = shadowOf(activity).nextStartedActivityForResult.intent
    // Without permission to install packages, the app first sends the user to this package's
    // unknown-sources settings.
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals("package:${app.packageName}", settings.dataString)

    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    shadowOf(activity).receiveResult(settings, 0, null)
    val installer = shadowOf(activity).nextStartedActivityForResult.intent
    assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.action)
    // The installer gets a content URI under the package's updatefiles authority instead of the
    // raw cache file.
    assertEquals("content://${app.packageName}.updatefiles/updates/YoutubePremium-1.0.1.apk", installer.dataString)
    assertEquals("application/vnd.android.package-archive", installer.type)
    // Permission is withdrawn again before the remaining acceptUpdate runs.
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)

    acceptUpdate(installedSigner = 2, archiveVersion = "1.0.1")
    assertEquals("La firma del APK no coincide con la aplicación instalada", dialogMessage())
    // The archive reports 1.0.2 while 1.0.1 was announced.
    acceptUpdate(installedSigner = 1, archiveVersion = "1.0.2")
    assertEquals("La versión descargada no coincide con la anunciada", dialogMessage())
    servers.route("/api/version") {
      // 64 hex characters, the length of a SHA-256 digest, that do not match the served file.
      Answer(200, JSONObject().put("android", JSONObject().put("version", "1.0.1").put("sha256", "ab".repeat(32))
        .put("url", "https://primary.example/files/served.apk")).toString())
    }
    acceptUpdate(installedSigner = 1, archiveVersion = "1.0.1")
    assertEquals("La comprobación SHA-256 no coincide", dialogMessage())
    // After a failed hash check the downloaded file no longer exists.
    assertFalse(File(app.cacheDir, "updates/YoutubePremium-1.0.1.apk").exists())
  }

  @Test
  fun legacyDownloaderFilesAreRemovedOnce() {
    val legacy = File(app.filesDir, "youtubedl-android/bin").apply { mkdirs() }
    // The first launch deletes the whole legacy folder, not only its bin subfolder.
    Robolectric.buildActivity(MainActivity::class.java).setup()
    assertFalse(legacy.parentFile!!.exists())
    legacy.mkdirs()
    // The folder made again survives a second launch, so the removal runs once and not on every
    // start.
    Robolectric.buildActivity(MainActivity::class.java).setup()
    assertTrue(legacy.exists())
  }
}
