// Stand-in for Flutter's DartExecutor, the engine's messenger (Flutter's engine is not served): it
// carries calls by channel name, no byte codec: dispatch() from Dart to the app, send() the other way.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor {
    private final Map<String, MethodChannel.MethodCallHandler> appHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        appHandlers.put(channel, handler);
    }

    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    public void dispatch(String channel, MethodCall call, MethodChannel.Result reply) {
        deliver(appHandlers.get(channel), call, reply);
    }

    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        deliver(dartHandlers.get(channel), call, reply);
    }

    // Nobody listening answers not implemented; reply is null when no answer is wanted.
    private static void deliver(MethodChannel.MethodCallHandler handler, MethodCall call, MethodChannel.Result reply) {
        if (handler != null) {
            // Runs the handler at once on the caller's thread, so any answer is in the reply
            // before dispatch returns; Flutter's messenger delivers and replies asynchronously.
            handler.onMethodCall(call, reply);
        } else if (reply != null) {
            reply.notImplemented();
        }
    }
}
