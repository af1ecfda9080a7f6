/*
 * Tests HostActivity from the Dart side under Robolectric. Each test gets a freshly started
 * activity and sends calls on its four channels through call. It then checks the reply together
 * with what Android shows afterwards, such as the started intent, the primary clip, the window
 * flags or the task description.
 */
package com.renrelio.client

import android.app.ActivityManager
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HostActivityTest {
    /**
     * JUnit makes one instance per test, so every test starts from a new activity.
     */
    private val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

    /**
     * Makes an empty file, with its folders, under the cache folder and returns its path;
     * "clip/a.png" gives <cacheDir>/clip/a.png.
     */
    private fun cacheFile(path: String) = File(activity.cacheDir, path).apply { parentFile!!.mkdirs(); createNewFile() }.path

    private fun device(method: String, vararg arguments: Pair<String, Any?>) = activity.call("device", method, mapOf(*arguments))

    /**
     * Reads Activity's mTaskDescription by reflection to see the colour, label and icon last
     * applied.
     */
    private fun task() = ReflectionHelpers.getField<ActivityManager.TaskDescription>(activity, "mTaskDescription")

    @Test
    fun startRegistersTheFourChannels() {
        // One known method per channel; copyImage with no path is expected to fail with code
        // failed and no message.
        assertEquals(1L, activity.call("install", "versionCode").value)
        assertEquals("error failed: null", activity.call("clipboard", "copyImage").toString())
        assertEquals(0L, activity.call("im", "userLoginStatus").value)
        assertEquals("classic", device("getIcon").value)
        for (channel in listOf("install", "clipboard", "im", "device")) {
            assertEquals("not implemented", activity.call(channel, "nope").toString())
        }
    }

    @Test
    fun installPermissionAndSettingsScreens() {
        assertEquals(false, activity.call("install", "canInstall").value)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // canInstall follows whether the package manager allows install requests.
        assertEquals(true, activity.call("install", "canInstall").value)
        activity.call("install", "openInstallSettings")
        // nextStartedActivity removes the intent it returns, so each started screen is checked
        // once, in order.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        device("openAppSettings")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:com.renrelio.client", intent.dataString)
    }

    // FileProvider keeps the first cache folder it sees for the whole run, so both jobs that reach it share this test.
    @Test
    fun installAndCopyImageHandOnContentUris() {
        assertEquals("null", activity.call("install", "install", mapOf("path" to cacheFile("updates/app.apk"))).toString())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The APK reaches the installer as a content URI of the com.renrelio.client.files
        // provider, keeping its path under the cache folder.
        assertEquals("content://com.renrelio.client.files/updates/app.apk", intent.dataString)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)

        assertEquals(true, activity.call("clipboard", "copyImage", mapOf("path" to cacheFile("clip/a.png"))).value)
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        // copyImage puts the image on the clip through the same provider.
        assertEquals("content://com.renrelio.client.files/clip/a.png", clip.getItemAt(0).uri.toString())
    }

    @Test
    fun pathsOutsideTheirCacheFolderAreRefused() {
        val cache = activity.cacheDir.path
        cacheFile("updates2/app.apk")
        // Refused cases: a missing file, one in updates2 whose name only begins like updates, a ..
        // path climbing into updates2, the folder itself, and a file under clip. Each path is also
        // the failure message.
        for (path in listOf("$cache/updates/none.apk", "$cache/updates2/app.apk", "$cache/updates/../updates2/app.apk", "$cache/updates", cacheFile("clip/a.png"))) {
            assertEquals(path, "error bad_path: 安装包不存在", activity.call("install", "install", mapOf("path" to path)).toString())
        }
        assertEquals("error failed: null", activity.call("install", "install").toString())
        assertEquals("error bad_path: 图片不存在", activity.call("clipboard", "copyImage", mapOf("path" to cacheFile("clip2/a.png"))).toString())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun setIconSwitchesTheAliasAndTheTaskColour() {
        assertNull(task().icon)
        assertEquals("null", device("setIcon", "id" to "gold").toString())
        assertEquals("gold", device("getIcon").value)
        // Gold paints the task with that rgb colour and gives it an icon.
        assertEquals(Color.rgb(0xD4, 0xAF, 0x37), task().primaryColor)
        assertNotNull(task().icon)

        // A description set afterwards keeps its label, but the test expects gold and the icon to
        // stay in place of its Color.RED.
        activity.setTaskDescription(ActivityManager.TaskDescription("Chat", null, Color.RED))
        assertEquals("Chat", task().label)
        assertEquals(Color.rgb(0xD4, 0xAF, 0x37), task().primaryColor)
        assertNotNull(task().icon)

        assertEquals("error bad_icon: 没有这套图标", device("setIcon", "id" to "neon").toString())
        device("setIcon", "id" to "classic")
        assertEquals("classic", device("getIcon").value)
        // Back on classic the icon goes, and Color.RED, the colour the app set last, returns.
        assertNull(task().icon)
        assertEquals(Color.RED, task().primaryColor)
    }

    @Test
    fun secureSetsAndClearsTheFlag() {
        device("secure", "on" to true)
        assertEquals(FLAG_SECURE, activity.window.attributes.flags and FLAG_SECURE)
        // With no on argument the flag is cleared, as for false.
        device("secure")
        assertEquals(0, activity.window.attributes.flags and FLAG_SECURE)
    }

    @Test
    fun networkAndInfo() {
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
        assertEquals(mapOf("metered" to true, "saveData" to true), device("network").value)

        ShadowBuild.setManufacturer("samsung")
        ShadowBuild.setModel("SM-G991B")
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 3L shl 30 })
        // Manufacturer and model are joined with the manufacturer capitalised. ramMB is totalMem
        // in MiB: 3 shl 30 bytes gives 3 × 1024 = 3072. os and sdk follow the simulated SDK 35.
        assertEquals(mapOf("model" to "Samsung SM-G991B", "os" to "Android 15", "sdk" to 35, "ramMB" to 3072L), device("info").value)
        ShadowBuild.setModel("SAMSUNG Galaxy")
        // A model that already starts with the manufacturer, in any case, is expected back as is.
        assertEquals("SAMSUNG Galaxy", (device("info").value as Map<*, *>)["model"])
    }

    @Test
    fun trimMemoryIsReportedToDart() {
        val calls = mutableListOf<MethodCall>()
        activity.flutterEngine.dartExecutor.setDartHandler("com.renrelio.client/device", MethodChannel.MethodCallHandler { call, _ -> calls += call })
        activity.onTrimMemory(15)
        // onTrimMemory(15) is expected to reach Dart as method trim with 15 as its arguments.
        assertEquals("trim 15", calls.joinToString { "${it.method} ${it.arguments}" })
    }
}
