// Stand-in for Flutter's DartExecutor, the engine's messenger (Flutter's engine is not served).
// It carries method calls by channel name, with no byte codec: dispatch() takes a call from the
// Dart side to the app's handler, send() takes the app's call to the handler the Dart side set.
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

    // A channel nobody listens on answers not implemented; reply may be null when no answer is wanted.
    private static void deliver(MethodChannel.MethodCallHandler handler, MethodCall call, MethodChannel.Result reply) {
        if (handler != null) {
            handler.onMethodCall(call, reply);
        } else if (reply != null) {
            reply.notImplemented();
        }
    }
}
