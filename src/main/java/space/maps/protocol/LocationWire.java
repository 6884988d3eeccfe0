/*
 * The position link between the phone and the head unit, both holding the paired key. The head
 * unit opens each session with a fresh 32-byte challenge and its proof of the key; the phone
 * checks it and answers with its own proof. The challenge is the session: every later frame is
 * one FileWire frame under FileWire.sessionKey(key, challenge). A position frame holds a 72-byte
 * fix (108 with the LocationMetadata trailer) or nothing for a heartbeat, and each one is answered
 * by an acknowledgement bound to the sequence of the last fix. A replayed fix is refused by its
 * sequence, a frame from another session or with an altered byte by FileWire.
 */
package space.maps.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Канал координат телефон → ГУ: приветствие с проверкой ключа, точки, пульс и подтверждения. */
public final class LocationWire {
    private LocationWire() {}

    static final int FRAME = 0x31, ACK = 0x32;
    private static final String UNIT = "SpaceMaps-unit-v3", PHONE = "SpaceMaps-phone-v3";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Одна точка: на проводе 72 байта в порядке полей. */
    public static final class Fix {
        public long sequence, time;
        public int age, source;
        public double lat, lon, accuracy, altitude = Double.NaN, speed = Double.NaN, bearing = Double.NaN;
    }

    /** Ключ из строки paired_key_v3, записанной PairWire.encode. */
    public static byte[] key(String stored) throws IOException {
        byte[] key = null;
        try { key = Base64.getDecoder().decode(stored); } catch (IllegalArgumentException ignored) {}
        if (key == null || key.length != 32) throw new IOException("Сохранённое сопряжение повреждено: подключите телефон по коду");
        return key;
    }

    static byte[] proof(byte[] key, String who, byte[] data) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            mac.update(who.getBytes(StandardCharsets.US_ASCII));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) { throw new IOException("Подлинность: " + e.getMessage(), e); }
    }

    /** Телефон: challenge ГУ, принятый только вместе с доказательством того же ключа. */
    public static byte[] clientHello(DataInputStream in, byte[] key) throws IOException {
        byte[] challenge = new byte[32], claimed = new byte[32];
        in.readFully(challenge);
        in.readFully(claimed);
        if (!MessageDigest.isEqual(claimed, proof(key, UNIT, challenge)))
            throw new IOException("Подлинность ГУ не подтверждена: ключи не совпадают");
        return challenge;
    }

    public static void clientAck(DataOutputStream out, byte[] key, byte[] challenge) throws IOException {
        out.write(proof(key, PHONE, challenge));
        out.flush();
    }

    /** ГУ: свежий challenge с маркером метаданных и доказательство ключа. */
    public static byte[] hello(DataOutputStream out, byte[] key) throws IOException {
        byte[] challenge = new byte[32];
        RANDOM.nextBytes(challenge);
        LocationMetadata.advertise(challenge);
        out.write(challenge);
        out.write(proof(key, UNIT, challenge));
        out.flush();
        return challenge;
    }

    /** ГУ: проверка ответа телефона на challenge. */
    public static void check(DataInputStream in, byte[] key, byte[] challenge) throws IOException {
        byte[] claimed = new byte[32];
        in.readFully(claimed);
        if (!MessageDigest.isEqual(claimed, proof(key, PHONE, challenge)))
            throw new IOException("Подлинность телефона не подтверждена: ключи не совпадают");
    }

    public static void send(DataOutputStream out, Fix fix, byte[] key, byte[] session) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(108);
        DataOutputStream body = new DataOutputStream(bytes);
        body.writeLong(fix.sequence); body.writeLong(fix.time);
        body.writeInt(fix.age); body.writeInt(fix.source);
        body.writeDouble(fix.lat); body.writeDouble(fix.lon); body.writeDouble(fix.accuracy);
        body.writeDouble(fix.altitude); body.writeDouble(fix.speed); body.writeDouble(fix.bearing);
        LocationMetadata.write(body, fix, session);
        frame(out, key, session, FRAME, 0, bytes.toByteArray());
    }

    public static void heartbeat(DataOutputStream out, byte[] key, byte[] session) throws IOException {
        frame(out, key, session, FRAME, 0, new byte[0]);
    }

    /** ГУ: подтверждение кадра; sequence — номер последней принятой точки. */
    public static void ack(DataOutputStream out, byte[] key, byte[] session, long sequence) throws IOException {
        frame(out, key, session, ACK, sequence, new byte[0]);
    }

    public static void checkAck(DataInputStream in, byte[] key, byte[] session, long sequence) throws IOException {
        FileWire.read(in, FileWire.sessionKey(key, session), session, ACK, sequence, 0);
    }

    /** ГУ: один кадр — null для пульса, иначе проверенная точка новее {@code after}. */
    public static Fix receive(DataInputStream in, byte[] key, byte[] session, long after) throws IOException {
        byte[] body = FileWire.read(in, FileWire.sessionKey(key, session), session, FRAME, 0, 108);
        if (body.length == 0) return null;
        if (!LocationMetadata.length(body.length)) throw new IOException("Размер точки");
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(body));
        Fix fix = new Fix();
        fix.sequence = data.readLong(); fix.time = data.readLong();
        fix.age = data.readInt(); fix.source = data.readInt();
        fix.lat = data.readDouble(); fix.lon = data.readDouble(); fix.accuracy = data.readDouble();
        fix.altitude = data.readDouble(); fix.speed = data.readDouble(); fix.bearing = data.readDouble();
        LocationMetadata.read(data, fix);
        validate(fix, after);
        return fix;
    }

    private static void frame(DataOutputStream out, byte[] key, byte[] session, int kind, long seq,
                              byte[] body) throws IOException {
        FileWire.write(out, FileWire.sessionKey(key, session), session, kind, seq, body, 0, body.length);
        out.flush();
    }

    /** Правдоподобна ли точка; старше {@code after} по номеру — повтор. */
    public static void validate(Fix f, long after) throws IOException {
        if (f.sequence <= after) throw new IOException("Повтор точки " + f.sequence);
        if (f.source < 1 || f.source > 3) throw new IOException("Источник точки " + f.source);
        if (!(Math.abs(f.lat) <= 90) || !(Math.abs(f.lon) <= 180)) throw new IOException("Координаты точки");
        if (!(f.accuracy > 0 && f.accuracy < Double.POSITIVE_INFINITY) || f.age < 0)
            throw new IOException("Точность или возраст точки");
        if (!optional(f.altitude, -Double.MAX_VALUE, Double.POSITIVE_INFINITY)
                || !optional(f.speed, 0, Double.POSITIVE_INFINITY) || !optional(f.bearing, 0, 360))
            throw new IOException("Высота, скорость или курс точки");
    }

    private static boolean optional(double v, double min, double max) {
        return Double.isNaN(v) || Double.isFinite(v) && v >= min && v < max;
    }

    /** Годится ли точка такого возраста (мс): спутники и FLP до 5 с, сеть до 30 с. */
    public static boolean usableAge(int source, long age) {
        long limit = source == 1 || source == 3 ? 5_000L : source == 2 ? 30_000L : -1L;
        return age >= 0 && age <= limit;
    }
}
