/*
 * Calls a payment app installed on the same device through raw Binder transactions, covering sale,
 * void and closure requests. Each public operation first resolves which of two candidate packages
 * is installed and binds to its service by action. When the service connects, it hands the IBinder
 * to a new worker thread. That thread writes an interface token and a length-prefixed parcelable
 * block by hand, calls transact with a fixed code and reads the length-prefixed reply field by
 * field. It then reports either a result map or an error string through the caller's callback and
 * unbinds, so the callback runs on the worker thread after binding but on the calling thread when
 * lookup or binding fails.
 */
package com.lantevio.comandero.comandero_lantevio

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import android.util.Log

/**
 * Holds only the Context used for package lookup, binding and unbinding. Each operation creates
 * its own ServiceConnection, so no connection state is shared between calls.
 */
class BciA2AClient(private val context: Context) {

    private val TAG = "BciA2AClient"
    /**
     * Written as the interface token at the head of every request. Generated stubs check it before
     * reading arguments, so it must match the remote interface name exactly.
     */
    private val DESCRIPTOR = "cl.bci.bcipagos.modules.hub.a2a.IHubA2ATransactions"
    /**
     * Used as the Intent action for binding; combined with setPackage it resolves to the service
     * inside whichever candidate package was found.
     */
    private val ACTION = "cl.bci.bcipagos.modules.hub.a2a.IHubA2ATransactions"

    /**
     * Codes follow the remote interface's method order starting at FIRST_CALL_TRANSACTION, as
     * generated stubs number them. Changing these offsets would invoke a different remote method
     * with a parcel laid out for this one.
     */
    private val TRANSACTION_saleTrx = IBinder.FIRST_CALL_TRANSACTION
    private val TRANSACTION_returnTrx = IBinder.FIRST_CALL_TRANSACTION + 1
    private val TRANSACTION_voidTrx = IBinder.FIRST_CALL_TRANSACTION + 2
    private val TRANSACTION_closureTrx = IBinder.FIRST_CALL_TRANSACTION + 3

    /**
     * Returns the first candidate whose package info can be read, so a device with both candidates
     * installed reports the first in the list. Returns null when neither is found.
     */
    fun getInstalledPackage(): String? {
        val candidates = listOf("cl.bci.bcipagos.dev", "cl.bci.bcipagos")
        for (pkg in candidates) {
            try {
                // getPackageInfo throws when the package is absent, so reaching the return means
                // it is installed. Any exception moves the loop on to the next candidate.
                context.packageManager.getPackageInfo(pkg, 0)
                return pkg
            } catch (e: Exception) {
                // No instalado, probar siguiente
            }
        }
        return null
    }

    // Verifica si la app BciPagos está disponible en este terminal Android
    fun isAvailable(): Boolean {
        return getInstalledPackage() != null
    }

