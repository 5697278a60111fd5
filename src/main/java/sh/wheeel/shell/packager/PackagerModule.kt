package sh.wheeel.shell.packager

import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * JS surface for [ApkPackager]. Builds run on a worker thread and report
 * through a promise, so they never block the JS thread.
 */
class PackagerModule(
    private val ctx: ReactApplicationContext,
) : ReactContextBaseJavaModule(ctx) {
    // A single worker runs one build at a time; further requests queue behind it.
    private val worker: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "wheeel-packager").apply { priority = Thread.NORM_PRIORITY - 1 } }

    /**
     * JS reaches this module under this name.
     */
    override fun getName(): String = "WheeelPackager"

    override fun invalidate() {
        // shutdown lets queued builds finish. Any later execute throws RejectedExecutionException,
        // which is caught below.
        worker.shutdown()
        super.invalidate()
    }

    @ReactMethod
    fun embeddedSpec(promise: Promise) {
        try {
            promise.resolve(ApkPackager.embeddedSpec(ctx))
        } catch (e: Exception) {
            promise.reject("embedded_spec", "cannot read the embedded spec: ${e.message}", e)
        }
    }

    /** The running app's package id. */
    @ReactMethod
    fun packageName(promise: Promise) {
        try {
            promise.resolve(ctx.packageName)
        } catch (e: Exception) {
            promise.reject("package_name", e.message ?: e::class.java.simpleName, e)
        }
    }

    @ReactMethod
    fun build(
        specJson: String,
        packageId: String,
        label: String,
        /** Base64 picture or `data:` URL for the launcher icon, or null. */
        icon: String?,
        promise: Promise,
    ) {
        // Only the hand-off is guarded here. A failure inside the task rejects from the worker.
        try {
            worker.execute {
                try {
                    // Uses the application context so that a long build does not depend on an
                    // activity that may close.
                    val result = ApkPackager.build(ctx.applicationContext, specJson, packageId, label, icon)
                    val steps = Arguments.createArray()
                    result.steps.forEach { s ->
                        steps.pushMap(
                            Arguments.createMap().apply {
                                putString("name", s.name)
                                putDouble("ms", s.ms.toDouble())
                            },
                        )
                    }
                    promise.resolve(
                        Arguments.createMap().apply {
                            putString("apkPath", result.apkPath)
                            putString("packageId", result.packageId)
                            putString("label", result.label)
                            // The bridge map has no long type. A double holds sizes exactly up to
                            // 2^53 bytes.
                            putDouble("bytes", result.bytes.toDouble())
                            putString("sha256", result.sha256)
                            putString("specSha256", result.specSha256)
                            putString("signer", result.signer)
                            putString("signerCertSha256", result.signerCertSha256)
                            // The key is always present, and is null when there is no note.
                            result.signerNote?.let { putString("signerNote", it) } ?: putNull("signerNote")
                            putDouble("ms", result.ms.toDouble())
                            putArray("steps", steps)
                        },
                    )
                } catch (e: ApkPackager.BuildException) {
                    promise.reject("build_failed", e.message ?: "build failed", e)
                } catch (e: Throwable) {
                    // Errors too, such as running out of memory, must reject
                    // rather than vanish on the worker.
                    promise.reject("build_failed", e.message ?: e::class.java.simpleName, e)
                }
            }
        } catch (e: Exception) {
            promise.reject("build_failed", "the packager is shut down", e)
        }
    }

    /**
     * Open the system installer for the built APK.
     *
     * On Android 8 and later, when this app may not yet install other apps, the
     * Settings page for that grant is opened instead and the promise rejects
     * with `needs_permission`.
     */
    @ReactMethod
    fun install(
        apkPath: String,
        promise: Promise,
    ) {
        try {
            val file = File(apkPath)
            if (!file.isFile) {
                promise.reject("not_found", "no APK at $apkPath")
                return
            }

            val self = ctx.packageName

            // canRequestPackageInstalls exists only from API 26. Below that, the check is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !ctx.packageManager.canRequestPackageInstalls()
            ) {
                // Send the user to grant it for this app, then stop.
                val gate =
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$self"))
                start(gate)
                promise.reject(
                    "needs_permission",
                    "Allow this app to install apps, then try again.",
                )
                return
            }

            // "$self.files" must match the FileProvider authority this app declares, and the file
            // must lie under one of its paths. Otherwise this throws, and the promise rejects with
            // install_failed.
            val uri: Uri = FileProvider.getUriForFile(ctx, "$self.files", file)
            val install =
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, APK_TYPE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            start(install)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("install_failed", "cannot open the installer: ${e.message ?: e::class.java.simpleName}", e)
        }
    }

    /** Offer the built APK to other apps through the share sheet. */
    @ReactMethod
    fun share(
        apkPath: String,
        promise: Promise,
    ) {
        try {
            val file = File(apkPath)
            if (!file.isFile) {
                promise.reject("not_found", "no APK at $apkPath")
                return
            }

            val self = ctx.packageName
            val uri: Uri = FileProvider.getUriForFile(ctx, "$self.files", file)

            val send =
                Intent(Intent.ACTION_SEND)
                    .setType(APK_TYPE)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The clip data carries the URI along with the read grant.
            send.clipData = ClipData.newRawUri(file.name, uri)

            // The chooser is given the read grant as well.
            val sheet = Intent.createChooser(send, null).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            start(sheet)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("share_failed", "cannot open the share sheet: ${e.message ?: e::class.java.simpleName}", e)
        }
    }

    @ReactMethod
    fun isInstalled(
        packageId: String,
        promise: Promise,
    ) {
        try {
            // NameNotFoundException means the package is absent, so the promise resolves false.
            // Any other failure rejects.
            ctx.packageManager.getPackageInfo(packageId, 0)
            promise.resolve(true)
        } catch (_: PackageManager.NameNotFoundException) {
            promise.resolve(false)
        } catch (e: Exception) {
            promise.reject("is_installed", e.message ?: e::class.java.simpleName, e)
        }
    }

    /** Open an installed app at its launcher screen. */
    @ReactMethod
    fun launch(
        packageId: String,
        promise: Promise,
    ) {
        try {
            val intent =
                ctx.packageManager.getLaunchIntentForPackage(packageId)
                    ?: run {
                        promise.reject("not_installed", "$packageId is not installed or has no launcher screen")
                        return
                    }
            start(intent)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("launch_failed", "cannot open $packageId: ${e.message ?: e::class.java.simpleName}", e)
        }
    }

    private fun start(intent: Intent) {
        // currentActivity is null while no activity is attached, such as when the app is in the
        // background.
        val activity = ctx.currentActivity
        if (activity != null) {
            activity.startActivity(intent)
        } else {
            // No activity to start from: launch in a new task.
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private companion object {
        const val APK_TYPE = "application/vnd.android.package-archive"
    }
}
