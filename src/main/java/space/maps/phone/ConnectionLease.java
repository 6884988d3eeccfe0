package space.maps.phone;

/**
 * The 10-minute allowance since the last acknowledgement from the head unit. Once it has run out it
 * stays expired: a late acknowledgement no longer renews it, and the service stops.
 */
final class ConnectionLease {
    static final long ALLOWANCE = 600_000L;
    private long last;

    ConnectionLease(long now) { last = now; }

    /** Renews the allowance; false when it had already run out. */
    synchronized boolean acknowledged(long now) {
        if (expired(now)) return false;
        last = now;
        return true;
    }

    synchronized long remaining(long now) { return Math.max(0L, last + ALLOWANCE - now); }

    synchronized boolean expired(long now) { return remaining(now) == 0L; }
}
