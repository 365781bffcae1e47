// Stand-in for Flutter's embedding (no registry here serves it): one method call on a channel.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** The value under key when the arguments are a map, as Flutter's codec hands them over. */
  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    if (arguments == null) {
      return null;
    }
    if (!(arguments instanceof Map)) {
      throw new ClassCastException();
    }
    return (T) ((Map<?, ?>) arguments).get(key);
  }
}
