/*
 * STAND-IN for the head unit (ГУ), the car's device at the other end of the app's Bluetooth links.
 * It is not the head unit's software: it speaks the app's own protocol (space.maps.protocol) for
 * real on Robolectric's shared Bluetooth socket, so that the transmission and the packs screen can
 * be run and tested. Compiled with the tests only, never into the app.
 *
 * The first int the phone writes picks the link. PairWire.MAGIC: the position link, with pairing
 * by the shown code or the kept key, then fixes handed to a RemotePosition and acknowledged.
 * FileWire.MAGIC: the files link, each file stored under target/headunit and answered with a
 * result made from what came.
 */
package space.maps.headunit;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import space.maps.protocol.FileWire;
import space.maps.protocol.GpsLink;
import space.maps.protocol.LocationMetadata;
import space.maps.protocol.LocationWire;
import space.maps.protocol.PairWire;
import space.maps.protocol.RemotePosition;

public final class HeadUnit {
    /** The latest fix the phone sent, as the head unit keeps it. */
    public final RemotePosition position = new RemotePosition();
    public final File folder = new File("target/headunit");
    public volatile int fixes;
    private volatile String code;
    private volatile byte[] key;

    /** Puts a head unit among the phone's bonded Bluetooth devices, with Bluetooth on. */
    public static BluetoothDevice bond(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /** Opens pairing: the code the head unit shows until a phone pairs with it. */
    public String openPairing() {
        code = String.format(Locale.ROOT, "%04d", new SecureRandom().nextInt(10_000));
        System.out.println("ГУ: код для телефона " + code);
        return code;
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /** Listens on the app's Bluetooth socket for one session, on a thread of its own. */
    public Thread listen(BluetoothDevice device) throws IOException {
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(GpsLink.UUID_GPS));
        return serve(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
    }

    public Thread serve(InputStream fromPhone, OutputStream toPhone) {
        Thread thread = new Thread(() -> session(new DataInputStream(fromPhone),
                new DataOutputStream(new BufferedOutputStream(toPhone))), "HeadUnit");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void session(DataInputStream in, DataOutputStream out) {
        try {
            int magic = in.readInt();
            if (magic == PairWire.MAGIC) positions(in, out);
            else if (magic == FileWire.MAGIC) files(in, out);
            else System.out.println("ГУ: неизвестный канал " + Integer.toHexString(magic));
        } catch (IOException | JSONException e) {
            System.out.println("ГУ: сеанс окончен: " + e.getMessage());
        }
    }

    private void positions(DataInputStream in, DataOutputStream out) throws IOException {
        int mode = in.readByte();
        String open = code;
        int answer = mode == 1 && open != null || mode == 0 && key != null ? 0 : mode == 1 ? 1 : 2;
        out.writeInt(answer);
        out.flush();
        if (answer != 0) return;
        if (mode == 1) {
            key = PairWire.exchange(in, out, open, true);
            code = null;
        }
        byte[] challenge = LocationWire.hello(out, key);
        LocationWire.check(in, key, challenge);
        out.writeInt(PairWire.MAGIC);
        out.flush();
        long last = 0;
        while (true) {
            LocationWire.Fix fix = LocationWire.receive(in, key, challenge, last);
            if (fix != null) {
                last = fix.sequence;
                long now = now();
                position.receive(fix, now, now);
                fixes++;
                System.out.printf(Locale.ROOT, "ГУ: точка #%d %.5f, %.5f ±%.0f м · %s%n",
                        fix.sequence, fix.lat, fix.lon, fix.accuracy, LocationMetadata.source(fix));
            }
            LocationWire.ack(out, key, challenge, last);
        }
    }

    private void files(DataInputStream in, DataOutputStream out) throws IOException, JSONException {
        int version = in.readByte();
        out.writeInt(version != FileWire.VERSION ? -1 : key == null ? FileWire.NOT_PAIRED : FileWire.OK);
        out.flush();
        if (version != FileWire.VERSION || key == null) return;
        byte[] challenge = LocationWire.hello(out, key);
        LocationWire.check(in, key, challenge);
        byte[] session = FileWire.sessionKey(key, challenge);
        long readSeq = 0, sendSeq = 0;
        folder.mkdirs();
        while (true) {
            JSONObject header = FileWire.readJson(in, session, challenge, FileWire.HEADER, readSeq++);
            String kind = header.optString("kind");
            if ("end".equals(kind)) return;
            String name = FileWire.safeName(header.optString("name"));
            long size = header.optLong("size", -1);
            if (size < 0 || size > FileWire.MAX_ITEM) throw new IOException("size " + size);
            FileWire.Digest digest = new FileWire.Digest();
            try (OutputStream store = new FileOutputStream(new File(folder, name.isEmpty() ? kind : name))) {
                while (digest.size < size) {
                    byte[] block = FileWire.read(in, session, challenge, FileWire.DATA, readSeq++, FileWire.CHUNK);
                    digest.update(block, 0, block.length);
                    store.write(block);
                }
            }
            boolean ok = digest.size == size && digest.hex().equals(header.optString("sha256"));
            JSONObject extra = header.optJSONObject("extra");
            String message = ok ? kind + " «" + name + "», " + size + " байт" + (extra == null ? "" : ", " + extra)
                    : "«" + name + "» пришёл с ошибкой: контрольная сумма не совпала";
            System.out.println("ГУ: " + message);
            FileWire.writeJson(out, session, challenge, FileWire.RESULT, sendSeq++,
                    new JSONObject().put("ok", ok).put("message", message));
        }
    }
}