    /**
     * Ejecuta la transacción de venta directamente hacia la app instalada BciPagos (IPC Binder)
     */
    fun saleTrx(
        monto: Long,
        ticket: String,
        propina: Long,
        cuotas: Int,
        tipoVenta: String,
        printOnPos: Boolean,
        metadata: String,
        callback: (Map<String, Any?>?, String?) -> Unit
    ) {
        // Looked up on every call rather than cached, so installs or removals between calls are
        // picked up. When missing, the callback fires synchronously on the caller's thread and
        // nothing is bound.
        val pkg = getInstalledPackage()
        if (pkg == null) {
            callback(null, "Aplicación BciPagos no instalada en este terminal POS")
            return
        }

        // setPackage makes the intent explicit, which bindService requires because implicit
        // service intents are rejected on current Android versions.
        val intent = Intent(ACTION).apply {
            setPackage(pkg)
        }

        val connection = object : ServiceConnection {
            // Ignores a repeated onServiceConnected for the same binding, so this path sends at
            // most one transaction and one callback per request.
            private var isProcessed = false

            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                if (isProcessed || service == null) {
                    return
                }
                isProcessed = true

                // transact blocks until the remote method returns, so the exchange runs on a fresh
                // thread instead of the main thread that delivers onServiceConnected.
                Thread {
                    // Both parcels are recycled in finally on every outcome, including exceptions.
                    val data = Parcel.obtain()
                    val reply = Parcel.obtain()
                    try {
                        data.writeInterfaceToken(DESCRIPTOR)
                        // Parcelable presente (no nulo)
                        data.writeInt(1)
                        
                        // Bloque con prefijo de longitud
                        val startOfBlock = data.dataPosition()
                        data.writeInt(0) // placeholder para la longitud del bloque
                        
                        // Field order and types must match the order in which the remote
                        // parcelable reads them, since a Parcel carries no field names. A single
                        // shifted field makes every later field decode wrongly on the other side.
                        data.writeLong(monto)
                        data.writeString(ticket)
                        data.writeInt(if (printOnPos) 1 else 0)
                        data.writeString(tipoVenta)
                        data.writeLong(propina)
                        data.writeInt(cuotas)
                        data.writeString(metadata)
                        // The final field of the sale block is always sent as an empty string.
                        data.writeString("")
                        
                        // The length is backpatched: jump back to the placeholder, write end minus
                        // start, then return to the end so transact sends the whole parcel. The
                        // span includes the four-byte length word itself, so 60 bytes of fields
                        // give a stored length of 64.
                        val endOfBlock = data.dataPosition()
                        data.setDataPosition(startOfBlock)
                        data.writeInt(endOfBlock - startOfBlock)
                        data.setDataPosition(endOfBlock)

                        Log.i(TAG, "Llamando saleTrx a BciPagos ($pkg) por monto $${monto}...")
                        // A false return is turned into a RemoteException below, so the catch
                        // block reports it like any other failure.
                        val success = service.transact(TRANSACTION_saleTrx, data, reply, 0)
                        
                        if (success) {
                            // Rethrows an exception the remote method reported, which lands in the
                            // catch block and becomes an error callback.
                            reply.readException()
                            // Zero means the remote side returned a null parcelable; any other
                            // value means a length-prefixed block follows.
                            val hasReply = reply.readInt()
                            if (hasReply != 0) {
                                // Leer parcelable bloque reply
                                val startReplyBlock = reply.dataPosition()
                                // startReplyBlock was taken before this length word, matching the
                                // request side, so position minus start counts the length word too
                                // and compares directly with the declared length.
                                val replyBlockLength = reply.readInt()
                                
                                // Cada campo se lee solo si queda espacio dentro del bloque
                                var respCode = -999
                                // These defaults survive when the block ends before their field:
                                // the code stays -999, the message stays empty and the amount
                                // falls back to the requested monto.
                                var respMessage = ""
                                var authCodeStr: String? = null
                                var saleAmount = monto

                                // Campo 1: responseCode
                                if (reply.dataPosition() - startReplyBlock < replyBlockLength) {
                                    // Each guard compares bytes consumed since the length word
                                    // with the declared length. A remote that writes fewer fields
                                    // leaves the rest at their defaults instead of reading past
                                    // the block.
                                    respCode = reply.readInt()
                                }
                                // Campo 2: responseMessage
                                if (reply.dataPosition() - startReplyBlock < replyBlockLength) {
                                    respMessage = reply.readString() ?: ""
                                }
                                // Campo 3: ignorado
                                if (reply.dataPosition() - startReplyBlock < replyBlockLength) {
                                    // Ignored fields are still read so the position advances past
                                    // them; dropping one of these reads would misalign every field
                                    // after it.
                                    reply.readInt()
                                }
                                // Campo 4: ignorado
                                if (reply.dataPosition() - startReplyBlock < replyBlockLength) {
                                    reply.readString()
                                }
                                // Campo 5: authorizationCode
                                if (reply.dataPosition() - startReplyBlock < replyBlockLength) {
                                    authCodeStr = reply.readString()
                                }
                                // Campo 6: saleAmount
                                if (reply.dataPosition() - startReplyBlock < replyBlockLength) {
                                    saleAmount = reply.readLong()
                                }
                                // Campo 7: ignorado
                                if (reply.dataPosition() - startReplyBlock < replyBlockLength) {
                                    reply.readInt()
                                }
                                // Campo 8: saleBIN
                                var saleBin: String? = null
                                if (reply.dataPosition() - startReplyBlock < replyBlockLength) {
                                    saleBin = reply.readString()
                                }
                                // Campo 9: operationId
                                var operationId: String? = null
                                if (reply.dataPosition() - startReplyBlock < replyBlockLength) {
                                    operationId = reply.readString()
                                }
                                // Campo 10: serialNumber
                                var serialNumber: String? = null
                                if (reply.dataPosition() - startReplyBlock < replyBlockLength) {
                                    serialNumber = reply.readString()
                                }
                                // Campo 11: tid
                                var tid: String? = null
                                if (reply.dataPosition() - startReplyBlock < replyBlockLength) {
                                    tid = reply.readString()
                                }
                                // Campo 12: cardType
                                var cardType = 0
                                if (reply.dataPosition() - startReplyBlock < replyBlockLength) {
                                    cardType = reply.readInt()
                                }
                                // Campo 13: ignorado
                                if (reply.dataPosition() - startReplyBlock < replyBlockLength) {
                                    reply.readLong()
                                }
                                // Campo 14: accountingData
                                var accountingData: String? = null
                                if (reply.dataPosition() - startReplyBlock < replyBlockLength) {
                                    accountingData = reply.readString()
                                }
                                // Campo 15: ignorado
                                if (reply.dataPosition() - startReplyBlock < replyBlockLength) {
                                    reply.readString()
                                }
                                // Campo 16: metadata
                                var responseMetadata: String? = null
                                if (reply.dataPosition() - startReplyBlock < replyBlockLength) {
                                    responseMetadata = reply.readString()
                                }
                                // Campo 17: last4dig
                                var last4dig: String? = null
                                if (reply.dataPosition() - startReplyBlock < replyBlockLength) {
                                    last4dig = reply.readString()
                                }

                                // Saltar al final exacto del bloque parcelable
                                reply.setDataPosition(startReplyBlock + replyBlockLength)

                                // Numeric strings go through toLongOrNull, so null or non-numeric
                                // values become null instead of throwing. cardType is passed on as
                                // a string, and authorizationCode as it came, letters and leading
                                // zeros included.
                                val resMap = mapOf(
                                    "responseCode" to respCode,
                                    "responseMessage" to respMessage,
                                    "authorizationCode" to authCodeStr,
                                    "saleAmount" to saleAmount.toInt(),
                                    "operationId" to operationId?.toLongOrNull(),
                                    "cardType" to cardType.toString(),
                                    "saleBIN" to saleBin?.toLongOrNull(),
                                    "tid" to tid,
                                    "serialNumber" to serialNumber?.toLongOrNull(),
                                    "accountingData" to accountingData,
                                    "metadata" to responseMetadata,
                                    "last4dig" to last4dig,
                                    "isSimulated" to false
                                )
                                
                                // Seeking to start plus length before building the map skips any
                                // fields the remote appends after the seventeenth, leaving the
                                // parcel positioned past the block.
                                Log.i(TAG, "Venta completada en BciPagos: code=$respCode, auth=$authCodeStr, msg=$respMessage")
                                // The callback runs on this worker thread; callers that touch UI
                                // state must switch threads themselves.
                                callback(resMap, null)
                            } else {
                                // A null parcelable from the remote yields an error string instead
                                // of a map.
                                callback(null, "BciPagos no retornó respuesta de venta")
                            }
                        } else {
                            // Thrown inside the try so the catch below reports it, and finally
                            // still recycles both parcels and unbinds.
                            throw RemoteException("transact(saleTrx) falló en el servicio BciPagos")
                        }
                    } catch (e: Exception) {
                        // Every exception in the exchange, including one rethrown by
                        // readException, ends here as a single error callback with a null map.
                        Log.e(TAG, "Error comunicando con BciPagos: ${e.message}", e)
                        callback(null, "Error al invocar BciPagos: ${e.localizedMessage}")
                    } finally {
                        // Recycling returns the parcels to the pool, so nothing may read them
                        // after this point.
                        data.recycle()
                        reply.recycle()
                        try {
                            // Here this is the ServiceConnection, not the thread lambda, so the
                            // call releases the binding made for this request. Errors from
                            // unbinding are swallowed so they cannot trigger a second callback.
                            context.unbindService(this)
                        } catch (e: Exception) { }
                    }
                }.start()
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                // Only logs. A disconnect during transact shows up instead as an exception from
                // transact on the worker thread.
                Log.w(TAG, "Servicio BciPagos desconectado")
            }
        }

