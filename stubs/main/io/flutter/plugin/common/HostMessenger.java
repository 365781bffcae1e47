// Stand-in for Flutter's embedding (no registry here serves it): the host's end of the channels.
// It sends method calls to the plugins' handlers, answers with what the handler replies (a handler
// that throws a RuntimeException answers an error with code "error", as in Flutter), and hands
// every call that a plugin makes back to the host's listener.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class HostMessenger implements BinaryMessenger {
  /** What the host hears from the plugins: replies to its calls and the calls made back to it. */
  public interface Listener {
    void onPluginCall(String channel, MethodCall call);
  }

  /** How a call was answered: kind is "success", "error" or "notImplemented". */
  public static final class Reply {
    public String kind;
    public Object value;
    public String errorCode;
    public String errorMessage;

    @Override
    public String toString() {
      switch (kind == null ? "" : kind) {
        case "success":
          return "success(" + value + ")";
        case "error":
          return "error(" + errorCode + ", " + errorMessage + ")";
        case "notImplemented":
          return "notImplemented";
        default:
          return "no reply yet";
      }
    }
  }

  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  private final Listener listener;

  public HostMessenger(Listener listener) {
    this.listener = listener;
  }

  @Override
  public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  @Override
  public void invokeMethod(String channel, MethodCall call) {
    listener.onPluginCall(channel, call);
  }

  /** Sends a call from the host; the reply is filled in when the plugin answers. */
  public Reply send(String channel, String method, Object arguments) {
    final Reply reply = new Reply();
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      reply.kind = "notImplemented";
      return reply;
    }
    MethodChannel.Result result = new MethodChannel.Result() {
      @Override
      public void success(Object value) {
        reply.kind = "success";
        reply.value = value;
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        reply.kind = "error";
        reply.errorCode = errorCode;
        reply.errorMessage = errorMessage;
      }

      @Override
      public void notImplemented() {
        reply.kind = "notImplemented";
      }
    };
    try {
      handler.onMethodCall(new MethodCall(method, arguments), result);
    } catch (RuntimeException e) {
      result.error("error", e.getMessage(), null);
    }
    return reply;
  }
}
