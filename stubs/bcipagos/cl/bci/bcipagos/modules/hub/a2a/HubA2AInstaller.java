/*
 * Installs a HubA2A Binder under Robolectric as the given packages: the PackageManager finds each
 * package, and bindService with BciA2AClient's intent (the HubA2A action, set to that package)
 * reaches the Binder.
 */
package cl.bci.bcipagos.modules.hub.a2a;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;

public final class HubA2AInstaller {
    public static final String ACTION = "cl.bci.bcipagos.modules.hub.a2a.IHubA2ATransactions";

    private HubA2AInstaller() {
    }

    public static void install(Application application, IBinder binder, String... packages) {
        for (String pkg : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(application.getPackageManager()).installPackage(info);
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(ACTION).setPackage(pkg), new ComponentName(pkg, "cl.bci.bcipagos.modules.hub.a2a.HubA2AService"), binder);
        }
    }
}
