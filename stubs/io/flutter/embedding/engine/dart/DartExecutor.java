// Stand-in for the Flutter engine's DartExecutor. Its messenger routes a call from the Dart side
// (an example or a test) to the channel's handler, and keeps, in order, what Android sends to Dart.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new LinkedHashMap<>();

    private final Map<String, List<MethodCall>> sentToDart = new LinkedHashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public synchronized void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        this.handlers.put(channel, handler);
    }

    @Override
    public synchronized void send(String channel, MethodCall call) {
        this.sentToDart.computeIfAbsent(channel, name -> new ArrayList<>()).add(call);
    }

    /** The Dart side calls a channel method; the reply comes to result (no handler: not implemented). */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = this.handlers.get(channel);
        }
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** The channels that have a handler, in the order they got it. */
    public synchronized List<String> channels() {
        return new ArrayList<>(this.handlers.keySet());
    }

    /** What Android sent to Dart on the channel with invokeMethod, in order. */
    public synchronized List<MethodCall> sentToDart(String channel) {
        return new ArrayList<>(this.sentToDart.getOrDefault(channel, new ArrayList<>()));
    }
}
