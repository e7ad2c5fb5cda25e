// Stand-in for the Flutter engine's BinaryMessenger: method calls pass as objects, with no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call);
}
