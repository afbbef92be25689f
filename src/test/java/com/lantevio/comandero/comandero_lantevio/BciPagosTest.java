/*
 * Drives MainActivity's channel jobs through ChannelExample.call against a HubA2ABinder that
 * HubA2AInstaller registers under one or more package names, or against a Binder from faulty that
 * writes a chosen reply or fails. Before each test, start builds a fresh activity. Each test then
 * installs a Binder, sends calls and checks the returned map or error text. One HubA2ABinder keeps
 * its shift of sales across calls within a test, so the sale, void and closure tests rely on the
 * order of their calls.
 */
package com.lantevio.comandero.comandero_lantevio;

import static com.lantevio.comandero.comandero_lantevio.ChannelExample.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import cl.bci.bcipagos.modules.hub.a2a.HubA2ABinder;
import cl.bci.bcipagos.modules.hub.a2a.HubA2AInstaller;

import com.lantevio.comandero.comandero_lantevio.ChannelExample.Reply;

import java.util.Map;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs over Binder, with the BciPagos stand-in (or a faulty Binder) installed. */
@RunWith(RobolectricTestRunner.class)
public class BciPagosTest {
    private MainActivity activity;

    @Before
    public void start() {
        // setup runs onCreate, which creates the FlutterEngine whose messenger call sends to.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void install(IBinder binder, String... packages) {
        // The same Binder object is registered for every package given, so one HubA2ABinder keeps
        // one shift whichever package the client binds.
        HubA2AInstaller.install(RuntimeEnvironment.getApplication(), binder, packages);
    }

    private Map<?, ?> success(String method, Map<String, Object> arguments) {
        Reply reply = call(activity, method, arguments);
        // Uses the reply's text as the failure message, so a failing test shows the error code and
        // message it got.
        assertEquals(reply.toString(), "success", reply.kind);
        return (Map<?, ?>) reply.value;
    }

    @Test
    public void verificarDisponibilidadTakesTheDevPackageFirst() {
        // Both names reach the same Binder. The expected package is the .dev one, so availability
        // picks it even when it is listed second.
        install(new HubA2ABinder(), "cl.bci.bcipagos", "cl.bci.bcipagos.dev");
        assertEquals(Map.of("disponible", true, "simulado", false, "package", "cl.bci.bcipagos.dev"),
                success("verificarDisponibilidad", Map.of()));
    }

    @Test
    public void iniciarVentaReadsTheReplyBlock() {
        install(new HubA2ABinder(), "cl.bci.bcipagos");
        // The first sale on a new HubA2ABinder gets operationId 1 and authorizationCode 100001,
        // because its counters start at 0 and 100000 and are pre-incremented.
        Map<?, ?> sale = success("iniciarVenta", Map.of("monto", 15000, "ticket", "T-1", "metadata", "mesa-4"));
        assertEquals(0, sale.get("responseCode"));
        assertEquals(15000, sale.get("saleAmount"));
        // The Binder writes operationId as the String "1", yet it arrives as the Long 1L.
        assertEquals(1L, sale.get("operationId"));
        assertEquals("100001", sale.get("authorizationCode"));
        // CARD_TYPE is written as the int 1 and comes back as the String "1".
        assertEquals("1", sale.get("cardType"));
        assertEquals("mesa-4", sale.get("metadata"));
        assertEquals("0008", sale.get("last4dig"));
        assertEquals(false, sale.get("isSimulated"));
    }

    @Test
    public void cancelarVentaVoidsASaleOnce() {
        install(new HubA2ABinder(), "cl.bci.bcipagos");
        Map<?, ?> sale = success("iniciarVenta", Map.of("monto", 15000));
        // Both ids go back unchanged, because the Binder matches a void on operationId and
        // authorizationCode together.
        Map<String, Object> ids = Map.of("operationId", sale.get("operationId"), "authorizationCode", sale.get("authorizationCode"));
        Map<?, ?> voided = success("cancelarVenta", ids);
        assertEquals(0, voided.get("responseCode"));
        assertEquals(sale.get("operationId"), voided.get("operationId"));
        // The sale is already marked voided, so the second void gets responseCode 2, still
        // delivered as a success reply.
        Map<?, ?> again = success("cancelarVenta", ids);
        assertEquals(2, again.get("responseCode"));
        assertTrue((String) again.get("responseMessage"), ((String) again.get("responseMessage")).contains("ya fue anulada"));
    }

