/*
 * Bridges a Flutter method channel to the Google Fit APIs on Android. It requests and checks read
 * permission for a fixed set of health data types, reads history data points or activity sessions
 * over a time range, and disables Fit access. Calls arrive in onMethodCall and are routed by
 * method name. The getData call either opens the permission screen or reads data, and each entry
 * it returns is a map with value, date_from, date_to and source_id. The permission flow spans two
 * callbacks: requestAuthorization stores the Flutter Result in pendingResult, and onActivityResult
 * answers it later through sendSuccess. Reads run in main-thread coroutines with a timeout and
 * retry, and they share the retryCount field.
 */
package googlefit.plugin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.HealthDataTypes.TYPE_BLOOD_GLUCOSE
import com.google.android.gms.fitness.data.HealthDataTypes.TYPE_BLOOD_PRESSURE
import com.google.android.gms.fitness.data.HealthDataTypes.TYPE_BODY_TEMPERATURE
import com.google.android.gms.fitness.data.HealthDataTypes.TYPE_OXYGEN_SATURATION
import com.google.android.gms.fitness.data.HealthFields
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.request.SessionReadRequest
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.fitness.result.SessionReadResponse
import com.google.android.gms.tasks.Task

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

import java.util.concurrent.TimeUnit

/**
 * GoogleFitPlugin
 *
 * @description このクラスはGoogle Fitとの連携を行うプラグイン。
 * Flutterプラットフォームから呼び出される。
 */
class GoogleFitPlugin: FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {
  /**
   * Assigned in onAttachedToEngine. onDetachedFromEngine reads it, so engine attachment must come
   * first.
   */
  private lateinit var channel : MethodChannel
  /**
   * The Result of the Flutter call waiting on the permission screen. It is set by
   * requestAuthorization and cleared by sendSuccess or sendError once it is the one answered.
   */
  private var pendingResult: Result? = null
  /**
   * Application context from the engine binding. It is null before onAttachedToEngine and after
   * onDetachedFromEngine, and the entry points check for that.
   */
  private var context: Context? = null
  /**
   * Set only while an activity binding is attached. requestAuthorization, handleGetData and
   * revokePermissions need it.
   */
  private var activity: Activity? = null
  private var activityBinding: ActivityPluginBinding? = null
  /**
   * Counts timeout retries across both read paths. It is reset to zero after a success, after a
   * non-timeout failure, or when the limit is reached.
   */
  private var retryCount = 0
  /**
   * Passed to GoogleSignIn.requestPermissions and compared in onActivityResult to recognize the
   * permission screen's result.
   */
  private val fitRequestCode = 2222
  /**
   * Multiplies float blood glucose readings in convertValue; for example, 5.5 becomes 99.0.
   */
  private val glucoseConversionFactor = 18.0

  /**
   * A read that keeps timing out gets up to six attempts of 5000 ms each, about 30 seconds in all,
   * as long as no other read changes retryCount meanwhile.
   */
  private val maxRetries = 5
  private val timeoutMillis = 5000L

