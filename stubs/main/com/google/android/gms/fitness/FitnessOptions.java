// Stand-in for Google Fit (not rebuilt): the scopes a set of data types needs.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;

import java.util.LinkedHashSet;
import java.util.Set;

public final class FitnessOptions {
  public static final int ACCESS_READ = 0;

  public final Set<Scope> scopes = new LinkedHashSet<>();

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private final FitnessOptions options = new FitnessOptions();

    public Builder addDataType(DataType dataType) {
      return addDataType(dataType, ACCESS_READ);
    }

    /**
     * This stub ignores access and always adds a read scope; the real builder distinguishes write
     * access.
     */
    public Builder addDataType(DataType dataType, int access) {
      options.scopes.add(new Scope(dataType.getName() + ".read"));
      return this;
    }

    public Builder accessActivitySessions(int access) {
      options.scopes.add(new Scope("sessions.read"));
      return this;
    }

    public FitnessOptions build() {
      return options;
    }
  }
}
