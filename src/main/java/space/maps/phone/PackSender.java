/*
 * Sends a list of files to a paired remote device over a Bluetooth RFCOMM socket and collects one
 * result per file. send checks the stored address and pairing key, connects, and hands the socket
 * streams to session. session runs a version check and a keyed handshake. Then, for each item, it
 * reads the file once to get its size and SHA-256, sends these in an encrypted header frame,
 * reopens the file, streams it as data frames and waits for one result frame. Outgoing and
 * incoming frames keep separate sequence counters across the whole session, so items go strictly
 * in order on one connection, and a final "end" header closes the exchange.
 */
package space.maps.phone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import space.maps.protocol.FileWire;
import space.maps.protocol.LocationWire;

/** Передача сборки по Bluetooth и чтение ответов ГУ. */
final class PackSender {

    /**
     * Gets a status line and a percentage: 0 while connecting, the share of bytes sent during a
     * transfer, and 100 while waiting for the reply.
     */
    interface Progress { void update(String status, int percent); }

    /**
     * Must return a fresh stream on every call: session opens each item twice, once to hash and
     * measure it and once to send it, and closes both streams itself.
     */
    interface Opener { InputStream open() throws IOException; }

    /** Ошибка локальной части передачи (чтение файла на телефоне), не канала. */
    static final class LocalError extends IOException {
        /**
         * Thrown when opening or reading the file fails during the sending pass, so the
         * camera-specific handling in session can tell such failures apart from channel faults.
         */
        LocalError(String message, Throwable cause) { super(message, cause); }
    }

    /**
     * @param extra дополнительные поля, кладутся в заголовок файла под ключом «extra».
     */
    static final class Item {
        /**
         * kind and name go into the header; the kind "cameras" gets its own error message in
         * session, and name also appears in progress text and in the Result.
         */
        final String kind, name;
        final JSONObject extra;
        final Opener opener;
        Item(String kind, String name, JSONObject extra, Opener opener) {
            this.kind = kind; this.name = name; this.extra = extra; this.opener = opener;
        }
    }

    /**
     * Outcome for one item, taken from the reply's "ok" and "message" fields, which default to
     * false and an empty string when missing.
     */
    static final class Result {
        final String name, message;
        final boolean ok;
        Result(String name, boolean ok, String message) {
            this.name = name; this.ok = ok; this.message = message;
        }
    }

    private PackSender() {}

    /**
     * Holds the chosen device address under "bt_address" and the pairing key under
     * "paired_key_v3"; ready and send both read these keys.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("connection", Context.MODE_PRIVATE);
    }

    /**
     * Makes the same two checks that send makes first, without touching the Bluetooth adapter.
     */
    static boolean ready(Context context) {
        return BluetoothAdapter.checkBluetoothAddress(prefs(context).getString("bt_address", ""))
                && !prefs(context).getString("paired_key_v3", "").isEmpty();
    }

    /**
     * Blocks until every item has been sent and answered or an error occurs; the finally block
     * closes the socket in every case.
     */
    static List<Result> send(Context context, List<Item> items, Progress progress) throws IOException {
        String address = prefs(context).getString("bt_address", "");
        String pairedKey = prefs(context).getString("paired_key_v3", "");
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw new IOException("Сначала выберите ГУ на главном экране");
        }
        if (pairedKey.isEmpty()) {
            throw new IOException("Сначала выполните сопряжение с ГУ: на ГУ «Источник координат» → "
                    + "«Координаты телефона» → «Подключить телефон», код введите на главном экране");
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) throw new IOException("На телефоне нет Bluetooth");
        if (!adapter.isEnabled()) throw new IOException("Включите Bluetooth");

