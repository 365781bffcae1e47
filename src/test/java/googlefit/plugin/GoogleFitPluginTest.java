/*
 * Robolectric tests drive GoogleFitPlugin through FlutterHost's HEALTH channel. FitStandIn acts as
 * both Google Fit and sign-in: one static store of grants, data points and sessions, which setUp
 * clears. Authorization takes two steps. requestAuthorization starts a consent intent for result
 * with request code 2222 and leaves its reply pending; the test then grants the listed scopes with
 * FitStandIn.consent and passes the result back through onActivityResult. Data tests store points
 * and sessions, call getData for one key over the fixed START to END window, and check the entries
 * that come back.
 */
package googlefit.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.FitStandIn;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.HealthDataTypes;
import com.google.android.gms.fitness.data.HealthFields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import example.FlutterHost;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.HostMessenger;

/** Jobs G1-G5 through GoogleFitPlugin, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitPluginTest {
  /**
   * START is a fixed epoch-millisecond instant and END is 86,400,000 ms (24 hours) later, so every
   * getData call reads a one-day window.
   */
  static final long START = 1_700_000_000_000L;
  static final long END = START + 86_400_000L;
  Activity activity;
  FlutterHost host;

  @Before
  public void setUp() {
    // FitStandIn keeps grants, points and sessions in static fields, so clearing them here stops
    // one test's consent or stored data from leaking into the next.
    FitStandIn.reset();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    // The host is tied to this activity, so the consent screen the plugin starts can be read back
    // with shadowOf(activity).
    host = new FlutterHost(activity, null);
  }

  @After
  public void tearDown() {
    host.detach();
  }

  HostMessenger.Reply call(String method, Object arguments) {
    return host.call(FlutterHost.HEALTH, method, arguments);
  }

  /** requestAuthorization, then the user's answer on the consent screen. */
  HostMessenger.Reply authorize(boolean agree) {
    // The consent intent must carry request code 2222, the code the result is later delivered
    // with, and the reply stays unanswered (null kind) until that result arrives.
    HostMessenger.Reply reply = call("requestAuthorization", null);
    ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(2222, consent.requestCode);
    assertEquals(GoogleSignIn.ACTION_CONSENT, consent.intent.getAction());
    assertNull(reply.kind);
    // Scopes are granted only on agreement. With RESULT_CANCELED the reply is false even when
    // earlier grants remain, as the second authorize call in
    // requestAuthorizationAnswersWithTheConsentScreensResult shows.
    if (agree) {
      FitStandIn.consent(consent.intent);
    }
    host.onActivityResult(consent.requestCode, agree ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    return reply;
  }

  HostMessenger.Reply getData(String key) {
    Map<String, Object> arguments = new HashMap<>();
    arguments.put("dataTypeKey", key);
    arguments.put("startTime", START);
    arguments.put("endTime", END);
    return call("getData", arguments);
  }

  /** A host with no activity: the plugin is attached to the engine only. */
  HostMessenger.Reply callWithoutActivity(String method, Object arguments) {
    // Only onAttachedToEngine runs here, never an activity attach, so the plugin has an
    // application context but no activity to show consent on.
    HostMessenger messenger = new HostMessenger((channel, call) -> { });
    new GoogleFitPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), messenger));
    return messenger.send(FlutterHost.HEALTH, method, arguments);
  }

  @Test
  public void hasPermissionsIsTrueOnlyWhenEveryTypeIsGranted() {
    // Nothing is granted after reset, so the answer is false before any consent.
    assertEquals(false, call("hasPermissions", null).value);
    call("requestAuthorization", null);
    Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
    ArrayList<String> scopes = new ArrayList<>(consent.getStringArrayListExtra(GoogleSignIn.EXTRA_SCOPES));
    // Dropping the first scope grants all but one, and hasPermissions must still be false, because
    // the check needs every requested scope.
    scopes.remove(0);
    FitStandIn.consent(new Intent().putStringArrayListExtra(GoogleSignIn.EXTRA_SCOPES, scopes));
    assertEquals(false, call("hasPermissions", null).value);
    // Agreeing to the full consent list adds the missing scope, which turns the answer true.
    FitStandIn.consent(consent);
    assertEquals(true, call("hasPermissions", null).value);
  }

  @Test
  public void requestAuthorizationAnswersWithTheConsentScreensResult() {
    assertEquals(true, authorize(true).value);
    assertEquals(false, authorize(false).value);
    // With no activity no consent screen can open, so the call answers false instead of waiting.
    assertEquals(false, callWithoutActivity("requestAuthorization", null).value);
  }

  @Test
  public void requestAuthorizationFollowsTheActivityAcrossAConfigurationChange() {
    Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
    ActivityPluginBinding binding = new ActivityPluginBinding(recreated);
    // Detaching and reattaching with a new activity models a rotation, so the consent screen must
    // start on recreated, not on the old activity.
    host.fitPlugin.onDetachedFromActivityForConfigChanges();
    host.fitPlugin.onReattachedToActivityForConfigChanges(binding);
    HostMessenger.Reply reply = call("requestAuthorization", null);
    FitStandIn.consent(shadowOf(recreated).getNextStartedActivityForResult().intent);
    // The binding reports whether the plugin handled a result: the unrelated code 1234 is not
    // claimed, and 2222 is.
    assertFalse(binding.onActivityResult(1234, Activity.RESULT_OK, null));
    assertTrue(binding.onActivityResult(2222, Activity.RESULT_OK, null));
    host.idle();
    assertEquals(true, reply.value);
  }

  @Test
  public void aCallWaitingOnTheConsentScreenIsAnsweredWhateverComesBetween() {
    HostMessenger.Reply first = call("requestAuthorization", null);
    // While the first request waits, revokePermissions fails because nothing is granted yet, and
    // hasPermissions answers false; neither one settles the waiting reply.
    assertEquals("no-granted-scopes", call("revokePermissions", null).errorCode);
    assertEquals(false, call("hasPermissions", null).value);
    assertNull(first.kind);
    HostMessenger.Reply second = getData("STEPS");
    // A second call that needs consent answers the first with authorization-superseded, and the
    // later consent result then goes to the second reply.
    assertEquals("authorization-superseded", first.errorCode);
    FitStandIn.consent(shadowOf(activity).getNextStartedActivityForResult().intent);
    host.onActivityResult(2222, Activity.RESULT_OK, null);
    assertEquals(true, second.value);
  }

  @Test
  public void getDataReadsTheStoredValuesOfEachKeyWithinTheTimeRange() {
    authorize(true);
    String app = "com.example.health";
    // This step point lies inside the window. The one at END + 1000 starts after END and must be
    // left out, so STEPS yields exactly one value.
    FitStandIn.insert(DataType.TYPE_STEP_COUNT_DELTA, START + 1000, START + 2000, app, Field.FIELD_STEPS, 1200);
    FitStandIn.insert(DataType.TYPE_STEP_COUNT_DELTA, END + 1000, END + 2000, app, Field.FIELD_STEPS, 900);
    FitStandIn.insert(DataType.TYPE_CALORIES_EXPENDED, START, START + 60_000, app, Field.FIELD_CALORIES, 250.5f);
    FitStandIn.insert(DataType.TYPE_HEART_RATE_BPM, START, START, app, Field.FIELD_BPM, 72f);
    FitStandIn.insert(HealthDataTypes.TYPE_BODY_TEMPERATURE, START, START, app, HealthFields.FIELD_BODY_TEMPERATURE, 36.5f);
    FitStandIn.insert(HealthDataTypes.TYPE_BLOOD_PRESSURE, START, START, app,
        HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC, 120f, HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC, 80f);
    FitStandIn.insert(HealthDataTypes.TYPE_OXYGEN_SATURATION, START, START, app, HealthFields.FIELD_OXYGEN_SATURATION, 98f);
    FitStandIn.insert(HealthDataTypes.TYPE_BLOOD_GLUCOSE, START, START, app, HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL, 5.5f);
    FitStandIn.insert(DataType.TYPE_SLEEP_SEGMENT, START, START + 3_600_000, app, Field.FIELD_SLEEP_SEGMENT_TYPE, 4);
    // The first session runs from START + 600,000 to START + 2,400,000 ms, which is 1,800,000 ms
    // or 30 minutes, reported by WORKOUT as 30L. The second session starts 600,000 ms before START
    // and so falls outside.
    FitStandIn.insertSession(START + 600_000, START + 2_400_000, app);
    FitStandIn.insertSession(START - 600_000, START + 600_000, app);

    // BLOOD_GLUCOSE alone expects a Double, 99.0, from the stored 5.5f, while the other float
    // readings come back as the same Float; WORKOUT expects a Long.
    Object[][] expected = {
        {"STEPS", 1200}, {"ACTIVE_ENERGY_BURNED", 250.5f}, {"HEART_RATE", 72f}, {"BODY_TEMPERATURE", 36.5f},
        {"BLOOD_PRESSURE_SYSTOLIC", 120f}, {"BLOOD_PRESSURE_DIASTOLIC", 80f}, {"BLOOD_OXYGEN", 98f},
        {"BLOOD_GLUCOSE", 99.0}, {"SLEEP_IN_BED", 4}, {"WORKOUT", 30L}};
    for (Object[] row : expected) {
      List<?> values = (List<?>) getData((String) row[0]).value;
      // Each key must yield exactly one entry, and both its value and its source_id (the inserting
      // app's package) are checked.
      assertEquals(row[0] + " values", 1, values.size());
      Map<?, ?> value = (Map<?, ?>) values.get(0);
      assertEquals((String) row[0], row[1], value.get("value"));
      assertEquals(app, value.get("source_id"));
    }
    Map<?, ?> steps = (Map<?, ?>) ((List<?>) getData("STEPS").value).get(0);
    // date_from and date_to carry the point's own start and end, not the edges of the query
    // window.
    assertEquals(Arrays.asList(START + 1000, START + 2000), Arrays.asList(steps.get("date_from"), steps.get("date_to")));
  }

  @Test
  public void getDataWithoutPermissionAsksForItFirst() {
    // Without grants, getData opens the consent screen and waits; after agreement its reply is
    // true rather than data.
    HostMessenger.Reply reply = getData("STEPS");
    Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
    FitStandIn.consent(consent);
    host.onActivityResult(2222, Activity.RESULT_OK, null);
    assertEquals(true, reply.value);
  }

  @Test
  public void getDataErrorsAnswerTheirOwnCall() {
    authorize(true);
    HostMessenger.Reply unknown = getData("WEIGHT");
    // An unknown key answers its own call with the code error and a message naming the key.
    assertEquals("error", unknown.errorCode);
    assertEquals("Unsupported dataType: WEIGHT", unknown.errorMessage);
    Map<String, Object> arguments = new HashMap<>();
    arguments.put("dataTypeKey", "STEPS");
    // With no activity, getData fails at once with no-activity instead of waiting for consent.
    assertEquals("no-activity", callWithoutActivity("getData", arguments).errorCode);
  }

  @Test
  public void revokePermissionsDisablesFitOrReportsThatNothingIsGranted() {
    // Before any grant, revoking fails with no-granted-scopes. After authorizing it succeeds, and
    // hasPermissions turns false because disabling Fit clears every grant in FitStandIn.
    assertEquals("no-granted-scopes", call("revokePermissions", null).errorCode);
    authorize(true);
    assertEquals(true, call("revokePermissions", null).value);
    assertEquals(false, call("hasPermissions", null).value);
  }

  @Test
  public void otherMethodsAreNotImplemented() {
    // A method name the plugin does not handle gets a notImplemented reply.
    assertEquals("notImplemented", call("getSteps", null).kind);
  }
}
