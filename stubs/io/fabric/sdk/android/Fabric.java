// Stand-in for Fabric's io.fabric.sdk.android.Fabric (Fabric SDK, not served by Maven Central):
// with() records the kits and marks Fabric initialized, in static state; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class Fabric {
    private static Fabric singleton;

    private final Context context;
    private final Map<Class<? extends Kit>, Kit> kits = new LinkedHashMap<>();

    private Fabric(Context context, Kit[] kits) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        for (Kit kit : kits) {
            this.kits.put(kit.getClass(), kit);
        }
    }

    /**
     * Initializes Fabric with these kits once; later calls return the same instance unchanged.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(context, kits);
        }
        return singleton;
    }

    public static synchronized boolean isInitialized() {
        return singleton != null;
    }

    /**
     * For tests: back to not initialized, as on a fresh start of the app.
     */
    public static synchronized void reset() {
        singleton = null;
    }

    /**
     * The kit of this class that with() started, or null.
     */
    public static synchronized <T extends Kit> T getKit(Class<T> cls) {
        // Before with() has run, this stub returns null, whereas Fabric's getKit throws
        // IllegalStateException because no instance exists yet.
        return singleton != null ? cls.cast(singleton.kits.get(cls)) : null;
    }

    public Context getContext() {
        return context;
    }
}
