// Stand-in for Google Fit (not rebuilt): disabling Fit removes the account's grants.
package com.google.android.gms.fitness;

import com.google.android.gms.tasks.Task;

public class ConfigClient {
  public Task<Void> disableFit() {
    FitStandIn.granted.clear();
    return Task.forResult(null);
  }
}
