/*
 * Stand-in for the BciPagos payment app's HubA2A service (the payment app is not to be had here).
 * A plain Binder that checks the interface token and answers sale, void and closure in the
 * length-prefixed parcel layout that BciA2AClient writes and reads. It plays one terminal with
 * one card that is always read; every reply is computed from the requests of the run: sales get
 * operationId and authorizationCode in sequence, a void must name a sale of the shift not yet
 * voided, and a closure counts the shift's sales that stand and starts a new shift.
 */
package cl.bci.bcipagos.modules.hub.a2a;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

public class HubA2ABinder extends Binder {
    public static final String DESCRIPTOR = "cl.bci.bcipagos.modules.hub.a2a.IHubA2ATransactions";
    static final int TRANSACTION_saleTrx = FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_voidTrx = FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_closureTrx = FIRST_CALL_TRANSACTION + 3;

    // The terminal, the merchant and the card that this stand-in plays.
    static final String SERIAL_NUMBER = "20260001";
    static final String TID = "BCI00001";
    static final int COMMERCE_CODE = 597000001;
    static final int CARD_TYPE = 1;
    static final String CARD_BIN = "450799";
    static final String CARD_LAST4 = "0008";

    private static final class Sale {
        final String operationId;
        final String authorizationCode;
        final long amount;
        boolean voided;

        Sale(String operationId, String authorizationCode, long amount) {
            this.operationId = operationId;
            this.authorizationCode = authorizationCode;
            this.amount = amount;
        }
    }

    private final List<Sale> shift = new ArrayList<>();
    private long lastOperationId = 0;
    private long lastAuthorizationCode = 100000;

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (code != TRANSACTION_saleTrx && code != TRANSACTION_voidTrx && code != TRANSACTION_closureTrx) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        data.readInt(); // the request is present
        data.readInt(); // its block's length
        writeReply(reply, fields -> {
            if (code == TRANSACTION_saleTrx) {
                sale(data, fields);
            } else if (code == TRANSACTION_voidTrx) {
                voidSale(data, fields);
            } else {
                closure(data, fields);
            }
        });
        return true;
    }

    /** Writes a present reply: its block's length, counting the length itself, then the fields. */
    public static void writeReply(Parcel reply, Consumer<Parcel> fields) {
        reply.writeNoException();
        reply.writeInt(1);
        int start = reply.dataPosition();
        reply.writeInt(0);
        fields.accept(reply);
        int end = reply.dataPosition();
        reply.setDataPosition(start);
        reply.writeInt(end - start);
        reply.setDataPosition(end);
    }

    private void sale(Parcel data, Parcel reply) {
        long amount = data.readLong();
        String ticket = data.readString();
        int printOnPos = data.readInt();
        String saleType = data.readString();
        long tip = data.readLong();
        int installments = data.readInt();
        String metadata = data.readString();
        Sale sale = new Sale(String.valueOf(++lastOperationId), String.valueOf(++lastAuthorizationCode), amount);
        shift.add(sale);
        // The fields that the client skips carry the request's other values.
        reply.writeInt(0);
        reply.writeString("Transacción aprobada");
        reply.writeInt(installments);
        reply.writeString(ticket);
        reply.writeString(sale.authorizationCode);
        reply.writeLong(amount);
        reply.writeInt(printOnPos);
        reply.writeString(CARD_BIN);
        reply.writeString(sale.operationId);
        reply.writeString(SERIAL_NUMBER);
        reply.writeString(TID);
        reply.writeInt(CARD_TYPE);
        reply.writeLong(tip);
        reply.writeString(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ROOT).format(new Date()));
        reply.writeString(saleType);
        reply.writeString(metadata);
        reply.writeString(CARD_LAST4);
    }

    private void voidSale(Parcel data, Parcel reply) {
        String operationId = data.readString();
        int printOnPos = data.readInt();
        String metadata = data.readString();
        String authorizationCode = data.readString();
        Sale sale = null;
        for (Sale s : shift) {
            if (s.operationId.equals(operationId) && s.authorizationCode.equals(authorizationCode)) {
                sale = s;
            }
        }
        if (sale == null) {
            reply.writeInt(1);
            reply.writeString("Anulación rechazada: no hay venta " + operationId
                    + " con autorización " + authorizationCode + " en el turno");
        } else if (sale.voided) {
            reply.writeInt(2);
            reply.writeString("Anulación rechazada: la venta " + operationId + " ya fue anulada");
        } else {
            sale.voided = true;
            reply.writeInt(0);
            reply.writeString("Anulación aprobada");
        }
        reply.writeInt(printOnPos);
        reply.writeString(SERIAL_NUMBER);
        reply.writeString(TID);
        reply.writeString(authorizationCode);
        reply.writeString(operationId);
        reply.writeString(metadata);
    }

    private void closure(Parcel data, Parcel reply) {
        data.readInt(); // printOnPos: the stand-in has no printer
        String metadata = data.readString();
        int count = 0;
        long total = 0;
        for (Sale s : shift) {
            if (!s.voided) {
                count++;
                total += s.amount;
            }
        }
        shift.clear();
        reply.writeInt(0);
        reply.writeString("Cierre de turno: " + count + " ventas, total " + total);
        reply.writeInt(COMMERCE_CODE);
        reply.writeString(metadata);
    }
}