        BluetoothSocket socket = adapter.getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(FileWire.UUID_FILES);
        try {
            // Stops any running device discovery before connecting, since discovery slows RFCOMM
            // connections; a failure here is ignored because connecting can still go ahead.
            try { adapter.cancelDiscovery(); } catch (RuntimeException ignored) { }
            progress.update("Подключение к ГУ…", 0);
            try {
                socket.connect();
            } catch (IOException e) {
                throw new IOException("ГУ не отвечает. Откройте на ГУ Карты SpaceMaps (V6R1) и повторите");
            }
            return session(socket.getInputStream(), socket.getOutputStream(),
                    LocationWire.key(pairedKey), items, progress);
        } finally {
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    static List<Result> session(InputStream rawIn, OutputStream rawOut, byte[] key,
                                List<Item> items, Progress progress) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(rawIn, 8192));
        DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(rawOut, 32832));
        // The preamble is a magic int and a version byte; the flush is needed because otherwise
        // the buffer would keep them and the readInt below would wait forever.
        out.writeInt(FileWire.MAGIC);
        out.writeByte(FileWire.VERSION);
        out.flush();

        int status = in.readInt();
        if (status == FileWire.NOT_PAIRED) {
            throw new IOException("ГУ не сопряжено с телефоном: выполните сопряжение заново");
        }
        if (status != FileWire.OK) {
            throw new IOException("Версии не совпадают: обновите Карты на ГУ до SpaceMaps V6R1");
        }

        byte[] serverRandom;
        try {
            // Sorts handshake errors: a channel IOException that has a message not starting with
            // the authenticity prefix is rethrown unchanged; an IOException caused by a
            // GeneralSecurityException, one with no message, or any non-IO exception is reported
            // as a wrong key.
            serverRandom = LocationWire.clientHello(in, key);
            LocationWire.clientAck(out, key, serverRandom);
        } catch (Exception e) {
            if (e instanceof IOException && !(e.getCause() instanceof GeneralSecurityException)
                    && e.getMessage() != null
                    && !e.getMessage().startsWith("Подлинность")) {
                // ошибка канала — оставляем
                throw (IOException) e;
            }
            throw new IOException("Ключ не подошёл: выполните сопряжение заново", e);
        }

        // Every frame after this point is sealed with sessionKey and serverRandom, so both sides
        // must derive it from the same pairing key.
        byte[] sessionKey = FileWire.sessionKey(key, serverRandom);
        List<Result> results = new ArrayList<>();
        // sendSeq numbers every outgoing header and data frame across all items, and readSeq
        // numbers result frames, one per item. Example: two items of one and two chunks use send
        // numbers 0–1 and 2–4, the end header gets 5, and results are read as 0 and 1.
        long sendSeq = 0, readSeq = 0;
        try {
            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                // For the third of five items this gives " (3 из 5)"; for a single item it is
                // empty.
                String part = items.size() > 1 ? " (" + (i + 1) + " из " + items.size() + ")" : "";
                // Records whether the device has already received this item's header, which
                // decides whether a camera failure is reworded below.
                boolean manifestSent = false;
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    byte[] block = new byte[FileWire.CHUNK];
                    long size = 0;
                    // First pass: hashes and counts the bytes so the header can carry size and
                    // sha256 before any data, and fails as soon as the count passes MAX_ITEM.
                    try (InputStream probe = item.opener.open()) {
                        int n;
                        while ((n = probe.read(block)) > 0) {
                            digest.update(block, 0, n);
                            size += n;
                            if (size > FileWire.MAX_ITEM) {
                                throw new IOException("Файл больше 160 МБ");
                            }
                        }
                    }

                    JSONObject manifest = new JSONObject()
                            .put("kind", item.kind)
                            .put("name", item.name)
                            .put("size", size)
                            .put("sha256", FileWire.hex(digest.digest()));
                    if (item.extra != null) {
                        manifest.put("extra", item.extra);
                    }
                    FileWire.writeJson(out, sessionKey, serverRandom, FileWire.HEADER, sendSeq++, manifest);
                    manifestSent = true;

                    InputStream data;
                    try {
                        // Second pass: open failures become LocalError so they are not taken for
                        // channel faults.
                        data = item.opener.open();
                    } catch (IOException e) {
                        throw new LocalError(e.getMessage(), e);
                    }
                    try (InputStream stream = data) {
                        long sent = 0;
                        // Sends exactly the size measured in the first pass. If the file grew, the
                        // extra bytes are never read. If it shrank, readFull returns 0 and the
                        // transfer stops with LocalError.
                        while (sent < size) {
                            int read;
                            try {
                                read = readFull(stream, block, (int) Math.min(FileWire.CHUNK, size - sent));
                            } catch (IOException e) {
                                throw new LocalError(e.getMessage(), e);
                            }
                            if (read <= 0) throw new LocalError("Файл изменился во время передачи", null);
                            FileWire.write(out, sessionKey, serverRandom, FileWire.DATA,
                                    sendSeq++, block, 0, read);
                            sent += read;
                            // Percent uses long arithmetic so that sent * 100 cannot overflow on
                            // large files; for example, 3 MB sent of 12 MB gives 25.
                            progress.update("Передача «" + item.name + "»" + part, size == 0 ? 100 : (int) (sent * 100 / size));
                        }
                    }

                    // Pushes the buffered data frames out before blocking on the reply.
                    out.flush();
                    progress.update("ГУ устанавливает «" + item.name + "»" + part + "…", 100);
                    // Exactly one RESULT frame is awaited per item before the next item starts.
                    JSONObject reply = FileWire.readJson(in, sessionKey, serverRandom, FileWire.RESULT, readSeq++);
                    results.add(new Result(item.name, reply.optBoolean("ok"), reply.optString("message")));
                } catch (IOException e) {
                    // Сбой канала после заголовка базы камер поясняем отдельно.
                    if ("cameras".equals(item.kind)
                            && manifestSent
                            && !(e instanceof LocalError)) {
                        throw new IOException("ГУ не принял базу камер (" + (e.getMessage() == null
                                ? e.getClass().getSimpleName() : e.getMessage())
                                + "). Нужны Карты SpaceMaps V6R1.3 или новее", e);
                    }
                    throw e;
                }
            }
            // The end marker takes the current sendSeq, which is one past the last frame sent.
            FileWire.writeJson(out, sessionKey, serverRandom, FileWire.HEADER, sendSeq, new JSONObject().put("kind", "end"));
        } catch (JSONException | NoSuchAlgorithmException e) {
            // JSON and digest failures are wrapped so that callers only have to handle
            // IOException.
            throw new IOException(e);
        }
        return results;
    }

    /** Читает до {@code length} байт, пока поток не кончится. */
    private static int readFull(InputStream stream, byte[] buffer, int length) throws IOException {
        int total;
        int read;
        for (total = 0; total < length; total += read) {
            read = stream.read(buffer, total, length - total);
            if (read < 0) {
                break;
            }
        }
        return total;
    }
}
