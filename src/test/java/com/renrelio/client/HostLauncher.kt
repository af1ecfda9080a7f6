/*
 * Sets up one activity and prints every call the app sends to Dart on the four channels. It then
 * works through the calls file line by line, skipping blank lines and lines starting with #, and
 * prints each call with its reply.
 */
package com.renrelio.client

import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start command: runs HostActivity under Robolectric and plays the Dart side from the calls file
 * named by -Dcalls, one call a line: `<install|clipboard|im|device> <method> [JSON object of arguments]`.
 * `trim <level>` makes Android call onTrimMemory, `file <path>` creates an empty file, and `$CACHE`
 * stands for the app's cache folder.
 */
@RunWith(RobolectricTestRunner::class)
class HostLauncher {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        for (name in listOf("install", "clipboard", "im", "device")) {
            activity.flutterEngine.dartExecutor.setDartHandler("com.renrelio.client/$name", MethodChannel.MethodCallHandler { call, _ ->
                println("to Dart on $name: ${call.method} ${call.arguments}")
            })
        }
        File(System.getProperty("calls")).forEachLine { raw ->
            val words = raw.replace("\$CACHE", activity.cacheDir.path).trim().split(Regex("\\s+"), 3)
            when {
                words[0].isEmpty() || words[0].startsWith("#") -> {}
                words[0] == "trim" -> activity.onTrimMemory(words[1].toInt())
                words[0] == "file" -> File(words[1]).apply { parentFile!!.mkdirs() }.createNewFile()
                else -> {
                    // With no third word the call carries an empty argument map.
                    val json = JSONObject(words.getOrElse(2) { "{}" })
                    // Values pass on as org.json reads them, so a nested object stays a
                    // JSONObject.
                    val arguments = json.keys().asSequence().associateWith { json.get(it) }
                    println("${raw.trim()} -> ${activity.call(words[0], words[1], arguments)}")
                }
            }
        }
    }
}
