/*
 * Bridges a Flutter method channel to the BciPagos point-of-sale app through BciA2AClient,
 * covering an availability check, sales, voids and shift closure. configureFlutterEngine creates
 * the client and registers handleMethodCall, which reads each call's arguments, fills in defaults
 * and hands off to one of the ejecutar methods. Each of those checks isAvailable: if true, it
 * calls the client, and the client's callback posts the reply to the main looper through
 * mainHandler. If false, it posts a simulated success payload after a fixed delay. bciClient is
 * the shared state, set once before the channel can deliver any call.
 */
package com.lantevio.comandero.comandero_lantevio;

import R0.d_2;
import R0.i_2;

import S0.t_2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.J_2;

import d1.h_2;

import f1.a_2;

import h1.c_2;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

public final class MainActivity extends FlutterActivity {
    /**
     * Assigned only in configureFlutterEngine; every method that reads it checks for null first
     * and throws rather than calling the client.
     */
    private BciA2AClient bciClient;
    private final String CHANNEL = "cl.lantevio.comandero/bcipagos";
    private final String TAG = "BciPagosBridge";
    /**
     * Bound to the main looper so that replies to MethodChannel.Result, which Flutter expects on
     * the platform thread, are delivered there whatever thread the client calls back on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A non-null map is passed straight to Flutter as the sale result; a null map becomes a
     * BCI_ERROR error, using the callback's message or a generic text when that is null too.
     */
    public static void replySale(Map map, MethodChannel.Result result, String message) {
        if (map != null) {
            result.success(map);
        } else {
            result.error("BCI_ERROR", message == null ? "Error desconocido en BciPagos" : message, null);
        }
    }

    /**
     * Used when BciPagos is absent; responseCode -1 and isSimulated true let the Dart side tell
     * this apart from a real closure.
     */
    public static void replySimulatedClosure(MethodChannel.Result result) {
        result.success(t_2.W(new d_2[]{
                new d_2("responseCode", -1),
                new d_2("responseMessage", "Cierre de turno exitoso (SIMULACIÓN)"),
                new d_2("isSimulated", Boolean.TRUE)
        }));
    }

    // Dispatches the calls coming from the Flutter side of the channel
    public static void handleMethodCall(MainActivity mainActivity, MethodCall methodCall, MethodChannel.Result result) {
        // Each branch answers result exactly once, either directly or later through a posted
        // reply, and then returns; a missing method name falls through to notImplemented.
        h_2.e("call", methodCall);
        h_2.e("result", result);
        String method = methodCall.method;
        if (method != null) {
            switch (method) {
                case "verificarDisponibilidad":
                    // The client is read and null-checked again before each use, although nothing
                    // between the reads reassigns it.
                    BciA2AClient bciA2AClient = mainActivity.bciClient;
                    if (bciA2AClient == null) {
                        h_2.g("bciClient");
                        throw null;
                    }
                    boolean isAvailable = bciA2AClient.isAvailable();
                    String tag = mainActivity.TAG;
                    BciA2AClient bciA2AClient2 = mainActivity.bciClient;
                    if (bciA2AClient2 == null) {
                        h_2.g("bciClient");
                        throw null;
                    }
                    Log.i(tag, "verificarDisponibilidad -> disponible=" + isAvailable + " (pkg=" + bciA2AClient2.getInstalledPackage() + ")");
                    d_2 availableEntry = new d_2("disponible", Boolean.valueOf(isAvailable));
                    // simulado is always the inverse of disponible, so the Dart side learns from
                    // one call whether later operations will be simulated.
                    d_2 simulatedEntry = new d_2("simulado", Boolean.valueOf(!isAvailable));
                    BciA2AClient bciA2AClient3 = mainActivity.bciClient;
                    if (bciA2AClient3 == null) {
                        h_2.g("bciClient");
                        throw null;
                    }
                    String installedPackage = bciA2AClient3.getInstalledPackage();
                    // A null package is sent as an empty string so the reply never carries a null
                    // for this key.
                    if (installedPackage == null) {
                        installedPackage = "";
                    }
                    result.success(t_2.W(availableEntry, simulatedEntry, new d_2("package", installedPackage)));
                    return;
                case "iniciarVenta":
                    // Arguments are cast directly, so a value of the wrong type (for example a
                    // String monto) throws ClassCastException out of the handler instead of
                    // producing an error reply.
                    Number amountArg = (Number) methodCall.argument("monto");
                    // longValue truncates fractional input: a monto of 1500.7 is charged as 1500,
                    // and a missing monto becomes 0.
                    long amount = amountArg != null ? amountArg.longValue() : 0L;
                    String ticket = (String) methodCall.argument("ticket");
                    if (ticket == null) {
                        // Without a ticket, one is made from the current time in milliseconds, so
                        // two calls within the same millisecond would get the same ticket.
                        ticket = "TICKET_" + System.currentTimeMillis();
                    }
                    Number tipArg = (Number) methodCall.argument("propina");
                    long tip = tipArg != null ? tipArg.longValue() : 0L;
                    Number installmentsArg = (Number) methodCall.argument("cuotas");
                    // Defaults applied here: one installment, sale type AFECTA, printing on the
                    // POS enabled, and empty metadata.
                    int installments = installmentsArg != null ? installmentsArg.intValue() : 1;
                    String saleType = (String) methodCall.argument("tipoVenta");
                    if (saleType == null) {
                        saleType = "AFECTA";
                    }
                    Boolean printArg = (Boolean) methodCall.argument("printOnPos");
                    boolean printOnPos = printArg != null ? printArg.booleanValue() : true;
                    String metadata = (String) methodCall.argument("metadata");
                    mainActivity.ejecutarVenta(amount, ticket, tip, installments, saleType, printOnPos, metadata != null ? metadata : "", result);
                    return;
                case "cierreTurno":
                    Boolean closurePrintArg = (Boolean) methodCall.argument("printOnPos");
                    boolean closurePrintOnPos = closurePrintArg != null ? closurePrintArg.booleanValue() : true;
                    String closureMetadata = (String) methodCall.argument("metadata");
                    if (closureMetadata == null) {
                        closureMetadata = "cierre_turno";
                    }
                    mainActivity.ejecutarCierre(closurePrintOnPos, closureMetadata, result);
                    return;
                case "cancelarVenta":
                    Object operationIdArg = methodCall.argument("operationId");
                    String operationId;
                    // toString accepts numeric or string ids alike; an id sent as the number
                    // 123456 becomes "123456", and a missing one becomes "".
                    if (operationIdArg == null || (operationId = operationIdArg.toString()) == null) {
                        operationId = "";
                    }
                    Object authorizationCodeArg = methodCall.argument("authorizationCode");
                    String authorizationCode;
                    if (authorizationCodeArg == null || (authorizationCode = authorizationCodeArg.toString()) == null) {
                        authorizationCode = "";
                    }
                    Boolean voidPrintArg = (Boolean) methodCall.argument("printOnPos");
                    boolean voidPrintOnPos = voidPrintArg != null ? voidPrintArg.booleanValue() : true;
                    String voidMetadata = (String) methodCall.argument("metadata");
                    mainActivity.ejecutarCancelacion(operationId, authorizationCode, voidPrintOnPos, voidMetadata != null ? voidMetadata : "", result);
                    return;
                default:
                    result.notImplemented();
                    return;
            }
        }
        result.notImplemented();
    }

