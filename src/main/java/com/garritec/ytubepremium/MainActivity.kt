/*
 * Hosts the React Native root and passes back presses, key events, window focus, stop and resume
 * and picture-in-picture changes to the native player registry and the picture-in-picture helper.
 * On every resume it rechecks the stored access code against a validation endpoint at most once
 * per five minutes. Once per process it also asks a version endpoint whether a newer build exists.
 * An accepted update is downloaded into the cache and checked by hash, package name, version and
 * signer. Its path is then stored in preferences and handed to the system installer, passing
 * through the unknown-sources settings screen first when needed.
 */
package com.garritec.ytubepremium

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.noutubeview.NouNativePlayerRegistry
import expo.modules.noutubeview.NouPictureInPicture
import expo.modules.splashscreen.SplashScreenManager
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class MainActivity : ReactActivity() {

  companion object {
    /**
     * Holds only the pending APK path, kept apart from the "ytube_prefs" file that stores the
     * access code, server URL and revalidation timestamp.
     */
    private const val UPDATE_PREFS = "ytube_update_prefs"
    private const val PENDING_APK_PATH = "pending_apk_path"

    /**
     * Lives in the companion, so it is shared by all instances in the process: a recreated
     * activity does not ask for updates again until the process restarts.
     */
    @Volatile private var updateChecked = false
  }

  /**
   * Built on first use, which always happens on a worker thread inside revalidation, the version
   * check or the download.
   */
  private val http: OkHttpClient by lazy {
    buildYtubeHttpClient()
  }

  /**
   * True from the launch of the settings screen or installer until its result arrives or the
   * launch throws; onUserLeaveHint reads it so leaving for those screens does not start
   * picture-in-picture.
   */
  @Volatile
  private var openingUpdateSystemUi = false

  /**
   * The result code is ignored and the permission is read again instead; when it is granted,
   * installPendingUpdate runs again and this time reaches the installer branch.
   */
  private val unknownSourcesLauncher =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
      openingUpdateSystemUi = false
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
        showUpdateError("Android necesita autorizar la instalación desde esta aplicación")
        return@registerForActivityResult
      }
      installPendingUpdate()
    }

  /**
   * Only clears the flag; the pending path stays in preferences until
   * restorePendingUpdateIfPossible or installPendingUpdate finds the file missing.
   */
  private val packageInstallerLauncher =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
      openingUpdateSystemUi = false
    }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // Only the key-up of back is offered to exitFullscreen; when that returns true the event is
    // consumed, so neither the back dispatcher nor default handling sees it.
    if (
      event.keyCode == KeyEvent.KEYCODE_BACK &&
      event.action == KeyEvent.ACTION_UP &&
      NouNativePlayerRegistry.exitFullscreen()
    ) {
      return true
    }
    return super.dispatchKeyEvent(event)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Register the splash screen before super.onCreate.
    SplashScreenManager.registerOnActivity(this)
    // Guarded by a preference flag, so the deletion runs once per install rather than on every
    // launch.
    clearLegacyYtDlpIfNeeded()
    // `null`, not `savedInstanceState`: the RN root always boots fresh instead of
    // restoring saved fragment state.
    super.onCreate(null)
    // Covers a cold start from the media controls; launches into a running activity come through
    // onNewIntent.
    handleMediaControlsLaunch(intent)
    onBackPressedDispatcher.addCallback(
      this,
      object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
          if (NouNativePlayerRegistry.exitFullscreen()) return
          // Disabling this callback before dispatching again lets the next callback or the
          // activity default handle the press instead of recursing into this one; it is re-enabled
          // so the next press is intercepted again.
          isEnabled = false
          onBackPressedDispatcher.onBackPressed()
          isEnabled = true
        }
      }
    )
  }

  override fun onUserLeaveHint() {
    super.onUserLeaveHint()
    // Picture-in-picture is not requested below API 26, while already in that mode, or while an
    // update screen is being opened.
    if (
      !openingUpdateSystemUi &&
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      !isInPictureInPictureMode
    ) {
      NouPictureInPicture.onUserLeaveHint(this)
    }
  }

  override fun onPictureInPictureModeChanged(
    isInPictureInPictureMode: Boolean,
    newConfig: Configuration,
  ) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    NouPictureInPicture.onModeChanged(this, isInPictureInPictureMode)
  }

  override fun onResume() {
    super.onResume()
    NouNativePlayerRegistry.onActivityResumed()
    // Revalidation may finish this activity from its worker thread; the update steps below still
    // run in this same call.
    revalidateIfNeeded()
    restorePendingUpdateIfPossible()
    checkForUpdatesInBackground()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replacing the stored intent makes later getIntent calls see the newest launch rather than
    // the original one.
    setIntent(intent)
    handleMediaControlsLaunch(intent)
  }

  /** Handles a launch flagged as opened from the media controls, then clears the flag. */
  private fun handleMediaControlsLaunch(intent: Intent?) {
    if (
      intent?.getBooleanExtra(NouNativePlayerRegistry.EXTRA_OPENED_FROM_MEDIA_CONTROLS, false) == true
    ) {
      NouPictureInPicture.onOpenedFromMediaControls()
      NouNativePlayerRegistry.onOpenedFromMediaControls()
      // Removing the extra keeps a later read of the same intent, such as after recreation, from
      // repeating the media-controls handling.
      intent.removeExtra(NouNativePlayerRegistry.EXTRA_OPENED_FROM_MEDIA_CONTROLS)
    }
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    NouPictureInPicture.onActivityWindowFocusChanged(this, hasFocus)
    NouNativePlayerRegistry.onActivityWindowFocusChanged(hasFocus)
  }

  override fun onStop() {
    NouNativePlayerRegistry.onActivityStopped(this)
    super.onStop()
  }

  // ─── Access code revalidation ──────────────────────────────────────────────
  private fun revalidateIfNeeded() {
    val prefs = getSharedPreferences("ytube_prefs", android.content.Context.MODE_PRIVATE)
    // Without a stored code there is nothing to revalidate.
    val code = prefs.getString("access_code", null) ?: return
    val url = prefs.getString("server_url", "https://primary.example/api/validate")
      ?: "https://primary.example/api/validate"
    val last = prefs.getLong("last_revalidated_at", 0L)
    val now = System.currentTimeMillis()
    // Throttle of 300000 ms: with last = 1000000 and now = 1200000 the gap is 200000, so it
    // returns; a missing timestamp reads as 0, so the first check always runs.
    if (now - last < 5 * 60 * 1000L) return

    // Network calls block, so the whole check runs on a plain background thread and only the
    // redirect goes back to the UI thread.
    Thread {
      val body = accessCodeBody(code)

      // The backup URL is tried only when the stored URL yields null.
      var json = http.postForJson(url, body)
      if (json == null) {
        json = http.postForJson("https://backup.example/api/validate", body)
      }

      // If both attempts fail, the timestamp is not updated, so the next resume tries again at
      // once.
      if (json != null) {
        // A missing "ok" counts as false, so any parsed reply without ok true removes the code and
        // sends the user to the login screen.
        val ok = json.optBoolean("ok", false)
        prefs.edit().putLong("last_revalidated_at", now).apply()
        if (!ok) {
          prefs.edit().remove("access_code").apply()
          runOnUiThread {
            val intent = Intent(this, SplashLoginActivity::class.java).apply {
              // Starting a new cleared task makes the login activity the only one left; finish
              // then ends this activity.
              flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(intent)
            finish()
          }
        }
      }
    }.start()
  }

  // ─── Version update ───────────────────────────────────────────────────────
  private fun checkForUpdatesInBackground() {
    // The flag is set only once a code exists, so a user who logs in later still gets a check on a
    // following resume.
    if (updateChecked) return
    val prefs = getSharedPreferences("ytube_prefs", android.content.Context.MODE_PRIVATE)
    val code = prefs.getString("access_code", null) ?: return
    updateChecked = true
    Thread { checkForUpdateAndPrompt(code) }.start()
  }

  private fun checkForUpdateAndPrompt(code: String) {
    val body = JSONObject().apply { put("code", code) }.toString()

    // The chain takes the first non-null reply; if both fail, the check ends silently.
    val respJson = http.postForJson("https://primary.example/api/version", body)
      ?: http.postForJson("https://backup.example/api/version", body)
      ?: return

    val android = respJson.optJSONObject("android") ?: return
    val latestVersion = android.optString("version", "")
    val apkUrl = android.optString("url", "")
    val notes = android.optString("notes", "").trim()
    // Uses the first non-blank value among the three keys; an empty result means
    // validateDownloadedApk skips the hash comparison.
    val expectedSha256 = sequenceOf("sha256", "apk_sha256", "checksum")
      .map { key -> android.optString(key, "").trim() }
      .firstOrNull { it.isNotEmpty() }
      .orEmpty()

    val currentVersion = try {
      packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    if (apkUrl.isEmpty()) return
    if (latestVersion.isEmpty()) return
    if (!isNewerSemver(latestVersion, currentVersion)) return

    val msg = if (notes.isNotEmpty())
      "Nueva versión $latestVersion disponible.\n\n$notes"
    else
      "Nueva versión $latestVersion disponible. ¿Actualizar ahora?"

    // The dialog is built on the UI thread, and not once the activity is finishing or destroyed;
    // only the positive button starts the download.
    runOnUiThread {
      if (isFinishing || isDestroyed) return@runOnUiThread
      AlertDialog.Builder(this)
        .setTitle("Actualización disponible")
        .setMessage(msg)
        .setPositiveButton("Actualizar") { _, _ ->
          downloadAndVerifyUpdate(apkUrl, latestVersion, expectedSha256)
        }
        .setNegativeButton("Ahora no", null)
        .setCancelable(true)
        .show()
    }
  }

  private fun downloadAndVerifyUpdate(apkUrl: String, version: String, expectedSha256: String) {
    val progressDialog = AlertDialog.Builder(this)
      .setTitle("Descargando v$version")
      .setMessage("Iniciando descarga...")
      .setCancelable(false)
      .create()
    progressDialog.show()

    Thread {
      val updateDir = File(cacheDir, "updates").apply { mkdirs() }
      // The ".part" file receives the stream and becomes the final name only after a complete
      // download, so a final-named file never holds a partial one.
      val tempFile = File(updateDir, "YoutubePremium-$version.apk.part")
      val apkFile = File(updateDir, "YoutubePremium-$version.apk")

      try {
        // Clears leftovers from an earlier attempt at the same version.
        tempFile.delete()
        apkFile.delete()
        val request = Request.Builder().url(apkUrl).get().build()
        http.newCall(request).execute().use { response ->
          if (!response.isSuccessful) error("El servidor respondió ${response.code}")
          val body = response.body ?: error("La descarga llegó vacía")
          val total = body.contentLength()
          var downloaded = 0L
          var lastPercent = -1

          body.byteStream().use { input ->
            tempFile.outputStream().buffered().use { output ->
              val buffer = ByteArray(64 * 1024)
              while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
                downloaded += read
                // With total 52428800 and 27262976 bytes read, percent is 52; a UI update is
                // posted only when the whole percent changes, so at most 101 posts are made.
                val percent = if (total > 0) ((downloaded * 100) / total).toInt() else -1
                if (percent != lastPercent) {
                  lastPercent = percent
                  runOnUiThread { updateDownloadProgress(progressDialog, total, percent, downloaded) }
                }
              }
            }
          }

          // The length check applies only when the server sent a length.
          if (total > 0 && tempFile.length() != total) error("La descarga quedó incompleta")
        }

        if (!tempFile.renameTo(apkFile)) error("No se pudo preparar el archivo descargado")

        runOnUiThread {
          if (progressDialog.isShowing) progressDialog.setMessage("Verificando actualización...")
        }
        // Throws on any mismatch; the catch below deletes both files and shows the message.
        validateDownloadedApk(apkFile, version, expectedSha256)

        // The path is stored only after validation passes, so installPendingUpdate reads only a
        // file that passed these checks.
        getSharedPreferences(UPDATE_PREFS, android.content.Context.MODE_PRIVATE)
          .edit()
          .putString(PENDING_APK_PATH, apkFile.absolutePath)
          .apply()

        runOnUiThread {
          if (progressDialog.isShowing) progressDialog.dismiss()
          installPendingUpdate()
        }
      } catch (error: Exception) {
        tempFile.delete()
        apkFile.delete()
        runOnUiThread {
          if (progressDialog.isShowing) progressDialog.dismiss()
          showUpdateError(error.message ?: "No se pudo descargar la actualización")
        }
      }
    }.start()
  }

  private fun updateDownloadProgress(
    dialog: AlertDialog,
    totalBytes: Long,
    percent: Int,
    downloadedBytes: Long,
  ) {
    if (!dialog.isShowing) return
    // Sizes use integer division by 1048576: 52428800 bytes shows as 50 MB, and anything under 1
    // MB shows as 0.
    val message = if (totalBytes > 0) {
      "$percent%   (${downloadedBytes / (1024 * 1024)} / ${totalBytes / (1024 * 1024)} MB)"
    } else {
      "${downloadedBytes / (1024 * 1024)} MB descargados"
    }
    dialog.setMessage(message)
  }

  private fun validateDownloadedApk(apkFile: File, expectedVersion: String, expectedSha256: String) {
    if (!apkFile.isFile || apkFile.length() <= 0L) error("El APK descargado está vacío")

    val actualSha256 = sha256(apkFile)
    // Normalizes the advertised value by dropping a "sha256:" prefix and any non-hex characters,
    // then lowercasing; "AB:CD…" becomes "abcd…". A non-empty result must be exactly 64 characters
    // and equal the file hash.
    val cleanExpected = expectedSha256.removePrefix("sha256:").replace(Regex("[^A-Fa-f0-9]"), "").lowercase(Locale.US)
    if (cleanExpected.isNotEmpty() && (cleanExpected.length != 64 || actualSha256 != cleanExpected)) {
      error("La comprobación SHA-256 no coincide")
    }

    val downloadedInfo = packageInfoFromArchive(apkFile) ?: error("El archivo descargado no es un APK válido")
    if (downloadedInfo.packageName != packageName) error("El APK pertenece a otra aplicación")
    // The version name must match the announced string exactly, not just compare equal
    // numerically.
    if ((downloadedInfo.versionName ?: "") != expectedVersion) error("La versión descargada no coincide con la anunciada")

    val installedSigners = signerDigests(installedPackageInfo())
    val downloadedSigners = signerDigests(downloadedInfo)
    // Both sets must be non-empty and equal, so an APK with an added or missing signer also fails.
    if (installedSigners.isEmpty() || downloadedSigners.isEmpty() || installedSigners != downloadedSigners) {
      error("La firma del APK no coincide con la aplicación instalada")
    }
  }

  /**
   * Asks for signing certificates on API 28+ and the deprecated signatures below it, matching what
   * signerDigests reads.
   */
  private fun packageInfoFromArchive(apkFile: File): PackageInfo? =
    packageManager.getPackageArchiveInfo(
      apkFile.absolutePath,
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES,
    )

  private fun installedPackageInfo(): PackageInfo =
    packageManager.getPackageInfo(
      packageName,
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES,
    )

  private fun signerDigests(info: PackageInfo): Set<String> {
    val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // On API 28+ the signers of the APK contents are used; a null signingInfo gives an empty
      // list and fails the comparison.
      info.signingInfo?.apkContentsSigners.orEmpty()
    } else {
      @Suppress("DEPRECATION")
      info.signatures.orEmpty()
    }
    // Each certificate's encoded bytes are hashed to hex, so the sets compare certificates by
    // value.
    return signers.map { signature ->
      MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).toHex()
    }.toSet()
  }

  private fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().buffered().use { input ->
      val buffer = ByteArray(64 * 1024)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
    return digest.digest().toHex()
  }

  /**
   * Two lowercase hex digits per byte; a byte of -1 becomes "ff".
   */
  private fun ByteArray.toHex(): String = joinToString("") { byte -> "%02x".format(byte) }

  private fun restorePendingUpdateIfPossible() {
    val prefs = getSharedPreferences(UPDATE_PREFS, android.content.Context.MODE_PRIVATE)
    val path = prefs.getString(PENDING_APK_PATH, null) ?: return
    // Only drops a stale entry whose file is gone; it never starts an install by itself.
    if (!File(path).isFile) clearPendingUpdate()
  }

  private fun installPendingUpdate() {
    val path = getSharedPreferences(UPDATE_PREFS, android.content.Context.MODE_PRIVATE)
      .getString(PENDING_APK_PATH, null) ?: return
    val apkFile = File(path)
    if (!apkFile.isFile) {
      clearPendingUpdate()
      return
    }
    // From API 26 the app needs its own install permission; the settings screen's result comes
    // back through unknownSourcesLauncher, which retries.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
      try {
        openingUpdateSystemUi = true
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
          data = Uri.parse("package:$packageName")
        }
        unknownSourcesLauncher.launch(intent)
      } catch (_: Exception) {
        openingUpdateSystemUi = false
        showUpdateError("Activa el permiso para instalar aplicaciones desde esta fuente")
      }
      return
    }
    try {
      // getUriForFile throws if no provider with this authority covers the cache file; the catch
      // below clears the flag and shows the message.
      val apkUri = FileProvider.getUriForFile(this, "$packageName.updatefiles", apkFile)
      openingUpdateSystemUi = true
      val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
        setDataAndType(apkUri, "application/vnd.android.package-archive")
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      packageInstallerLauncher.launch(intent)
    } catch (error: Exception) {
      openingUpdateSystemUi = false
      showUpdateError(error.message ?: "No se pudo abrir el instalador de Android")
    }
  }

  private fun clearPendingUpdate() {
    val prefs = getSharedPreferences(UPDATE_PREFS, android.content.Context.MODE_PRIVATE)
    // The file is deleted before the key is removed, so no entry is left pointing at a deleted
    // file.
    prefs.getString(PENDING_APK_PATH, null)?.let { File(it).delete() }
    prefs.edit().remove(PENDING_APK_PATH).apply()
  }

  private fun showUpdateError(message: String) {
    // Errors arrive through runOnUiThread from worker threads, possibly after the activity has
    // started finishing, when a dialog must not be shown.
    if (!isFinishing && !isDestroyed) {
      AlertDialog.Builder(this)
        .setTitle("No se pudo actualizar")
        .setMessage(message)
        .setPositiveButton("Aceptar", null)
        .show()
    }
  }

  /**
   * Compares dot-separated numbers, padding the shorter side with 0: "1.10.0" beats "1.9.2"
   * because 10 > 9, and "2.0" vs "2.0.0" is not newer. Non-numeric parts count as 0, and an empty
   * current version reads as [0].
   */
  private fun isNewerSemver(latest: String, current: String): Boolean {
    return try {
      val l = latest.split(".").map { it.toIntOrNull() ?: 0 }
      val c = current.split(".").map { it.toIntOrNull() ?: 0 }
      for (i in 0 until maxOf(l.size, c.size)) {
        val lv = l.getOrElse(i) { 0 }
        val cv = c.getOrElse(i) { 0 }
        if (lv > cv) return true
        if (lv < cv) return false
      }
      false
    } catch (_: Exception) { false }
  }
  // ──────────────────────────────────────────────────────────────────────────

  /**
   * Deletes the legacy yt-dlp files from the app's files directory, once.
   */
  private fun clearLegacyYtDlpIfNeeded() {
    val prefs = getSharedPreferences("ytube_prefs", android.content.Context.MODE_PRIVATE)
    
    // Changing this key makes the deletion run once more on each install that has not stored the
    // new key.
    val cleanKey = "yt_dlp_reset_v5"
    
    if (prefs.getBoolean(cleanKey, false)) return

    try {
      // A failed deletion is ignored and the flag is still set, so it is not retried.
      File(filesDir, "youtubedl-android").deleteRecursively()
    } catch (_: Exception) {
      // Ignorar errores de borrado
    }

    prefs.edit().putBoolean(cleanKey, true).apply()
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this, true, object : DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled) {})
  }

  override fun invokeDefaultOnBackPressed() {
    if (NouNativePlayerRegistry.exitFullscreen()) return
    // Above API 30 the default back handling runs; on older versions the task is moved to the back
    // instead of finishing, and the default runs only if that move fails.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
      super.invokeDefaultOnBackPressed()
      return
    }
    if (!moveTaskToBack(false)) super.invokeDefaultOnBackPressed()
  }
}
