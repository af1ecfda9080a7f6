/*
 * Answers Flutter method-channel calls for the host activity. The constructor's selector picks
 * which of four groups of method names this instance serves: installing an app update, copying a
 * cached image to the clipboard, forwarding account and message calls to Open_im_sdk, or device
 * chores such as icon switching, screen-capture blocking, and network and device info. Every
 * branch runs inside with(host), so packageManager, cacheDir, startActivity and window resolve on
 * the activity. A call ends in success, error or notImplemented on the result, either at once or,
 * for SDK calls that take a callback, later on the UI thread.
 */
package app.bridge

import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import callback.ResultCallback
import com.renrelio.client.HostActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import open_im_sdk.Open_im_sdk

/**
 * The selector is fixed for the life of the instance. Names belonging to another group fall to
 * that group's else branch and get notImplemented.
 */
class HostMethodHandler(
    private val host: HostActivity,
    private val selector: Int
) : MethodChannel.MethodCallHandler {

    /**
     * A bare return inside these branches leaves onMethodCall itself, because with is inline. The
     * error paths rely on this to avoid also reaching success.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        with(host) {
        when (selector) {
            // The whole group is inside one try, so a missing path argument (the !! throws) or a
            // failed startActivity becomes a "failed" error carrying the exception message.
            0 -> {
                try {
                    when (call.method) {
                        // ── Host-app install ──
                        "canInstall" -> result.success(
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls()
                        )
                        "openInstallSettings" -> {
                            startActivity(
                                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:$packageName".toUri())
                            )
                            result.success(null)
                        }
                        "versionCode" -> {
                            val info = packageManager.getPackageInfo(packageName, 0)
                            // Both branches yield a Long, so Dart always receives an int. Below
                            // API 28 the int versionCode is widened.
                            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
                                       else @Suppress("DEPRECATION") info.versionCode.toLong()
                            result.success(code)
                        }
                        "install" -> {
                            // Sandboxed to the updates cache, traversal included.
                            val apk = File(call.argument<String>("path")!!)
                            // The comparison uses canonical paths, which resolve "..". A path like
                            // updates/../other.apk therefore falls outside the prefix.
                            val updates = File(cacheDir, "updates").canonicalPath
                            // The trailing "/" in the prefix stops sibling folders from matching.
                            // For example, cacheDir/updates-old/a.apk canonicalises to
                            // ".../updates-old/a.apk", which does not start with ".../updates/".
                            if (!apk.canonicalPath.startsWith("$updates/") || !apk.exists()) {
                                result.error("bad_path", "安装包不存在", null); return
                            }
                            // FileProvider.getUriForFile throws if no provider has this authority
                            // or its configured paths do not cover the file. The catch below
                            // reports that as "failed".
                            val uri = FileProvider.getUriForFile(this, "$packageName.files", apk)
                            startActivity(
                                Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(uri, "application/vnd.android.package-archive")
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            )
                            // Success means only that the installer screen was launched, not that
                            // the update was installed.
                            result.success(null)
                        }
                        else -> result.notImplemented()
                    }
                } catch (e: Exception) { result.error("failed", e.message, null) }
            }
            1 -> {
                // In this group only copyImage is wrapped in try. Other names simply get
                // notImplemented.
                when (call.method) {
                    // ── Image into the clipboard ──
                    // Returns whether the system is Android 13+.
                    "copyImage" -> try {
                        val png = File(call.argument<String>("path")!!)
                        // Locked to the clip cache before FileProvider so the path can't name an
                        // arbitrary file into a content URI.
                        val staged = File(cacheDir, "clip").canonicalPath
                        // This uses the same canonical-prefix check as install, applied to
                        // cacheDir/clip. A file outside it, or one that does not exist, is
                        // rejected before any URI is made.
                        if (!png.canonicalPath.startsWith("$staged/") || !png.exists()) {
                            result.error("bad_path", "图片不存在", null)
                            return
                        }
                        val uri = FileProvider.getUriForFile(this, "$packageName.files", png)
                        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // ClipData.newUri asks the content resolver for the URI's MIME type to
                        // fill the clip description. "image" is only the clip label.
                        clipboard.setPrimaryClip(ClipData.newUri(contentResolver, "image", uri))
                        // The returned flag depends only on the SDK level. It is computed after
                        // the clip is set, so reaching it also means the copy call did not throw.
                        val flagged = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        result.success(flagged)
                    } catch (e: Exception) { result.error("failed", e.message, null) }
                    else -> result.notImplemented()
                }
            }
            2 -> {
                // ── Native SDK calls, each tagged with a unique key. ──
                val key = "k-${System.nanoTime()}"
                // A missing userID becomes an empty string rather than null, and is passed to
                // every SDK method that takes one.
                val userID = call.argument<String>("userID") ?: ""
                // Replies are posted to the UI thread because MethodChannel.Result must be
                // answered on the platform main thread. The SDK may invoke the callback from
                // another thread. The callback is built for every call but only used by methods
                // that take it.
                val callback = ResultCallback { e, s ->
                    runOnUiThread { if (e != null) result.error("failed", e.message, null) else result.success(s) }
                }
                // accountUnread, userLoginStatus and accounts return a value synchronously, so
                // they reply at once. The other methods hand over the callback and reply only when
                // the SDK invokes it.
                try {
                    // Missing JSON arguments default to "[]". The numeric ones arrive as Number
                    // because Dart ints may come through as Integer or Long. For example, a keep
                    // of 500 becomes 500L, and an absent keep becomes 3000L with a retention floor
                    // of 0L.
                    when (call.method) {
                        "loginBackground" -> Open_im_sdk.loginBackground(
                            callback,
                            key,
                            userID,
                            call.argument<String>("token") ?: "")
                        "accountUnread" -> result.success(Open_im_sdk.getAccountUnread(key, userID))
                        "userLoginStatus" -> result.success(Open_im_sdk.getUserLoginStatus(key, userID))
                        "accounts" -> result.success(Open_im_sdk.getAccounts(key))
                        "logoutUser" -> Open_im_sdk.logoutUser(
                            callback,
                            key, userID)
                        "switchUser" -> Open_im_sdk.switchUser(
                            callback,
                            key, userID)
                        "applyMessageEdit" -> Open_im_sdk.applyMessageEdit(
                            callback,
                            key, call.argument<String>("conversationID") ?: "",
                            call.argument<String>("clientMsgID") ?: "",
                            call.argument<String>("edit") ?: "")

                        "importActivityRows" -> Open_im_sdk.importActivityRows(
                            callback,
                            key, call.argument<String>("expectedUserID") ?: "",
                            call.argument<String>("conversationID") ?: "",
                            call.argument<String>("rowsJSON") ?: "[]")
                        "deleteActivityRows" -> Open_im_sdk.deleteActivityRows(
                            callback,
                            key, call.argument<String>("expectedUserID") ?: "",
                            call.argument<String>("conversationID") ?: "",
                            call.argument<String>("rowsJSON") ?: "[]")
                        "trimActivityRows" -> Open_im_sdk.trimActivityRows(
                            callback,
                            key, call.argument<String>("expectedUserID") ?: "",
                            call.argument<String>("conversationID") ?: "",
                            (call.argument<Number>("keep"))?.toLong() ?: 3000L,
                            (call.argument<Number>("retentionFloorMs"))?.toLong() ?: 0L)
                        "replaceActivitySubscriptions" -> Open_im_sdk.replaceActivitySubscriptions(
                            callback,
                            key, call.argument<String>("expectedUserID") ?: "",
                            call.argument<String>("groupIDs") ?: "[]")

                        "importReliableHistory" -> Open_im_sdk.importReliableHistory(
                            callback,
                            key, call.argument<String>("expectedUserID") ?: "",
                            call.argument<String>("conversationID") ?: "",
                            call.argument<String>("messages") ?: "[]")
                        else -> result.notImplemented()
                    }
                } catch (e: Exception) { result.error("failed", e.message, null) }
            }
            else -> {
                when (call.method) {
                    // ── Dynamic app icon ──────────────────────────────────────────────────
                    "setIcon" -> {
                        // An id with no entry in the host's aliases map is rejected with bad_icon
                        // and nothing changes.
                        val alias = aliases[call.argument<String>("id") ?: ""]
                        if (alias == null) { result.error("bad_icon", "没有这套图标", null); return }
                        // The chosen alias is enabled before the others are disabled, so at no
                        // point during the switch are all listed aliases off. DONT_KILL_APP keeps
                        // the process running through each component change.
                        if (!isAliasEnabled(alias))
                            packageManager.setComponentEnabledSetting(
                                ComponentName(this, alias), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
                        // Only aliases currently enabled are touched, so repeating the same id
                        // makes no package-manager calls.
                        for (other in aliases.values)
                            if (other != alias && isAliasEnabled(other)) packageManager.setComponentEnabledSetting(
                                ComponentName(this, other), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
                        refreshTaskDescription()
                        result.success(null)
                    }
                    "getIcon" -> result.success(currentAlias())

                    // ── Screen-capture gate ───────────────────────────────────────────────
                    "secure" -> {
                        // Only an explicit true turns protection on. False, a missing argument, or
                        // a non-boolean value clears FLAG_SECURE.
                        if (call.argument<Boolean>("on") == true)
                            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        else
                            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        result.success(null)
                    }

                    // ── Open the system app-info page ─────────────────────────────────────
                    "openAppSettings" -> try {
                        startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                        result.success(null)
                    } catch (e: Exception) { result.error("failed", e.message, null) }

                    // ── Network economy ───────────────────────────────────────────────────
                    "network" -> {
                        // restrictBackgroundStatus equals ENABLED only when Data Saver is on and
                        // this app is not exempted. An exempted app gets WHITELISTED, so saveData
                        // reports false.
                        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        result.success(
                            mapOf(
                                // Any metered network.
                                "metered" to cm.isActiveNetworkMetered,
                                // Data saver explicitly throttling background data.
                                "saveData" to (cm.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED),
                            )
                        )
                    }
                    "info" -> {
                        val mem = ActivityManager.MemoryInfo()
                        (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mem)
                        // Capitalise the manufacturer and prefix it to the model unless the model
                        // already starts with it.
                        val raw = Build.MANUFACTURER
                        // For example, manufacturer "acme" with model "X1" gives "Acme X1". A
                        // model of "ACME X1" already starts with the manufacturer ignoring case,
                        // so it is kept unchanged and not capitalised.
                        val brand = raw.replaceFirstChar { it.uppercase() }
                        val model = Build.MODEL.let { if (it.startsWith(raw, ignoreCase = true)) it else "$brand $it" }
                        // ramMB uses whole-number division by 1048576. For example, 8,000,000,000
                        // bytes of total memory reports 7629.
                        result.success(
                            mapOf("model" to model, "os" to "Android ${Build.VERSION.RELEASE}",
                                  "sdk" to Build.VERSION.SDK_INT, "ramMB" to (mem.totalMem / 1048576))
                        )
                    }
                    else -> result.notImplemented()
                }
            }
        }
        }
    }
}