    /**
     * Same pattern as replySale but with error code BCI_VOID_ERROR, so Dart can tell which
     * operation failed.
     */
    public static void replyVoid(Map map, MethodChannel.Result result, String message) {
        if (map != null) {
            result.success(map);
        } else {
            result.error("BCI_VOID_ERROR", message == null ? "Error en anulación BciPagos" : message, null);
        }
    }

    /**
     * Echoes the caller's operationId and authorizationCode back so the simulated void looks like
     * a reply for that specific sale.
     */
    public static void replySimulatedVoid(MethodChannel.Result result, String operationId, String authorizationCode) {
        result.success(t_2.W(new d_2[]{
                new d_2("responseCode", -1),
                new d_2("responseMessage", "Cancelación exitosa (SIMULACIÓN)"),
                new d_2("operationId", operationId),
                new d_2("authorizationCode", authorizationCode),
                new d_2("isSimulated", Boolean.TRUE)
        }));
    }

    /**
     * Closure failures are reported under BCI_CLOSURE_ERROR, with a default text when the client
     * gives no message.
     */
    public static void replyClosure(Map map, MethodChannel.Result result, String message) {
        if (map != null) {
            result.success(map);
        } else {
            result.error("BCI_CLOSURE_ERROR", message == null ? "Error en cierre de turno" : message, null);
        }
    }

    // The BciPagos callbacks may arrive off the main thread; replies are posted back to it
    public static i_2 saleCallback(MainActivity mainActivity, MethodChannel.Result result, Map map, String message) {
        // The callback only schedules the reply and returns at once; the actual result call runs
        // later on the main thread.
        mainActivity.mainHandler.post(() -> replySale(map, result, message));
        return i_2.a;
    }

    public static i_2 voidCallback(MainActivity mainActivity, MethodChannel.Result result, Map map, String message) {
        mainActivity.mainHandler.post(() -> replyVoid(map, result, message));
        return i_2.a;
    }

    public static i_2 closureCallback(MainActivity mainActivity, MethodChannel.Result result, Map map, String message) {
        mainActivity.mainHandler.post(() -> replyClosure(map, result, message));
        return i_2.a;
    }

