// Stand-in for Flutter's embedding (no registry here serves it): the messenger between the host
// and the plugins' channels. HostMessenger is the host's side of it.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /** The plugin's handler for calls that the host sends on this channel; null removes it. */
  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

  /** A call that the plugin makes back to the host on this channel. */
  void invokeMethod(String channel, MethodCall call);
}
