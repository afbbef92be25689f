/*
 * Routes four Flutter method-channel calls (an availability check, a sale, a void and a shift
 * closure) to a BciA2AClient. When the client reports it is unavailable, each call is instead
 * answered with a simulated map after a delay. configureFlutterEngine must run first because it
 * creates the client that every handler uses. Arguments are read with defaults and passed to one
 * ejecutar method per call. Each real client callback is re-posted onto the main looper before the
 * Flutter result is answered, so every reply reaches Dart from the main thread.
 */
package com.lantevio.comandero.comandero_lantevio

import android.os.Handler
import android.os.Looper
import android.util.Log

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Puente Flutter ↔ BciPagos. Canal: cl.lantevio.comandero/bcipagos.
 * Métodos: iniciarVenta, cancelarVenta, cierreTurno, verificarDisponibilidad.
 *
 * Si BciPagos no está disponible, las operaciones devuelven respuestas simuladas.
 */
class MainActivity : FlutterActivity() {

    private val CHANNEL = "cl.lantevio.comandero/bcipagos"
    private val TAG = "BciPagosBridge"
    /**
     * Handler on the main looper; every reply to MethodChannel.Result goes through it, both the
     * delayed simulated answers and the real client callbacks.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Being lateinit, reading it before configureFlutterEngine assigns it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bciClient: BciA2AClient

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        bciClient = BciA2AClient(applicationContext)

        // Unknown method names fall to notImplemented, which Dart receives as a
        // MissingPluginException.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "verificarDisponibilidad" -> {
                        // "simulado" is always the inverse of "disponible", and a null package
                        // name is sent as an empty string rather than null.
                        val disponible = bciClient.isAvailable()
                        Log.i(TAG, "verificarDisponibilidad -> disponible=$disponible (pkg=${bciClient.getInstalledPackage()})")
                        result.success(
                            mapOf(
                                "disponible" to disponible,
                                "simulado" to !disponible,
                                "package" to (bciClient.getInstalledPackage() ?: "")
                            )
                        )
                    }
                    "iniciarVenta" -> {
                        // Dart may send an int or a double, so numeric arguments are read as
                        // Number and converted; a missing amount becomes 0 and is still passed on
                        // rather than rejected.
                        val monto = (call.argument<Number>("monto"))?.toLong() ?: 0L
                        // A missing ticket falls back to a time-based value such as
                        // TICKET_1700000000000.
                        val ticket = call.argument<String>("ticket") ?: "TICKET_${System.currentTimeMillis()}"
                        val propina = (call.argument<Number>("propina"))?.toLong() ?: 0L
                        val cuotas = (call.argument<Number>("cuotas"))?.toInt() ?: 1
                        val tipoVenta = call.argument<String>("tipoVenta") ?: "AFECTA"
                        val printOnPos = call.argument<Boolean>("printOnPos") ?: true
                        val metadata = call.argument<String>("metadata") ?: ""
                        ejecutarVenta(monto, ticket, propina, cuotas, tipoVenta, printOnPos, metadata, result)
                    }
                    "cancelarVenta" -> {
                        // The ids are read as Any and stringified, so either a numeric or a text
                        // value from Dart is accepted; missing ids become empty strings.
                        val opId = call.argument<Any>("operationId")?.toString() ?: ""
                        val auth = call.argument<Any>("authorizationCode")?.toString() ?: ""
                        val printOnPos = call.argument<Boolean>("printOnPos") ?: true
                        val metadata = call.argument<String>("metadata") ?: ""
                        ejecutarCancelacion(opId, auth, printOnPos, metadata, result)
                    }
                    "cierreTurno" -> {
                        val printOnPos = call.argument<Boolean>("printOnPos") ?: true
                        // Unlike the other calls, closure uses "cierre_turno" as its default
                        // metadata.
                        val metadata = call.argument<String>("metadata") ?: "cierre_turno"
                        ejecutarCierre(printOnPos, metadata, result)
                    }
                    else -> result.notImplemented()
                }
            }
    }

    private fun ejecutarVenta(
        monto: Long,
        ticket: String,
        propina: Long,
        cuotas: Int,
        tipoVenta: String,
        printOnPos: Boolean,
        metadata: String,
        result: MethodChannel.Result,
    ) {
        // Availability is checked again on every call instead of reusing the
        // verificarDisponibilidad answer, so a change in state between calls is picked up.
        if (!bciClient.isAvailable()) {
            // ─── Simulación de desarrollo ───
            // Se usa cuando BciPagos no está instalado en el dispositivo.
            Log.w(TAG, "BciPagos no instalado. Ejecutando simulación de desarrollo.")
            mainHandler.postDelayed({
                // A random six-digit code, drawn from 100000..999999 inclusive.
                val authCode = (100000..999999).random().toLong()
                // The last six digits of the epoch millis, for example 1700000123456 % 1_000_000 =
                // 123456, so simulated ids can repeat.
                val opId = System.currentTimeMillis() % 1_000_000
                result.success(
                    mapOf(
                        "responseCode" to -1,
                        "responseMessage" to "Transacción finalizada correctamente (SIMULACIÓN)",
                        "authorizationCode" to authCode,
                        "saleAmount" to monto.toInt(),
                        "operationId" to opId,
                        "cardType" to "1",
                        "saleBIN" to 456789L,
                        "tid" to "POS_DEMO_01",
                        "serialNumber" to 12_345_678L,
                        "accountingData" to SimpleDateFormat(
                            "dd/MM/yyyy HH:mm:ss", Locale.getDefault()
                        ).format(Date()),
                        "metadata" to metadata,
                        "isSimulated" to true,
                    )
                )
            }, 1500L)
            // This return is required: without it a real sale would also run and the result would
            // be answered twice.
            return
        }

        Log.i(TAG, "Invocando cobro real en BciPagos POS: monto=$monto, ticket=$ticket, propina=$propina")
        // The callback gives either a map or an error text; posting to mainHandler keeps the reply
        // on the main thread whatever thread the client calls back on.
        bciClient.saleTrx(monto, ticket, propina, cuotas, tipoVenta, printOnPos, metadata) { map, err ->
            mainHandler.post {
                // A non-null map is passed through unchanged, so Dart receives the client's own
                // keys; a null map with no message gets a generic Spanish text under code
                // BCI_ERROR.
                if (map != null) result.success(map)
                else result.error("BCI_ERROR", err ?: "Error desconocido en BciPagos", null)
            }
        }
    }

    private fun ejecutarCancelacion(
        operationId: String,
        authorizationCode: String,
        printOnPos: Boolean,
        metadata: String,
        result: MethodChannel.Result,
    ) {
        if (!bciClient.isAvailable()) {
            // The simulated void echoes back the given ids after a one-second delay, with
            // responseCode -1 as in the simulated sale.
            mainHandler.postDelayed({
                result.success(
                    mapOf(
                        "responseCode" to -1,
                        "responseMessage" to "Cancelación exitosa (SIMULACIÓN)",
                        "operationId" to operationId,
                        "authorizationCode" to authorizationCode,
                        "isSimulated" to true,
                    )
                )
            }, 1000L)
            return
        }

        Log.i(TAG, "Invocando cancelación real en BciPagos POS: opId=$operationId, auth=$authorizationCode")
        // Follows the same pattern as the sale, but uses error code BCI_VOID_ERROR so Dart can
        // tell which operation failed.
        bciClient.voidTrx(operationId, authorizationCode, printOnPos, metadata) { map, err ->
            mainHandler.post {
                if (map != null) result.success(map)
                else result.error("BCI_VOID_ERROR", err ?: "Error en anulación BciPagos", null)
            }
        }
    }

    private fun ejecutarCierre(printOnPos: Boolean, metadata: String, result: MethodChannel.Result) {
        if (!bciClient.isAvailable()) {
            // The simulated closure returns only the code, the message and the isSimulated flag,
            // after one second.
            mainHandler.postDelayed({
                result.success(
                    mapOf(
                        "responseCode" to -1,
                        "responseMessage" to "Cierre de turno exitoso (SIMULACIÓN)",
                        "isSimulated" to true,
                    )
                )
            }, 1000L)
            return
        }

        Log.i(TAG, "Invocando cierre de turno en BciPagos POS")
        // Closure takes no amount or ids, and its failures surface as BCI_CLOSURE_ERROR.
        bciClient.closureTrx(printOnPos, metadata) { map, err ->
            mainHandler.post {
                if (map != null) result.success(map)
                else result.error("BCI_CLOSURE_ERROR", err ?: "Error en cierre de turno", null)
            }
        }
    }
}
