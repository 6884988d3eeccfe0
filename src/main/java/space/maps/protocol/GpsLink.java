/*
 * Wraps the two streams of a remote-GPS connection together with the object that owns it, and
 * enforces inactivity deadlines. Each deadline call replaces the previous timer on a shared daemon
 * thread. When a timer fires it calls close, which sets closed, cancels any pending timer and
 * closes the owner; loops watching closed then exit.
 */
package space.maps.protocol;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Обёртка канала «дистанционный GPS»:
 * — DataInputStream in  — входящие байты;
 * — DataOutputStream out — ответы и телеметрия.
 *
 * Closeable owner — объект, владеющий соединением: закрывается вместе с каналом.
 */
public final class GpsLink implements Closeable {
    /** Собственный UUID канала. */
    public static final UUID UUID_GPS = UUID.fromString("7db1b1d0-d22f-4ef9-a725-097f78c88a45");
    public final DataInputStream in;
    public final DataOutputStream out;
    /** true после close(): циклы чтения и записи обязаны выходить. */
    public volatile boolean closed;
    // Один поток таймера на процесс; невыстрелившие планы отменяются в close().
    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() { @Override public Thread newThread(Runnable r) {
                // Daemon so that a pending deadline never keeps the process alive.
                Thread t = new Thread(r, "GpsDeadline");
                t.setDaemon(true); return t;
            }});
    private ScheduledFuture<?> deadline;
    private final Closeable owner;

    public GpsLink(InputStream in, OutputStream out, Closeable owner) {
        this.in = new DataInputStream(in);
        this.out = new DataOutputStream(out);
        this.owner = owner;
    }

    @Override
    public synchronized void close() {
        closed = true;
        // cancel(false) does not interrupt a deadline task that is already running, and such a
        // task is itself the caller of close.
        if (deadline != null) deadline.cancel(false);
        // Failures while closing the owner are ignored, because closed is already set.
        try { owner.close(); } catch (Exception ignored) {}
    }

    /** Заводит/перезаводит сторож: по истечении {@code seconds} канал закрывается. */
    public synchronized void deadline(int seconds) {
        if (deadline != null) deadline.cancel(false);
        // Once the link is closed, no new timer is scheduled.
        if (!closed) deadline = CLOCK.schedule(new Runnable() {
            @Override public void run() { close(); }
        }, seconds, TimeUnit.SECONDS);
    }
}