  /**
   * These key strings are matched against the dataTypeKey argument in toDataType and toDataField,
   * so both when blocks must list the same keys.
   */
  private var stepsKey = "STEPS"
  private var activeEnergyKey = "ACTIVE_ENERGY_BURNED"
  private var heartRateKey = "HEART_RATE"
  private var bodyTemperatureKey = "BODY_TEMPERATURE"
  private var bloodPressureSystolicKey = "BLOOD_PRESSURE_SYSTOLIC"
  private var bloodPressureDiastolicKey = "BLOOD_PRESSURE_DIASTOLIC"
  private var bloodOxygenKey = "BLOOD_OXYGEN"
  private var bloodGlucoseKey = "BLOOD_GLUCOSE"
  private var sleepInBedKey = "SLEEP_IN_BED"
  private var workoutKey = "WORKOUT"

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // ActivityAwareのonAttachedToActivityより先に呼ばれるため、contextを保持しておく
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "mf_health")
    channel.setMethodCallHandler(this)
    context = flutterPluginBinding.applicationContext
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // Registering the listener lets this plugin receive the result of the permission screen
    // started from this activity.
    binding.addActivityResultListener(this)
    activity = binding.activity
    activityBinding = binding
  }

  override fun onDetachedFromActivityForConfigChanges() {
    // A configuration change reuses the full detach and reattach, so the listener moves to the new
    // binding.
    onDetachedFromActivity()
  }
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }
  override fun onDetachedFromActivity() {
    // Unregisters from the binding that registered it, so onActivityResult is not called while no
    // activity is attached.
    activityBinding?.removeActivityResultListener(this)
    activityBinding = null
    activity = null
  }
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Stops dispatch on the channel. Clearing context makes later paths report no-context.
    channel.setMethodCallHandler(null)
    context = null
  }

  /**
   * flutterから呼び出されるメソッドを処理するハンドラ
   * @param call flutterから渡されたメソッドと引数の情報
   * @param result flutterにデータを返すために必要なオブジェクト、処理が終わったらsuccessやerrorを呼ぶ必要がある
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    // Every branch answers result, either directly or, in the permission flow, later through
    // pendingResult. Unknown names get notImplemented.
    when (call.method) {
      // 権限をリクエストする
      "requestAuthorization" -> requestAuthorization(result)
      // 権限を確認する
      "hasPermissions" -> sendSuccess(result, hasPermissions())
      // データを取得する
      "getData" -> handleGetData(call, result)
      // 権限を解除する
      "revokePermissions" -> revokePermissions(result)
      else -> result.notImplemented()
    }
  }

  /**
   * flutterからのデータ取得の要求を処理する。権限がない場合は権限を要求する
   * @param call flutterから渡されたメソッドと引数の情報
   */
  private fun handleGetData(call: MethodCall, result: Result) {
    Log.i("getData", "GET DATA")
    // The fields are copied into locals so the null checks smart-cast and stay valid for the rest
    // of the call.
    val context = this.context
    val activity = this.activity

    if (context == null) {
      sendError("no-context", "Contextがnullです", "getData", result)
      return
    }

    if (activity == null) {
      sendError("no-activity", "Activityがnullです", "getData", result)
      return
    }

    val hasPermission = hasPermissions()
    Log.i("getData", "Has Permissions?: $hasPermission")
    // Without permission, the getData Result becomes pendingResult and is later answered with true
    // or false from onActivityResult. No data is read in this call.
    if (!hasPermission) {
      // 権限がない場合

      requestAuthorization(result)
      Log.i("getData", "Finish requestPermissions")
    } else {
      // 権限済み
      Log.i("getData", "Permission already granted")
      fetchData(call, context, result)
    }
  }

  /**
   * 指定された期間内の健康データを取得する
   * @param call メソッドコールの情報（引数を含む）
   * @param context アプリケーションのコンテキスト
   * @param result 処理結果を返すためのメソッド
   */
  private fun fetchData(call: MethodCall, context: Context, result: Result) {
    val options = buildFitOptions()
    // The account comes from the same options as the permission check, so reads use the scopes
    // requested there.
    val googleSignInAccount = GoogleSignIn.getAccountForExtension(context, options)

    // A missing argument throws NullPointerException and a wrong type throws ClassCastException.
    // These, and an unknown key rejected by toDataType, happen before any coroutine starts, so
    // they propagate out of fetchData and never reach sendError.
    val dataTypeKey = call.argument<Any>("dataTypeKey")!! as String
    // Casting through Number accepts a Dart int that arrives as either Integer or Long.
    val startTime = (call.argument<Any>("startTime")!! as Number).toLong()
    val endTime = (call.argument<Any>("endTime")!! as Number).toLong()

    val dataType: DataType = dataTypeKey.toDataType()

    // Workouts are read as sessions through the sessions client. Every other key reads history
    // data points and pulls one Field from each point.
    if (dataType == DataType.TYPE_ACTIVITY_SEGMENT) {
      Log.d("accessGoogleFit", "TYPE_ACTIVITY_SEGMENT")
      val request = SessionReadRequest.Builder()
        .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
        .enableServerQueries()
        .readSessionsFromAllApps()
        .includeActivitySessions()
        .read(dataType)
        .build()

      readSessionData(call, context, result, googleSignInAccount, request)
    } else {
      Log.d("accessGoogleFit", "TYPE_OTHER_SEGMENT")

      // Only this path needs a Field. The two blood pressure keys share one DataType and are told
      // apart only here.
      val field = dataTypeKey.toDataField()
      val readRequest = DataReadRequest.Builder()
        .read(dataType)
        .enableServerQueries()
        .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
        .build()

      readNormalData(call, context, result, googleSignInAccount, readRequest, dataType, field)
    }
  }

  /**
   * 各ヘルスデータを取得するのに必要な権限を取得して返す
   */
  private fun buildFitOptions(): FitnessOptions{
    // Every type that toDataType can return is listed here, so a new key must be added here as
    // well as in both when blocks.
    val builder = FitnessOptions.builder()

    builder.addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
    builder.addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
    builder.addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_READ)
    builder.addDataType(TYPE_BODY_TEMPERATURE, FitnessOptions.ACCESS_READ)
    builder.addDataType(TYPE_BLOOD_PRESSURE, FitnessOptions.ACCESS_READ)
    builder.addDataType(TYPE_OXYGEN_SATURATION, FitnessOptions.ACCESS_READ)
    builder.addDataType(TYPE_BLOOD_GLUCOSE, FitnessOptions.ACCESS_READ)
    builder.addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_READ)
    builder.addDataType(DataType.TYPE_SLEEP_SEGMENT, FitnessOptions.ACCESS_READ)
    // Needed by the session read in readSessionData, in addition to the activity segment type.
    builder.accessActivitySessions(FitnessOptions.ACCESS_READ)

    return builder.build()
  }

  /**
   * Flutterから渡されたデータのキーを対応するDataTypeに変換する
   */
  private fun String.toDataType(): DataType {
    // Matches by string equality against the key fields, and an unmatched key throws
    // IllegalArgumentException. For example, "BLOOD_PRESSURE_DIASTOLIC" and
    // "BLOOD_PRESSURE_SYSTOLIC" both yield TYPE_BLOOD_PRESSURE.
    return when (this) {
      stepsKey -> DataType.TYPE_STEP_COUNT_DELTA
      activeEnergyKey -> DataType.TYPE_CALORIES_EXPENDED
      heartRateKey -> DataType.TYPE_HEART_RATE_BPM
      bodyTemperatureKey -> TYPE_BODY_TEMPERATURE
      bloodPressureSystolicKey, bloodPressureDiastolicKey -> TYPE_BLOOD_PRESSURE
      bloodOxygenKey -> TYPE_OXYGEN_SATURATION
      bloodGlucoseKey -> TYPE_BLOOD_GLUCOSE
      sleepInBedKey -> DataType.TYPE_SLEEP_SEGMENT
      workoutKey -> DataType.TYPE_ACTIVITY_SEGMENT
      else -> throw IllegalArgumentException("Unsupported dataType: $this")
    }
  }

  /**
   * Flutterから渡されたデータのキーを値を読み取るFieldに変換する
   */
  private fun String.toDataField(): Field {
    // For example, "BLOOD_PRESSURE_DIASTOLIC" selects HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC
    // in each blood pressure point. The session path never calls this, so the workoutKey entry
    // only matters for completeness of the keys.
    return when (this) {
      stepsKey -> Field.FIELD_STEPS
      activeEnergyKey -> Field.FIELD_CALORIES
      heartRateKey -> Field.FIELD_BPM
      bodyTemperatureKey -> HealthFields.FIELD_BODY_TEMPERATURE
      bloodPressureSystolicKey -> HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC
      bloodPressureDiastolicKey -> HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC
      bloodOxygenKey -> HealthFields.FIELD_OXYGEN_SATURATION
      bloodGlucoseKey -> HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL
      sleepInBedKey -> Field.FIELD_SLEEP_SEGMENT_TYPE
      workoutKey -> Field.FIELD_ACTIVITY
      else -> throw IllegalArgumentException("Unsupported dataType: $this")
    }
  }

  /**
   * 指定された期間内の数値データを取得する
   * @param call メソッドコールの情報（引数を含む）
   * @param context アプリケーションのコンテキスト
   * @param result 処理結果を返すためのメソッド
   * @param readRequest データ読み取りリクエスト
   * @param dataType 読み取るデータのタイプ
   * @param field データのフィールド
   */
  private fun readNormalData(call: MethodCall, context: Context, result: Result, googleSignInAccount: GoogleSignInAccount, readRequest: DataReadRequest, dataType: DataType, field: Field) {
    // A new scope on the main dispatcher is created for each call, so awaitTask, the Result calls
    // and retryCount updates all happen on the main thread.
    val scope = CoroutineScope(Dispatchers.Main)
    scope.launch {
      try {
        // If awaitTask has not returned within timeoutMillis, withTimeout throws
        // TimeoutCancellationException. That catch must stay above the general Exception catch, or
        // timeouts would be reported as failures instead of retried.
        withTimeout(timeoutMillis) {
          val response = Fitness.getHistoryClient(context, googleSignInAccount)
            .readData(readRequest)

          val readDataResult = awaitTask(response)
          handleDataSet(context, dataType, field, readDataResult, result)
          // The counter is reset only after the result has been sent.
          retryCount = 0
        }
      } catch (e: TimeoutCancellationException) {
        // A retry calls readNormalData again with the same request, which launches a new
        // coroutine; this one then ends.
        if (retryCount < maxRetries) {
          Log.d("readNormalData", "Retry ${dataType.name}")
          retryCount++
          readNormalData(call,context, result, googleSignInAccount, readRequest,dataType, field)
        } else {
          sendError("max-retry", "リトライ回数が上限に達しました", "readNormalData", result)
          retryCount = 0
        }
      } catch (e: Exception) {
        sendError("read-normal-data-failure", "ヘルスケアデータの取得に失敗しました", e, result)
        retryCount = 0
      }
    }
  }

  /**
   * 必要な権限が全て付与されているかを確認する
   * @return 権限がすべて付与されている場合はtrue、そうでない場合はfalse
   */
  fun hasPermissions(): Boolean {
    // Without a context, this sends no-context to pendingResult if one is waiting, otherwise only
    // logs, and then returns false.
    val context = this.context ?: run {
      sendError("no-context", "Contextがnullです", "hasPermissions")
      return false
    }
    val options = buildFitOptions()
    val account = GoogleSignIn.getAccountForExtension(context, options)

    // True only when the account holds every scope from buildFitOptions.
    return GoogleSignIn.hasPermissions(account, options)
  }

  /**
   * 指定された期間内のワークアウト情報を取得する
   * @param call メソッドコールの情報（引数を含む）
   * @param context アプリケーションのコンテキスト
   * @param result 処理結果を返すためのメソッド
   * @param readRequest データ読み取りリクエスト
   */
  private fun readSessionData(call: MethodCall, context: Context, result: Result, googleSignInAccount: GoogleSignInAccount, readRequest: SessionReadRequest) {
    // Uses the same timeout and retry scheme as readNormalData and shares its retryCount.
    val scope = CoroutineScope(Dispatchers.Main)
    scope.launch {
      try {
        withTimeout (timeoutMillis) {
          val response = Fitness.getSessionsClient(context, googleSignInAccount)
            .readSession(readRequest)

          val sessionDataResult = awaitTask(response)

          sendSessions(context, sessionDataResult, result)
          retryCount = 0
        }
      } catch (e: TimeoutCancellationException) {
        if (retryCount < maxRetries) {
          Log.i("readSessionData", "Retry Fetch Workout Sessions")
          retryCount++
          readSessionData(call, context, result, googleSignInAccount, readRequest)
        } else {
          sendError("max-retry", "リトライ回数が上限に達しました", "readSessionData", result)
          retryCount = 0
        }
      } catch(e: Exception) {

        sendError("read-session-data-failure", "ワークアウトデータの取得に失敗しました", e, result)
        retryCount = 0
      }
    }
  }

  /**
   * 指定された期間内のワークアウト情報を返す
   * @param context アプリケーションのコンテキスト
   * @param sessionDataResult 読み取られたワークアウトデータ
   * @param result 処理結果を返すためのメソッド
   */
  private fun sendSessions(context: Context, sessionDataResult: SessionReadResponse, result: Result) {
    val sessions = sessionDataResult.sessions
    Log.i("sessionDataHandler", "セッション数: ${sessions.size}")

    // value is the end minute minus the start minute; for example, a session from minute 600 to
    // minute 645 gives 45. date_from and date_to are epoch milliseconds, and source_id is the
    // package name the session carries.
    val dataList = sessions.map { session ->
      mapOf(
        "value" to session.getEndTime(TimeUnit.MINUTES) - session.getStartTime(TimeUnit.MINUTES),
        "date_from" to session.getStartTime(TimeUnit.MILLISECONDS),
        "date_to" to session.getEndTime(TimeUnit.MILLISECONDS),
        "source_id" to session.getAppPackageName(),
      )
    }

    sendSuccess(result, dataList)
  }

  /**
   * 指定された期間内の数値データを返す
   * @param context アプリケーションのコンテキスト
   * @param readDataResult 読み取られた数値データ
   * @param result 処理結果を返すためのメソッド
   */
  private fun handleDataSet(context: Context, dataType: DataType, field: Field, readDataResult: DataReadResponse, result: Result) {
    // Takes the set for the requested type from the response. A set with no points produces an
    // empty list, which is still sent as a success.
    val dataSet: DataSet = readDataResult.getDataSet(dataType)

    Log.i("dataHandler", "データ数: ${dataSet.dataPoints.size}")

    // Uses the same map keys as sendSessions, with source_id taken from each point's original data
    // source.
    val dataList = dataSet.dataPoints.map { point ->
      mapOf(
        "value" to convertValue(point, field),
        "date_from" to point.getStartTime(TimeUnit.MILLISECONDS),
        "date_to" to point.getEndTime(TimeUnit.MILLISECONDS),
        "source_id" to point.originalDataSource.appPackageName
      )
    }
    sendSuccess(result, dataList)
  }

  /**
   * データポイントの値をフォーマットに応じて取り出す。血糖値は係数を掛けて変換する
   * @param point 読み取られたデータポイント
   * @param field 値を読み取るフィールド
   * @return 取り出した値、未対応のフォーマットの場合はLog.eの戻り値
   */
  private fun convertValue(point: DataPoint, field: Field): Any {
    // The value's format picks the accessor: INT32 gives Int, FLOAT gives Float, and STRING gives
    // String. Glucose floats are multiplied by 18.0 and become Double, so 6.0 becomes 108.0.
    val value = point.getValue(field)
    val isBloodGlucose = field == HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL
    return when (value.format) {
      Field.FORMAT_INT32 -> value.asInt()
      Field.FORMAT_FLOAT -> {
        if (!isBloodGlucose) {
          value.asFloat()
        } else {
          value.asFloat() * glucoseConversionFactor
        }
      }
      Field.FORMAT_STRING -> value.asString()
      else -> Log.e("Unsupported format:", value.format.toString())
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    Log.i("onActivityResult", "Request Code ${requestCode}")
    // Only results with fitRequestCode are handled and claimed. Returning false leaves other
    // request codes to other listeners.
    if (requestCode == fitRequestCode) {
      when (resultCode) {
        Activity.RESULT_OK -> {
          Log.i("onActivityResult", "Access Granted!")
          // Passing null answers pendingResult, the call that opened the screen, and then clears
          // it.
          sendSuccess(null, true)
        }
        Activity.RESULT_CANCELED -> {
          Log.i("onActivityResult", "Access Denied!")
          sendSuccess(null, false)
        }
        Activity.RESULT_FIRST_USER -> {
          // This case only logs, as does any result code not listed here. pendingResult stays set
          // until a later answer or a new request supersedes it.
          Log.i("onActivityResult", "Activity.RESULT_FIRST_USER")
        }
      }
    }
    return requestCode == fitRequestCode
  }

  /****************
   * ユーティリティ関数
   */

  /**
   * Googleフィットと連携を解除する
   * @param result 処理結果を返すためのオブジェクト
   */
  private fun revokePermissions(result: Result) {
    // The activity supplies both the application context and the config client.
    val activity = this.activity ?: run {
      sendError("no-activity", "Activityがnullです", "revokePermissions", result)
      return
    }

    val options = buildFitOptions()
    val account = GoogleSignIn.getAccountForExtension(activity.applicationContext, options)
    val grantedScopes = account.getGrantedScopes()

    // An empty scope set means the account has no granted Fit scopes, so disableFit is skipped and
    // an error is sent.
    if (grantedScopes.isEmpty()) {
      sendError("no-granted-scopes","GoogleFitと連携されていません", "revokePermissions", result)
      return
    }

    Log.i("revokePermissions", "Start disableFit")
    // disableFit runs asynchronously, and the Flutter result is answered from whichever listener
    // fires.
    Fitness.getConfigClient(activity, account).disableFit()
      .addOnSuccessListener {
        Log.i("revokePermissions", "Disabled Google Fit")
        sendSuccess(result, true)
      }
      .addOnFailureListener { e ->
        val statusCode = (e as? ApiException)?.statusCode
        // SIGN_IN_REQUIRED only logs, and 5010 logs and signs out; both then fall through to
        // success true. Any other status, including a null status from a non-ApiException, sends
        // disableFit-failed and returns early.
        when (statusCode) {
          CommonStatusCodes.SIGN_IN_REQUIRED -> Log.w("revokePermissions", "サインインされていません", e)
          5010 -> {
            Log.w("revokePermissions","GoogleFitとの連携は既に解除されています")
            signOutFromFit(options, activity)
          }
          else -> {
            Log.w("revokePermissions", "There was an error disabling Google Fit", e)
            sendError("disableFit-failed", "GoogleFitとの接続の解除に失敗しました", e, result)
            return@addOnFailureListener
          }
        }
        sendSuccess(result, true)
      }
  }
  private fun signOutFromFit(options: FitnessOptions, activity: Activity) {
    val account = GoogleSignInOptions.Builder()
      .addExtension(options).build()
    val client = GoogleSignIn.getClient(activity.applicationContext, account)
    // The returned sign-out task is not awaited, so the caller reports success right after
    // starting it.
    client.signOut()
  }

  /**
   * 追加の権限を要求する
   * @param result 処理結果を返すためのメソッド
   */
  private fun requestAuthorization(result: Result) {
    // Trigger the Authorization Activity.
    val context = this.context
    val activity = this.activity

    // A missing context or activity is answered with false as a success value, not as an error.
    if (context == null) {
      Log.i("requestAuthorization", "context is null")
      sendSuccess(result, false)
      return
    }
    if (activity == null) {
      Log.i("requestAuthorization", "Activity is null")
      sendSuccess(result, false)
      return
    }
    // This is stored before the permission screen opens so that onActivityResult can answer the
    // same Flutter call later. A call still waiting on an earlier screen is answered first.
    if (pendingResult != null) {
      // With no result argument, sendError targets the old pendingResult and clears it, so this
      // must run before the new Result is stored.
      sendError("authorization-superseded", "新しい権限リクエストに置き換えられました", "requestAuthorization")
    }
    this.pendingResult = result
    val options = buildFitOptions()
    val account = GoogleSignIn.getAccountForExtension(context, options)

    // Opens the permission screen. Its outcome arrives in onActivityResult under fitRequestCode.
    GoogleSignIn.requestPermissions(
      activity,
      fitRequestCode,
      account,
      options
    )
  }

  /**
   * エラーを送出する
   * @param code エラーコード
   * @param message エラーメッセージ
   * @param details エラーの詳細
   * @param result 処理結果を返すためのオブジェクト
   */
  private fun sendError(code: String, message: String, details: Any?, result: Result? = null) {
    // An explicit result takes precedence over pendingResult, as in sendSuccess. With neither, the
    // error is only logged.
    val target = result ?: pendingResult
    if (target == null) {
      Log.i("sendError", "resultがnullです")
      return
    }
    // details is a string for most callers and an exception for the read and disable failures.
    target.error(code, message, details)
    // The identity check clears pendingResult only when it was the target, so answering an
    // explicit result never clears another call's waiting Result.
    if (target === pendingResult) pendingResult = null
  }

  /**
   * 成功を通知する
   * @param result 処理結果を返すためのオブジェクト
   * @param values 送信する値
   */
  private fun sendSuccess(result: Result?, values: Any) {
    // An explicit result takes precedence over pendingResult. pendingResult is cleared once it is
    // the one answered, so a stored Result is answered at most once and another call's answer
    // leaves it waiting.
    val target = result ?: pendingResult
    if (target == null) {
      Log.i("sendSuccess", "resultがnullです")
      return
    }
    target.success(values)
    if (target === pendingResult) pendingResult = null
  }

  /**
   * 非同期処理をsuspendとして取得する
   * @param task Google Fitのタスク
   * @return タスクの結果
   * @throws タスクが失敗した場合に例外を投げる
   */
  private suspend fun <T : Any> awaitTask(task: Task<T>): T {
    // Turns the Task callbacks into a suspension point. The deferred completes with the task's
    // value or its exception, and await rethrows that exception into the caller's try. If
    // withTimeout cancels the await, nothing here cancels the task, and its later completion goes
    // unobserved.
    val deferred  = CompletableDeferred<T>()
    task.addOnSuccessListener { response ->
      deferred.complete(response)
    }
    task.addOnFailureListener { exception ->
      deferred.completeExceptionally(exception)
    }
    return deferred.await()
  }
}
