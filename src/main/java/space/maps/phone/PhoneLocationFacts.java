/*
 * Keeps process-wide facts about recent phone fixes so they can later be attached to whichever fix
 * is actually sent. start registers a GNSS status callback on the main looper that counts the
 * satellites used in the fix. record snapshots each incoming Location into a bounded queue,
 * together with that count, the age of the last genuine GNSS fix and the accuracies. attach finds
 * the sent fix in that queue, hands its data to LocationMetadata and builds a label that status
 * appends. The callback and the synchronized static methods share all mutable state under the
 * class monitor.
 */
package space.maps.phone;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayDeque;

import space.maps.protocol.LocationMetadata;
import space.maps.protocol.LocationWire;
import space.maps.protocol.PositionStatus;

/** Фоновые факты Location/GnssStatus, привязанные к телеметрической точке. */
public final class PhoneLocationFacts {
    private static final long CONTINUITY_MS = 3000L;
    private static final int RECENT_LIMIT = 64;
    /**
     * Snapshot of one recorded fix. The Location is copied so later changes by the caller cannot
     * alter what attach compares against.
     */
    private static final class Entry {
        final Location fix;
        final int source;
        final LocationMetadata.Data data;
        Entry(Location fix, int source, LocationMetadata.Data data) {
            this.fix = new Location(fix); this.source = source; this.data = data;
        }
    }

    private static LocationManager manager;
    private static final ArrayDeque<Entry> recent = new ArrayDeque<>();
    /**
     * Elapsed-realtime milliseconds of the last non-mock GNSS fix and of the last satellite
     * status. A value of -1 means there has been none since start, or the status stream has
     * stopped.
     */
    private static long gpsAt = -1, statusAt = -1;
    private static int used = -1;
    /**
     * Volatile because status reads it without taking the lock.
     */
    private static volatile String detail = "";

    private static final GnssStatus.Callback callback = new GnssStatus.Callback() {
        @Override public void onSatelliteStatusChanged(GnssStatus status) {
            synchronized (PhoneLocationFacts.class) {
                int n = 0;
                for (int i = 0; i < status.getSatelliteCount(); i++)
                    if (status.usedInFix(i)) n++;
                used = n;
                statusAt = SystemClock.elapsedRealtime();
            }
        }
        @Override public void onStopped() {
            synchronized (PhoneLocationFacts.class) {
                used = -1; gpsAt = statusAt = -1;
            }
        }
    };

    /** Отсутствие статуса означает «факт неизвестен», а не «спутники потеряны». */
    public static synchronized void start(Context context) {
        // Repeated calls do nothing once registration has succeeded. manager is set only on
        // success, so a failed attempt can be retried.
        if (manager != null) return;
        try {
            LocationManager candidate = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            if (candidate != null && candidate.registerGnssStatusCallback(callback,
                    new Handler(Looper.getMainLooper()))) manager = candidate;
        } catch (RuntimeException ignored) {}
    }

    public static synchronized void stop() {
        if (manager != null) {
            try { manager.unregisterGnssStatusCallback(callback); } catch (RuntimeException ignored) {}
        }
        manager = null; recent.clear(); statusAt = gpsAt = -1; used = -1; detail = "";
    }

    /** Сохраняет точный Location.source и ровно те сведения, которые он отдал. */
    public static synchronized void record(Location fix, int source) {
        if (fix == null) return;
        long now = SystemClock.elapsedRealtime();
        long t = fix.getElapsedRealtimeNanos() / 1_000_000L;
        boolean mock = fix.isFromMockProvider();
        // Only a non-mock source 1 fix moves gpsAt, and only when its timestamp is no later than
        // now and at most 3000 ms old. Stale GNSS fixes leave it unchanged.
        if (source == 1 && !mock && t <= now && now - t <= CONTINUITY_MS)
            gpsAt = t;
        int kind = 0;
        try {
            if (fix.getExtras() != null)
                kind = PositionStatus.networkKind(fix.getExtras().get("networkLocationType"));
        } catch (RuntimeException ignored) {}
        // Age since the last GNSS fix, capped at ten minutes. For example, gpsAt 10000 and t 12500
        // give 2500, while a fix older than gpsAt gives -1.
        int age = gpsAt >= 0 && t >= gpsAt ? (int)Math.min(10L * 60_000L, t - gpsAt) : -1;
        // The satellite count is used only if the last status arrived within 2000 ms of the fix
        // time; otherwise it is reported as unknown (-1).
        int status = statusAt >= 0 && Math.abs(t - statusAt) <= 2000L ? used : -1;
        double speed = fix.hasSpeedAccuracy() ? fix.getSpeedAccuracyMetersPerSecond() : Double.NaN;
        double bearing = fix.hasBearingAccuracy() ? fix.getBearingAccuracyDegrees() : Double.NaN;
        recent.addLast(new Entry(fix, source, new LocationMetadata.Data(true, mock, status, age, kind,
                Double.isFinite(speed) && speed >= 0 && speed <= 100 ? speed : Double.NaN,
                Double.isFinite(bearing) && bearing >= 0 && bearing <= 180 ? bearing : Double.NaN)));
        while (recent.size() > RECENT_LIMIT) recent.removeFirst();
    }

    /** Привязывает метаданные только к фактически принятой точке. */
    public static synchronized void attach(LocationWire.Fix transmitted) {
        if (transmitted == null) return;
        String label = "";
        // A match requires exact equality of source, time, latitude and longitude. The oldest
        // matching entry wins, and with no match detail becomes empty.
        for (Entry e : recent) {
            if (e.source != transmitted.source || e.fix.getTime() != transmitted.time
                    || e.fix.getLatitude() != transmitted.lat || e.fix.getLongitude() != transmitted.lon) continue;
            LocationMetadata.put(transmitted, e.data);
            label = LocationMetadata.source(transmitted) + (e.data.satellites < 0 ? "" :
                    " · GNSS, последний статус: " + e.data.satellites);
            break;
        }
        detail = label;
    }

    public static String status(String base) { return detail.isEmpty() ? base : base + "\n" + detail; }
}