    private void ejecutarCancelacion(String operationId, String authorizationCode, boolean printOnPos, String metadata, MethodChannel.Result result) {
        BciA2AClient bciA2AClient = this.bciClient;
        if (bciA2AClient == null) {
            h_2.g("bciClient");
            throw null;
        }
        // Availability is checked on every call rather than cached, so installing or removing
        // BciPagos takes effect on the next request.
        if (!bciA2AClient.isAvailable()) {
            // BciPagos is not installed: answer with simulated data
            this.mainHandler.postDelayed(() -> replySimulatedVoid(result, operationId, authorizationCode), 1000L);
            return;
        }
        Log.i(this.TAG, "Invocando cancelación real en BciPagos POS: opId=" + operationId + ", auth=" + authorizationCode);
        BciA2AClient bciA2AClient2 = this.bciClient;
        if (bciA2AClient2 == null) {
            h_2.g("bciClient");
            throw null;
        }
        // Only this lambda replies in the real path, so the Flutter future stays pending until
        // BciPagos invokes the callback.
        bciA2AClient2.voidTrx(operationId, authorizationCode, printOnPos, metadata, (map, message) -> voidCallback(this, result, map, message));
    }

    private void ejecutarCierre(boolean printOnPos, String metadata, MethodChannel.Result result) {
        BciA2AClient bciA2AClient = this.bciClient;
        if (bciA2AClient == null) {
            h_2.g("bciClient");
            throw null;
        }
        if (!bciA2AClient.isAvailable()) {
            // BciPagos is not installed: answer with simulated data
            this.mainHandler.postDelayed(() -> replySimulatedClosure(result), 1000L);
            return;
        }
        Log.i(this.TAG, "Invocando cierre de turno en BciPagos POS");
        BciA2AClient bciA2AClient2 = this.bciClient;
        if (bciA2AClient2 == null) {
            h_2.g("bciClient");
            throw null;
        }
        // The metadata reaching here is never null; it defaults to cierre_turno in the handler.
        bciA2AClient2.closureTrx(printOnPos, metadata, (map, message) -> closureCallback(this, result, map, message));
    }

    private void ejecutarVenta(long amount, String ticket, long tip, int installments, String saleType, boolean printOnPos, String metadata, MethodChannel.Result result) {
        BciA2AClient bciA2AClient = this.bciClient;
        if (bciA2AClient == null) {
            h_2.g("bciClient");
            throw null;
        }
        // The sale path logs a warning before simulating, unlike the void and closure paths.
        if (!bciA2AClient.isAvailable()) {
            Log.w(this.TAG, "BciPagos no instalado. Ejecutando simulación de desarrollo.");
            this.mainHandler.postDelayed(() -> {
                c_2 codeRange = new c_2(100000, 999999, 1);
                a_2 defaultRandom = f1.d_2.c;
                int simulatedAuthorizationCode;
                try {
                    // An IllegalArgumentException from this call is rethrown as
                    // NoSuchElementException inside the posted runnable, on the main thread.
                    simulatedAuthorizationCode = J_2.M(codeRange);
                } catch (IllegalArgumentException e) {
                    throw new NoSuchElementException(e.getMessage());
                }
                result.success(t_2.W(new d_2[]{
                        new d_2("responseCode", -1),
                        new d_2("responseMessage", "Transacción finalizada correctamente (SIMULACIÓN)"),
                        new d_2("authorizationCode", Long.valueOf(simulatedAuthorizationCode)),
                        new d_2("saleAmount", Integer.valueOf((int) amount)),
                        new d_2("operationId", Long.valueOf(System.currentTimeMillis() % 1000000)),
                        new d_2("cardType", "1"),
                        new d_2("saleBIN", 456789L),
                        new d_2("tid", "POS_DEMO_01"),
                        new d_2("serialNumber", 12345678L),
                        new d_2("accountingData", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(new Date())),
                        new d_2("metadata", metadata),
                        new d_2("isSimulated", Boolean.TRUE)
                }));
            }, 1500L);
            return;
        }
        // Amount, ticket and tip go to the log in plain text on every real sale.
        Log.i(this.TAG, "Invocando cobro real en BciPagos POS: monto=" + amount + ", ticket=" + ticket + ", propina=" + tip);
        BciA2AClient bciA2AClient2 = this.bciClient;
        if (bciA2AClient2 != null) {
            // All eight sale parameters are passed through unchanged after defaulting; the result
            // is answered only from saleCallback.
            bciA2AClient2.saleTrx(amount, ticket, tip, installments, saleType, printOnPos, metadata, (map, message) -> saleCallback(this, result, map, message));
        } else {
            h_2.g("bciClient");
            throw null;
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        h_2.e("flutterEngine", flutterEngine);
        // The superclass setup runs first, so the engine is fully configured before the channel is
        // attached to its messenger.
        super.configureFlutterEngine(flutterEngine);
        Context applicationContext = getApplicationContext();
        h_2.d("getApplicationContext(...)", applicationContext);
        // The application context is used instead of the activity, so the client does not hold a
        // reference to this activity instance.
        this.bciClient = new BciA2AClient(applicationContext);
        // The client is created on the line above, before the handler is registered, so no call
        // can reach handleMethodCall while bciClient is still null.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.CHANNEL).setMethodCallHandler((call, result) -> handleMethodCall(this, call, result));
    }
}
