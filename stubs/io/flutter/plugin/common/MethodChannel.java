// Stand-in for the Flutter engine's MethodChannel: a named channel over the BinaryMessenger.
package io.flutter.plugin.common;

public class MethodChannel {

    private final BinaryMessenger messenger;

    private final String name;

    /**
     * No codec is set, unlike Flutter, whose two-argument constructor uses StandardMethodCodec to
     * encode calls.
     */
    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.messenger.setMethodCallHandler(this.name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        this.messenger.send(this.name, new MethodCall(method, arguments));
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
