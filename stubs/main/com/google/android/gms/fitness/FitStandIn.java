// Stand-in for Google Fit (not rebuilt) and sign-in: what the account was granted and what Fit stores. It starts with nothing;
// only the host's or a test's own calls grant scopes (consent, as the user agreeing on the consent
// screen) or store data points and sessions.
package com.google.android.gms.fitness;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.data.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FitStandIn {
  public static final Set<Scope> granted = new HashSet<>();
  public static final List<DataPoint> points = new ArrayList<>();
  public static final List<Session> sessions = new ArrayList<>();

  /** The user agrees to the consent screen: every scope it asks for is granted. */
  public static void consent(Intent consentScreen) {
    for (String name : consentScreen.getStringArrayListExtra(GoogleSignIn.EXTRA_SCOPES)) {
      granted.add(new Scope(name));
    }
  }

  /** Stores a data point; fieldsAndValues alternate a Field and its value. */
  public static void insert(DataType type, long startMillis, long endMillis, String app, Object... fieldsAndValues) {
    Map<Field, Value> values = new HashMap<>();
    for (int i = 0; i < fieldsAndValues.length; i += 2) {
      Field field = (Field) fieldsAndValues[i];
      values.put(field, new Value(field.getFormat(), fieldsAndValues[i + 1]));
    }
    points.add(new DataPoint(type, values, startMillis, endMillis, new DataSource(app)));
  }

  public static void insertSession(long startMillis, long endMillis, String app) {
    sessions.add(new Session(startMillis, endMillis, app));
  }

  public static void reset() {
    granted.clear();
    points.clear();
    sessions.clear();
  }
}
