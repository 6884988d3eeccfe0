/*
 * Stores optional provenance data per Fix and carries it over the wire as a trailer. Data lives in
 * a weak map keyed by Fix, so entries disappear once the Fix is no longer strongly reachable, and
 * get falls back to a shared all-unknown value. A peer signals support by placing a marker in the
 * first eight bytes of its 32-byte challenge. write emits the 36-byte trailer only when that
 * marker is present, and read accepts either no trailer or exactly one, validating every field
 * before storing it. source turns the fix source and its data into a display label.
 */
package space.maps.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.WeakHashMap;

/** Дополнительные сведения о происхождении точки. Значение «известно» означает
 *  только реально полученное событие соответствующего слушателя Android. */
public final class LocationMetadata {
    private static final int MAGIC = 0x534D1701;
    private static final byte[] CAP = {'S','M','E','T','A','0','0','1'};
    private static final WeakHashMap<LocationWire.Fix, Data> facts = new WeakHashMap<>();

    public static final class Data {
        public final boolean known;
        public final boolean mock;
        public final int satellites; // -1 = получатель не предоставил данные
        public final int gnssAge;    // мс с последнего GPS, -1 = неизвестно
        public final int networkKind; // 0 неизв., 1 Wi-Fi, 2 соты
        public final double speedAccuracy, bearingAccuracy; // NaN = неизвестно
        public Data(boolean known, boolean mock, int satellites, int gnssAge, int networkKind,
                    double speedAccuracy, double bearingAccuracy) {
            this.known = known; this.mock = mock; this.satellites = satellites;
            this.gnssAge = gnssAge; this.networkKind = networkKind;
            this.speedAccuracy = speedAccuracy; this.bearingAccuracy = bearingAccuracy;
        }
    }

    /**
     * Returned for any Fix without stored data, so callers never receive null.
     */
    private static final Data UNKNOWN = new Data(false, false, -1, -1, 0, Double.NaN, Double.NaN);

    public static synchronized Data get(LocationWire.Fix fix) {
        Data d = facts.get(fix); return d == null ? UNKNOWN : d;
    }
    public static synchronized void put(LocationWire.Fix fix, Data data) {
        if (fix != null && data != null) facts.put(fix, data);
    }
    /**
     * Lets a duplicated Fix report the same facts as the one it was copied from.
     */
    public static synchronized void copy(LocationWire.Fix source, LocationWire.Fix copy) {
        Data d = facts.get(source); if (d != null) facts.put(copy, d);
    }

    /** Вставляет capability-маркер в первые 8 байт challenge. */
    public static void advertise(byte[] challenge) {
        if (challenge.length != 32) throw new IllegalArgumentException("challenge");
        System.arraycopy(CAP, 0, challenge, 0, CAP.length);
    }
    public static boolean supported(byte[] challenge) {
        if (challenge == null || challenge.length != 32) return false;
        for (int i = 0; i < CAP.length; i++) if (challenge[i] != CAP[i]) return false;
        return true;
    }
    /** Допустимые длины кадра точки. */
    public static boolean length(int n) { return n == 72 || n == 108; }

    public static void write(DataOutputStream out, LocationWire.Fix fix,
                             byte[] challenge) throws IOException {
        // Peers whose challenge lacks the marker receive no trailer at all.
        if (!supported(challenge)) return;
        Data d = get(fix);
        out.writeInt(MAGIC);
        out.writeInt((d.known ? 1 : 0) | (d.mock ? 2 : 0));
        out.writeInt(d.satellites); out.writeInt(d.gnssAge); out.writeInt(d.networkKind);
        out.writeDouble(d.speedAccuracy); out.writeDouble(d.bearingAccuracy);
    }

    public static void read(DataInputStream in, LocationWire.Fix fix) throws IOException {
        // No remaining bytes means the sender wrote no trailer, and the Fix keeps the unknown
        // value.
        if (in.available() == 0) return;
        if (in.available() != 4 + 8 * 4 || in.readInt() != MAGIC)
            throw new IOException("Location metadata version/length");
        int f = in.readInt(), sat = in.readInt(), age = in.readInt(), net = in.readInt();
        double sa = in.readDouble(), ba = in.readDouble();
        // Only flag bits 0 (known) and 1 (mock) are allowed. Satellites and age must be -1 or
        // within range, with age capped at ten minutes to match the recorder.
        if ((f & ~3) != 0 || sat < -1 || sat > 256 || age < -1 || age > 10*60_000
                || net < 0 || net > 2 || !optional(sa, 100.0)
                || !optional(ba, 180.0)) throw new IOException("Location metadata values");
        put(fix, new Data((f & 1) != 0, (f & 2) != 0, sat, age, net, sa, ba));
    }
    private static boolean optional(double v, double max) {
        // NaN means unknown; any other value must be finite and lie between 0 and max.
        return Double.isNaN(v) || Double.isFinite(v) && v >= 0 && v <= max;
    }

    public static String source(LocationWire.Fix fix) {
        Data d = get(fix);
        String name = fix.source == 1 ? "GNSS телефона" :
                fix.source == 2 ?
                        (d.networkKind == 1 ? "Wi-Fi телефона" :
                        d.networkKind == 2 ? "Сотовая сеть телефона" : "Сетевая позиция телефона") :
                fix.source == 3 ? "FLP телефона" :
                "Позиция телефона";
        // For source 3 the label reports GNSS as available only when known data shows a GNSS fix
        // at most 3000 ms old; otherwise it says the composition was not disclosed.
        if (fix.source == 3)
            name += d.known && d.gnssAge >= 0 && d.gnssAge <= 3000 ?
                    " · GNSS доступен" : " · состав не раскрыт";
        return d.known && d.mock ? name + " · имитация" : name;
    }
}
