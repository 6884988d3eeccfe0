/*
 * Adds the platform fused provider as an extra location source, in mode 0 only. start checks the
 * Android level and the provider, then registers a one-second high-accuracy request delivered on
 * the main executor. It wraps the caller's listener so that each fix is also remembered in last.
 * status() turns the remembered fix, or else the latest state text, into one line. close() removes
 * the registration made by start.
 */
package space.maps.phone;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Build;
import android.os.SystemClock;

import java.util.Locale;

/**
 * The platform's fused provider (Android 12+) as the third source in automatic mode: one request a
 * second at high accuracy, each fix handed to the listener. status() is read from the sender thread.
 */
final class FusedSource {
    private LocationManager manager;
    private LocationListener forward;
    private volatile Location last;
    private volatile String state = "FLP: выключен в этом режиме";

    void start(Context context, int mode, LocationListener listener) {
        // Any mode other than 0 registers nothing and keeps the default "off in this mode" text.
        if (mode != 0) return;
        LocationManager candidate = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The SDK check comes first so that hasProvider and FUSED_PROVIDER, both API 31, are never
        // touched on older Android.
        if (Build.VERSION.SDK_INT < 31 || candidate == null || !candidate.hasProvider(LocationManager.FUSED_PROVIDER)) {
            state = "FLP: нет на этом Android";
            return;
        }
        forward = location -> { last = location; listener.onLocationChanged(location); };
        try {
            candidate.requestLocationUpdates(LocationManager.FUSED_PROVIDER,
                    new LocationRequest.Builder(1000).setQuality(LocationRequest.QUALITY_HIGH_ACCURACY).build(),
                    context.getMainExecutor(), forward);
            // manager is set only once the request has succeeded, so close() removes only a
            // listener that was really registered.
            manager = candidate;
            state = "FLP: ждём первую точку";
        } catch (RuntimeException error) {
            state = "FLP: " + error.getMessage();
        }
    }

    String status() {
        Location fix = last;
        if (fix == null) return state;
        // Both clocks are elapsed-realtime nanoseconds. A fix taken 2,500,000,000 ns ago gives
        // 2500 ms, shown as "2.5 с".
        long age = (SystemClock.elapsedRealtimeNanos() - fix.getElapsedRealtimeNanos()) / 1_000_000L;
        return String.format(Locale.ROOT, "FLP: ±%.0f м, %.1f с назад", fix.getAccuracy(), age / 1000.0);
    }

    void close() {
        // Clearing manager makes a second close(), or a close() after a failed start, do nothing.
        if (manager != null) manager.removeUpdates(forward);
        manager = null;
    }
}
