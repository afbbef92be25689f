/*
 * Sends each channel job with no payment package installed and checks the simulated answers. A
 * fresh activity is built before each test, and ChannelExample.call advances the main looper until
 * a reply arrives. Simulated replies carry responseCode -1 and isSimulated true, while a method
 * outside the four gets notImplemented.
 */
package com.lantevio.comandero.comandero_lantevio;

import static com.lantevio.comandero.comandero_lantevio.ChannelExample.call;
import static org.junit.Assert.assertEquals;

import com.lantevio.comandero.comandero_lantevio.ChannelExample.Reply;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The four channel jobs with no payment app installed, as the Dart side sends them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void runsUnderItsOwnPackageAndReportsNoPaymentApp() {
        // No payment package has been installed, so availability reports disponible false and an
        // empty package.
        assertEquals("com.lantevio.comandero.comandero_lantevio", RuntimeEnvironment.getApplication().getPackageName());
        Reply reply = call(activity, "verificarDisponibilidad", Map.of());
        assertEquals(Map.of("disponible", false, "simulado", true, "package", ""), reply.value);
    }

    @Test
    public void iniciarVentaSimulatesAnApprovalForTheAmount() {
        Map<?, ?> sale = (Map<?, ?>) call(activity, "iniciarVenta", Map.of("monto", 15000, "metadata", "mesa-4")).value;
        assertEquals(-1, sale.get("responseCode"));
        // saleAmount and metadata echo the request's monto and metadata.
        assertEquals(15000, sale.get("saleAmount"));
        assertEquals("mesa-4", sale.get("metadata"));
        assertEquals(true, sale.get("isSimulated"));
    }

    @Test
    public void cancelarVentaSimulatesAVoidEchoingTheIds() {
        Map<?, ?> voided = (Map<?, ?>) call(activity, "cancelarVenta", Map.of("operationId", 123, "authorizationCode", "456")).value;
        assertEquals(-1, voided.get("responseCode"));
        // The Integer 123 sent as operationId comes back as the String "123".
        assertEquals("123", voided.get("operationId"));
        assertEquals("456", voided.get("authorizationCode"));
    }

    @Test
    public void cierreTurnoSimulatesAClosure() {
        Map<?, ?> closure = (Map<?, ?>) call(activity, "cierreTurno", Map.of()).value;
        assertEquals(Map.of("responseCode", -1, "responseMessage", "Cierre de turno exitoso (SIMULACIÓN)", "isSimulated", true), closure);
    }

    @Test
    public void anyOtherMethodIsNotImplemented() {
        // reembolsar is not one of the four jobs, so the handler answers notImplemented rather
        // than an error.
        assertEquals("notImplemented", call(activity, "reembolsar", Map.of()).kind);
    }
}
