/*
 * Keeps the newest accepted remote location fix and tracks link liveness from packet receive
 * times. receive validates a fix, back-dates it by its age to a measurement time and stores a copy
 * in a Snapshot with a fresh revision. current hands that snapshot out only while the link is live
 * and the fix is still usable, and clear drops both and bumps the revision. All state is guarded
 * by the instance lock.
 */
package space.maps.protocol;

import java.io.IOException;

/** Receiver-side holder of the latest remote location fix. */
public final class RemotePosition {
	public static final long LINK_TIMEOUT = 8_000L;
	private Snapshot last;
	private long packet = -1L;
	private long revision;

	public static final class Snapshot {
		public final LocationWire.Fix fix;
		public final long measured;
		public final long revision;
		private Snapshot (LocationWire.Fix fix, long measured, long revision) {
			this.fix = copy(fix);
			this.measured = measured;
			this.revision = revision;
		}
	}

	private static LocationWire.Fix copy (LocationWire.Fix f) {
		LocationWire.Fix r = new LocationWire.Fix();
		r.sequence = f.sequence;
		r.time = f.time;
		r.age = f.age;
		r.source = f.source;
		r.lat = f.lat;
		r.lon = f.lon;
		r.accuracy = f.accuracy;
		r.altitude = f.altitude;
		r.speed = f.speed;
		r.bearing = f.bearing;
		LocationMetadata.copy(f, r);
		return r;
	}

	public synchronized void clear () {
		last = null;
		packet = -1L;
		++revision;
	}

	public synchronized boolean connected (long now) {
		// The link counts as live for up to LINK_TIMEOUT after the newest packet, so a packet at
		// 10000 stays connected through now 18000.
		return packet >= 0L && now >= packet && now - packet <= LINK_TIMEOUT;
	}

	public synchronized Snapshot current (long now) {
		if (!connected(now) || last == null || !LocationWire.usableAge(last.fix.source, now - last.measured))
			return null;
		return last;
	}

	/** Accepts a valid, fresh, non-duplicate fix; invalid fixes are rejected instead of thrown. */
	public synchronized boolean receive (LocationWire.Fix f, long received, long now) {
		if (received < 0L || received > now)
			return false;
		// Recorded before the null and validation checks, so even a rejected payload keeps the
		// link alive.
		packet = Math.max(packet, received);
		if (f == null)
			return false;
		try {
			LocationWire.validate(f, 0L);
		} catch (IOException ignored) {
			return false;
		}
		// A fix received at 5000 with age 300 gives measured 4300.
		long measured = received - f.age;
		long fresh = now - measured;
		if (!LocationWire.usableAge(f.source, fresh))
			return false;
		if (last != null) {
			LocationWire.Fix c = last.fix;
			if (c.source == f.source && c.time == f.time && c.lat == f.lat && c.lon == f.lon)
				return false;
			// Tolerate up to one second of reordering.
			if (measured < last.measured - 1_000L)
				return false;
		}
		last = new Snapshot(f, measured, ++revision);
		return true;
	}
}