    @Test
    public void cierreTurnoCountsTheSalesThatStand() {
        install(new HubA2ABinder(), "cl.bci.bcipagos");
        Map<?, ?> first = success("iniciarVenta", Map.of("monto", 15000));
        success("iniciarVenta", Map.of("monto", 8000));
        // Voiding the 15000 sale leaves only the 8000 one standing, hence "1 ventas, total 8000"
        // below.
        success("cancelarVenta", Map.of("operationId", first.get("operationId"), "authorizationCode", first.get("authorizationCode")));
        Map<?, ?> closure = success("cierreTurno", Map.of());
        // The closure reply echoes the request's metadata, so the client sent "cierre_turno". The
        // commerceCode is the Binder's COMMERCE_CODE.
        assertEquals(Map.of("responseCode", 0, "responseMessage", "Cierre de turno: 1 ventas, total 8000",
                "commerceCode", 597000001, "metadata", "cierre_turno", "isSimulated", false), closure);
    }

    @Test
    public void anAuthorizationCodeKeepsItsLettersAndLeadingZeros() {
        // The block ends right after authorizationCode: code 0, the message, installments 1, the
        // ticket, then a code with a letter and leading zeros.
        install(faulty(reply -> {
            HubA2ABinder.writeReply(reply, block -> { // a sale's reply up to its authorizationCode
                block.writeInt(0);
                block.writeString("Transacción aprobada");
                block.writeInt(1);
                block.writeString("T-1");
                block.writeString("004A21");
            });
            return true;
        }), "cl.bci.bcipagos");
        Map<?, ?> sale = success("iniciarVenta", Map.of("monto", 1000));
        assertEquals("004A21", sale.get("authorizationCode"));
        // A new HubA2ABinder has an empty shift, so it refuses this void with code 1, but its
        // reply still echoes the authorizationCode from the request.
        install(new HubA2ABinder(), "cl.bci.bcipagos"); // refuses the void and echoes its code
        Map<?, ?> voided = success("cancelarVenta", Map.of("operationId", 1, "authorizationCode", sale.get("authorizationCode")));
        // Getting "004A21" back shows the code went out and came back as the same String, not as a
        // number.
        assertEquals("004A21", voided.get("authorizationCode"));
    }

    /** A Binder whose every transaction writes the reply that {@code writer} gives, or fails. */
    private static Binder faulty(Predicate<Parcel> writer) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // writer both fills the reply and picks the result. Returning false makes the
                // client's transact fail.
                return writer.test(reply);
            }
        };
    }

    @Test
    public void aRefusedBindEndsInBciError() {
        install(new HubA2ABinder(), "cl.bci.bcipagos");
        // bindService for the HubA2A action now fails even though the package is installed, so the
        // job's error names that package.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(HubA2AInstaller.ACTION);
        assertEquals("error BCI_ERROR: No se pudo conectar con el servicio HubA2A de BciPagos (cl.bci.bcipagos)",
                call(activity, "iniciarVenta", Map.of("monto", 1000)).toString());
    }

    @Test
    public void aFailedTransactEndsInBciVoidError() {
        install(faulty(reply -> false), "cl.bci.bcipagos");
        assertEquals("error BCI_VOID_ERROR: Error al anular en BciPagos: transact(voidTrx) falló en BciPagos",
                call(activity, "cancelarVenta", Map.of("operationId", 1, "authorizationCode", 2)).toString());
    }

    @Test
    public void aReplyWithNoBlockEndsInBciClosureError() {
        install(faulty(reply -> {
            // Writing 0 where writeReply writes 1 marks the reply as carrying no block.
            reply.writeNoException();
            reply.writeInt(0);
            return true;
        }), "cl.bci.bcipagos");
        assertEquals("error BCI_CLOSURE_ERROR: BciPagos no retornó respuesta de cierre",
                call(activity, "cierreTurno", Map.of()).toString());
    }

    @Test
    public void aShortReplyBlockLeavesTheMissingFieldsAtTheirDefaults() {
        install(faulty(reply -> {
            // writeReply's length prefix tells the client that the block ends after these two
            // fields.
            HubA2ABinder.writeReply(reply, block -> { // responseCode and an empty message alone
                block.writeInt(5);
                block.writeString("");
            });
            return true;
        }), "cl.bci.bcipagos");
        Map<?, ?> sale = success("iniciarVenta", Map.of("monto", 4200));
        assertEquals(5, sale.get("responseCode"));
        // The block carries no amount, yet saleAmount equals the requested monto.
        assertEquals(4200, sale.get("saleAmount"));
        assertNull(sale.get("authorizationCode"));
        // No cardType was written, so the int default 0 comes back as "0".
        assertEquals("0", sale.get("cardType"));
    }
}
