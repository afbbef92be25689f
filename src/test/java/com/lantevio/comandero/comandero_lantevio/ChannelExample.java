/*
 * The start: launches MainActivity under Robolectric and, as the Dart side, sends it the calls in
 * -Dcalls through its engine's messenger, one line printed a call. With -Dbcipagos=PACKAGE[,PACKAGE]
 * the BciPagos stand-in is installed under those packages first. Run only when asked for:
 *   mvn -B -q test -Dtest=ChannelExample -Dcalls='verificarDisponibilidad; iniciarVenta monto=15000'
 */
package com.lantevio.comandero.comandero_lantevio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cl.bci.bcipagos.modules.hub.a2a.HubA2ABinder;
import cl.bci.bcipagos.modules.hub.a2a.HubA2AInstaller;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChannelExample {
    static final String CHANNEL = "cl.lantevio.comandero/bcipagos";

    /** The reply that the Dart side receives for one call. */
    public static final class Reply implements MethodChannel.Result {
        public String kind;
        public Object value;
        public String code;
        public String message;

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = "error";
            code = errorCode;
            message = errorMessage;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            if (kind == null) return "no reply";
            if (kind.equals("success")) return "success " + value;
            if (kind.equals("error")) return "error " + code + ": " + message;
            return kind;
        }
    }

    /**
     * Sends one call to the handler that the activity registered on its engine's messenger, and
     * moves the main looper on until the reply comes: the simulations reply after a delay, the
     * Binder path from a worker thread through the main looper.
     */
    public static Reply call(MainActivity activity, String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .send(CHANNEL, new MethodCall(method, arguments), reply);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (reply.kind == null && System.nanoTime() < deadline) {
            looper.idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return reply;
    }

    static Object value(String text) {
        if (text.equals("true") || text.equals("false")) return Boolean.valueOf(text);
        if (!text.matches("-?\\d{1,18}")) return text;
        long number = Long.parseLong(text);
        // As Flutter's codec does, a whole number that fits in 32 bits arrives as an Integer.
        return number == (int) number ? (Object) (int) number : (Object) number;
    }

    @Test
    public void run() {
        String packages = System.getProperty("bcipagos", "").trim();
        if (!packages.isEmpty()) {
            HubA2AInstaller.install(RuntimeEnvironment.getApplication(), new HubA2ABinder(), packages.split("\\s*,\\s*"));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String line : System.getProperty("calls", "").split(";")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) continue;
            Map<String, Object> arguments = new LinkedHashMap<>();
            for (int i = 1; i < words.length; i++) {
                String[] pair = words[i].split("=", 2);
                arguments.put(pair[0], value(pair.length > 1 ? pair[1] : ""));
            }
            System.out.println(words[0] + " -> " + call(activity, words[0], arguments));
        }
    }
}
