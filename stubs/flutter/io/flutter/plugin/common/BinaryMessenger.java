/*
 * Stand-in for Flutter's BinaryMessenger. Instead of encoded messages it keeps the handler that
 * each MethodChannel registers under its name, and send is the one way the Dart side's stand-in
 * delivers a call: to the handler of that channel, with the Result that receives the reply.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            // No handler on the platform side: Dart sees MissingPluginException.
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            // As Flutter does, an exception in the handler becomes an error reply.
            result.error("error", e.getMessage(), null);
        }
    }
}
