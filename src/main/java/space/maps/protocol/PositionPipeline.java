/*
 * Chooses the phone fix to send. offer keeps the newest sample of each source (1 GNSS, 2 network,
 * 3 fused); current picks the most accurate kept sample that is still fresh enough for its source.
 * Providers call in on the main thread while the sender reads on its own, hence synchronized.
 */
package space.maps.protocol;

/** Выбор точки для передачи из нескольких источников телефона. */
public final class PositionPipeline {
    public static final class Sample {
        /** elapsed — мс по часам elapsedRealtime, time — UTC. */
        public final long elapsed, time;
        public final int source, networkKind;
        public final double lat, lon, accuracy, altitude, speed, bearing;

        public Sample(long elapsed, long time, int source, double lat, double lon, double accuracy,
                      double altitude, double speed, double bearing, int networkKind) {
            this.elapsed = elapsed; this.time = time; this.source = source;
            this.lat = lat; this.lon = lon; this.accuracy = accuracy;
            this.altitude = altitude; this.speed = speed; this.bearing = bearing;
            this.networkKind = networkKind;
        }

        public LocationWire.Fix wire(long sequence, long now) {
            LocationWire.Fix f = new LocationWire.Fix();
            f.sequence = sequence; f.time = time; f.age = (int) (now - elapsed); f.source = source;
            f.lat = lat; f.lon = lon; f.accuracy = accuracy;
            f.altitude = altitude; f.speed = speed; f.bearing = bearing;
            return f;
        }
    }

    private final Sample[] kept = new Sample[4];
    private Sample last;

    /** A sample dated after {@code now} is not taken: it would hide the real newest one. */
    public synchronized void offer(Sample sample, long now) {
        if (sample == null || sample.source < 1 || sample.source > 3 || sample.elapsed > now) return;
        if (kept[sample.source] == null || sample.elapsed >= kept[sample.source].elapsed) kept[sample.source] = sample;
        if (last == null || sample.elapsed >= last.elapsed) last = sample;
    }

    public synchronized Sample current(long now) {
        Sample best = null;
        for (Sample s : kept)
            if (s != null && LocationWire.usableAge(s.source, now - s.elapsed)
                    && (best == null || s.accuracy < best.accuracy)) best = s;
        return best;
    }

    public synchronized Sample lastKnown() {
        return last;
    }

    public synchronized void disabled(int source) {
        if (source >= 1 && source <= 3) kept[source] = null;
    }
}