        try {
            // BIND_AUTO_CREATE starts the remote service if it is not running. A false return
            // means no connection callback will arrive, so the failure is reported here.
            val bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            if (!bound) {
                callback(null, "No se pudo conectar con el servicio HubA2A de BciPagos ($pkg)")
            }
        } catch (e: Exception) {
            // Exceptions from bindService itself, such as a SecurityException when the service
            // refuses this caller, are reported synchronously here.
            Log.e(TAG, "Error al hacer bindService a BciPagos", e)
            callback(null, "Excepción conectando a BciPagos: ${e.localizedMessage}")
        }
    }

    /**
     * Ejecuta la anulación de una venta directamente en BciPagos
     */
    fun voidTrx(
        operationId: String,
        authorizationCode: String,
        printOnPos: Boolean,
        metadata: String,
        callback: (Map<String, Any?>?, String?) -> Unit
    ) {
        // The elvis return sends the error synchronously and exits before binding, as saleTrx
        // does.
        val pkg = getInstalledPackage() ?: return callback(null, "BciPagos no instalado")
        val intent = Intent(ACTION).apply { setPackage(pkg) }

        val connection = object : ServiceConnection {
            // Same guard as in saleTrx, so only the first connection delivers a request.
            private var isProcessed = false

            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                if (isProcessed || service == null) return
                isProcessed = true
                Thread {
                    val data = Parcel.obtain()
                    val reply = Parcel.obtain()
                    try {
                        data.writeInterfaceToken(DESCRIPTOR)
                        // Same layout as the sale request: non-null marker, length placeholder,
                        // then operation id, print flag, metadata and authorization code in
                        // exactly this order.
                        data.writeInt(1)
                        val start = data.dataPosition()
                        data.writeInt(0)
                        data.writeString(operationId)
                        data.writeInt(if (printOnPos) 1 else 0)
                        data.writeString(metadata)
                        data.writeString(authorizationCode)
                        // Backpatched the same way, so the stored length counts its own four
                        // bytes.
                        val end = data.dataPosition()
                        data.setDataPosition(start)
                        data.writeInt(end - start)
                        data.setDataPosition(end)

                        // Uses the void code; the request carries no amount.
                        val success = service.transact(TRANSACTION_voidTrx, data, reply, 0)
                        if (success) {
                            reply.readException()
                            // Zero again means a null result parcelable and leads to the error
                            // branch.
                            if (reply.readInt() != 0) {
                                val startReply = reply.dataPosition()
                                val replyLength = reply.readInt()
                                
                                // Defaults apply when the block ends early; the response code
                                // keeps -999 and the message stays empty.
                                var rCode = -999
                                var rMsg = ""
                                var rSerial: String? = null
                                var rTid: String? = null
                                var rAuth: String? = null
                                var rOp: String? = null
                                var rMetadata: String? = null

                                // Reply fields are read in order: code, message, a discarded int,
                                // serial, tid, authorization, operation id and metadata, each only
                                // while bytes remain in the block.
                                if (reply.dataPosition() - startReply < replyLength) { rCode = reply.readInt() }
                                if (reply.dataPosition() - startReply < replyLength) { rMsg = reply.readString() ?: "" }
                                // Read and discarded only to keep the position aligned for the
                                // fields after it.
                                if (reply.dataPosition() - startReply < replyLength) { reply.readInt() }
                                if (reply.dataPosition() - startReply < replyLength) { rSerial = reply.readString() }
                                if (reply.dataPosition() - startReply < replyLength) { rTid = reply.readString() }
                                if (reply.dataPosition() - startReply < replyLength) { rAuth = reply.readString() }
                                if (reply.dataPosition() - startReply < replyLength) { rOp = reply.readString() }
                                if (reply.dataPosition() - startReply < replyLength) { rMetadata = reply.readString() }

                                // Seeking to the declared end skips any fields past the eighth.
                                reply.setDataPosition(startReply + replyLength)
                                // operationId and serialNumber become a Long, or null when absent
                                // or not numeric; tid and the authorization code pass through as
                                // strings.
                                callback(mapOf(
                                    "responseCode" to rCode,
                                    "responseMessage" to rMsg,
                                    "operationId" to rOp?.toLongOrNull(),
                                    "authorizationCode" to rAuth,
                                    "tid" to rTid,
                                    "serialNumber" to rSerial?.toLongOrNull(),
                                    "metadata" to rMetadata,
                                    "isSimulated" to false
                                ), null)
                            } else {
                                callback(null, "BciPagos no retornó respuesta de anulación")
                            }
                        } else {
                            // Converted to an exception so the catch reports it and finally still
                            // cleans up.
                            throw RemoteException("transact(voidTrx) falló en BciPagos")
                        }
                    } catch (e: Exception) {
                        // Unlike saleTrx, the exception is not logged here; only its message
                        // reaches the callback.
                        callback(null, "Error al anular en BciPagos: ${e.localizedMessage}")
                    } finally {
                        data.recycle()
                        reply.recycle()
                        // Releases this request's binding; unbinding errors are swallowed as in
                        // saleTrx.
                        try { context.unbindService(this) } catch (e: Exception) { }
                    }
                }.start()
            }

            // Disconnects are ignored; a dead binder surfaces as a transact exception on the
            // worker thread.
            override fun onServiceDisconnected(name: ComponentName?) {}
        }

        try {
            // A false return means no connection callback will come, so the error is reported
            // immediately.
            val bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            if (!bound) {
                callback(null, "No se pudo conectar al servicio BciPagos")
            }
        } catch (e: Exception) {
            callback(null, "Excepción conectando a BciPagos: ${e.localizedMessage}")
        }
    }

    /**
     * Ejecuta la transacción de cierre de caja directamente en BciPagos
     */
    fun closureTrx(
        printOnPos: Boolean,
        metadata: String,
        callback: (Map<String, Any?>?, String?) -> Unit
    ) {
        // Resolved the same way; a missing package returns the error at once without binding.
        val pkg = getInstalledPackage() ?: return callback(null, "BciPagos no instalado")
        val intent = Intent(ACTION).apply { setPackage(pkg) }

        val connection = object : ServiceConnection {
            private var isProcessed = false

            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                if (isProcessed || service == null) return
                isProcessed = true
                Thread {
                    val data = Parcel.obtain()
                    val reply = Parcel.obtain()
                    try {
                        data.writeInterfaceToken(DESCRIPTOR)
                        // The closure block holds only the print flag and metadata after the
                        // length word. A 4-byte flag plus metadata occupying n bytes gives a
                        // stored length of 8 plus n.
                        data.writeInt(1)
                        val start = data.dataPosition()
                        data.writeInt(0)
                        data.writeInt(if (printOnPos) 1 else 0)
                        data.writeString(metadata)
                        val end = data.dataPosition()
                        data.setDataPosition(start)
                        data.writeInt(end - start)
                        data.setDataPosition(end)

                        // Uses the closure code from the fixed offset table.
                        val success = service.transact(TRANSACTION_closureTrx, data, reply, 0)
                        if (success) {
                            reply.readException()
                            if (reply.readInt() != 0) {
                                val startR = reply.dataPosition()
                                val replyLen = reply.readInt()

                                var rCode = -999
                                var rMsg = ""
                                var rCommerce = 0
                                var rMetadata: String? = null

                                // Fields are code, message, commerce code as an int and metadata.
                                // The defaults -999, empty, 0 and null remain when the block ends
                                // before them.
                                if (reply.dataPosition() - startR < replyLen) { rCode = reply.readInt() }
                                if (reply.dataPosition() - startR < replyLen) { rMsg = reply.readString() ?: "" }
                                if (reply.dataPosition() - startR < replyLen) { rCommerce = reply.readInt() }
                                if (reply.dataPosition() - startR < replyLen) { rMetadata = reply.readString() }

                                reply.setDataPosition(startR + replyLen)
                                // commerceCode is passed on as the int read from the reply,
                                // without conversion.
                                callback(mapOf(
                                    "responseCode" to rCode,
                                    "responseMessage" to rMsg,
                                    "commerceCode" to rCommerce,
                                    "metadata" to rMetadata,
                                    "isSimulated" to false
                                ), null)
                            } else {
                                callback(null, "BciPagos no retornó respuesta de cierre")
                            }
                        } else {
                            throw RemoteException("transact(closureTrx) falló en BciPagos")
                        }
                    } catch (e: Exception) {
                        // Any exception, including the rethrown remote one, becomes a single error
                        // callback with a null map.
                        callback(null, "Error al ejecutar cierre en BciPagos: ${e.localizedMessage}")
                    } finally {
                        data.recycle()
                        reply.recycle()
                        try { context.unbindService(this) } catch (e: Exception) { }
                    }
                }.start()
            }

            override fun onServiceDisconnected(name: ComponentName?) {}
        }

        try {
            // A false return means the service could not be bound and no connection callback will
            // follow.
            val bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            if (!bound) {
                callback(null, "No se pudo conectar al servicio BciPagos")
            }
        } catch (e: Exception) {
            callback(null, "Excepción conectando a BciPagos: ${e.localizedMessage}")
        }
    }
}
