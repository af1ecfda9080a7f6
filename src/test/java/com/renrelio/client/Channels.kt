/*
 * Lets tests act as the Dart side: call hands a method call to the app's handler for the named
 * channel and returns a Reply that has already recorded the answer, which a test reads as a value
 * or as text.
 */
package com.renrelio.client

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Plays the Dart side: the reply to one call, as its value and as text. */
class Reply : MethodChannel.Result {
    var value: Any? = null
    /**
     * Stays this way when nobody answers the call.
     */
    private var text = "no reply"

    override fun success(result: Any?) {
        value = result
        text = "$result"
    }

    override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
        text = "error $errorCode: $errorMessage"
    }

    override fun notImplemented() {
        text = "not implemented"
    }

    override fun toString() = text
}

/** Sends a call from the Dart side through the engine's messenger on channel com.renrelio.client/[channel]. */
fun HostActivity.call(channel: String, method: String, arguments: Map<String, Any?> = emptyMap()) =
    Reply().also { flutterEngine.dartExecutor.dispatch("com.renrelio.client/$channel", MethodCall(method, arguments), it) }
