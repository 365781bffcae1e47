// Stand-in for Google Play services (sign-in is not rebuilt): a granted access scope.
package com.google.android.gms.common.api;

public final class Scope {
  private final String name;

  public Scope(String name) {
    this.name = name;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Scope && ((Scope) other).name.equals(name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
