/*
 * Exercises the protocol classes end to end without the app. PairWire.exchange runs on both ends
 * of a pipe pair. LocationWire's hello, clientHello, clientAck and check handshake runs over byte
 * buffers, followed by framed fixes, heartbeats and acks. Further tests cover LocationMetadata's
 * trailer and source labels, validate and usableAge. The key field, with its first byte set to 7,
 * is the head unit's key in the handshake and frame tests. session returns the array that both
 * ends then pass as the session to every send, receive, ack and check.
 */
package space.maps.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.Test;

/** Pairing and the position link, both ends through the protocol's own classes. */
public class LinkTest {
    private final byte[] key = new byte[32];
    { key[0] = 7; }

    /** Runs PairWire.exchange on both ends at once: {phone key, head unit key}. */
    private static Object[] pair(String phoneCode, String unitCode) throws Exception {
        PipedInputStream toUnit = new PipedInputStream(), toPhone = new PipedInputStream();
        DataOutputStream phoneOut = new DataOutputStream(new PipedOutputStream(toUnit));
        DataOutputStream unitOut = new DataOutputStream(new PipedOutputStream(toPhone));
        // The head unit's end runs on another thread, because each exchange blocks reading what
        // the other end writes. IOExceptions are returned as values, so both outcomes can be
        // inspected.
        CompletableFuture<Object> unit = CompletableFuture.supplyAsync(() -> {
            try { return PairWire.exchange(new DataInputStream(toUnit), unitOut, unitCode, true); }
            catch (IOException e) { return e; }
        });
        Object phone;
        try { phone = PairWire.exchange(new DataInputStream(toPhone), phoneOut, phoneCode, false); }
        catch (IOException e) { phone = e; }
        return new Object[]{phone, unit.get()};
    }

    @Test public void pairingGivesOneKeyOnlyForTheSameCode() throws Exception {
        Object[] same = pair("4821", "4821");
        assertArrayEquals((byte[]) same[0], (byte[]) same[1]);
        // The agreed key survives PairWire.encode followed by LocationWire.key, which is the path
        // a stored key takes back into use.
        assertArrayEquals((byte[]) same[0], LocationWire.key(PairWire.encode((byte[]) same[0])));
        // Codes that differ in one digit must make both ends fail, not just one.
        Object[] wrong = pair("4821", "4822");
        assertTrue(wrong[0] instanceof IOException);
        assertTrue(wrong[1] instanceof IOException);
    }

    @Test public void storedKeyThatDoesNotDecodeIsRefused() {
        // Text that is not base64 and a valid encoding of only 16 bytes are refused, like the
        // empty string.
        for (String stored : new String[]{"", "not base64!", PairWire.encode(new byte[16])}) {
            try { LocationWire.key(stored); fail(stored); } catch (IOException expected) {}
        }
    }

    /** Head unit hello → phone hello and ack → head unit check; returns the session. */
    private byte[] session(byte[] phoneKey) throws IOException {
        ByteArrayOutputStream hello = new ByteArrayOutputStream();
        byte[] challenge = LocationWire.hello(new DataOutputStream(hello), key);
        byte[] session = LocationWire.clientHello(in(hello), phoneKey);
        // The session the phone derives must equal the challenge the head unit issued.
        assertArrayEquals(challenge, session);
        ByteArrayOutputStream ack = new ByteArrayOutputStream();
        LocationWire.clientAck(new DataOutputStream(ack), phoneKey, session);
        LocationWire.check(in(ack), key, challenge);
        return session;
    }

    private static DataInputStream in(ByteArrayOutputStream bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /**
     * A fix whose fields all pass validate when the previous sequence is lower: source 1, accuracy
     * 4 m, age 300 ms, speed 12.5 and bearing 90.
     */
    static LocationWire.Fix fix(long sequence) {
        LocationWire.Fix f = new LocationWire.Fix();
        f.sequence = sequence; f.time = 1_700_000_000_000L; f.age = 300; f.source = 1;
        f.lat = 55.75; f.lon = 37.61; f.accuracy = 4; f.speed = 12.5; f.bearing = 90;
        return f;
    }

    @Test public void fixCarriesItsMetadataAndEveryFrameIsAcknowledged() throws IOException {
        byte[] session = session(key);
        LocationWire.Fix sent = fix(1);
        LocationMetadata.put(sent, new LocationMetadata.Data(true, false, 9, 200, 0, 0.5, Double.NaN));
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(wire);
        LocationWire.send(out, sent, key, session);
        LocationWire.heartbeat(out, key, session);
        DataInputStream in = in(wire);
        // The last argument is the last accepted sequence. The fix comes back with its metadata,
        // and the heartbeat that follows yields null instead of a fix.
        LocationWire.Fix got = LocationWire.receive(in, key, session, 0);
        assertEquals(55.75, got.lat, 0); assertEquals(37.61, got.lon, 0); assertEquals(300, got.age);
        assertEquals(12.5, got.speed, 0); assertTrue(Double.isNaN(got.altitude));
        assertEquals(9, LocationMetadata.get(got).satellites);
        assertEquals("GNSS телефона", LocationMetadata.source(got));
        assertNull(LocationWire.receive(in, key, session, 1));

        // Two identical acks for fix 1: the first passes when 1 is expected, and the second is
        // refused when 2 is expected, so an ack never counts for another fix.
        ByteArrayOutputStream acks = new ByteArrayOutputStream();
        LocationWire.ack(new DataOutputStream(acks), key, session, 1);
        LocationWire.ack(new DataOutputStream(acks), key, session, 1);
        DataInputStream ackIn = in(acks);
        LocationWire.checkAck(ackIn, key, session, 1);
        try { LocationWire.checkAck(ackIn, key, session, 2); fail("ack for another fix"); } catch (IOException expected) {}
    }

    @Test public void wrongKeyFailsTheHello() {
        byte[] other = key.clone();
        // Changing only the last byte of the phone's key must fail the handshake with an
        // authenticity message.
        other[31] = 1;
        try { session(other); fail(); }
        catch (IOException e) { assertTrue(e.getMessage(), e.getMessage().startsWith("Подлинность")); }
    }

    @Test public void tamperedReplayedOrForeignFramesAreRefused() throws IOException {
        byte[] session = session(key);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        LocationWire.send(new DataOutputStream(wire), fix(5), key, session);
        byte[] frame = wire.toByteArray();
        // The same frame twice: the first copy is accepted after sequence 4, and the replay is
        // refused because its sequence 5 is no longer above the last accepted one.
        DataInputStream twice = new DataInputStream(new ByteArrayInputStream(concat(frame, frame)));
        LocationWire.Fix first = LocationWire.receive(twice, key, session, 4);
        try { LocationWire.receive(twice, key, session, first.sequence); fail("replay"); } catch (IOException expected) {}

        byte[] tampered = frame.clone();
        // Flipping one bit 20 bytes before the end must be detected. A frame from one session is
        // also refused under a new handshake with the same key.
        tampered[tampered.length - 20] ^= 1;
        try { LocationWire.receive(new DataInputStream(new ByteArrayInputStream(tampered)), key, session, 0); fail("tampered"); }
        catch (IOException expected) {}
        try { LocationWire.receive(new DataInputStream(new ByteArrayInputStream(frame)), key, session(key), 0); fail("other session"); }
        catch (IOException expected) {}
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    @Test public void trailerOnlyWhenAdvertisedAndRefusedWhenMalformed() throws IOException {
        byte[] plain = new byte[32];
        LocationWire.Fix sent = fix(1);
        LocationMetadata.put(sent, new LocationMetadata.Data(true, true, 3, 0, 0, Double.NaN, Double.NaN));
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // For this session array, send writes no metadata trailer. The frame is exactly 4 + 28 +
        // 72 bytes, and the received fix reports its metadata as unknown.
        LocationWire.send(new DataOutputStream(wire), sent, key, plain);
        assertEquals(4 + 28 + 72, wire.size());
        assertFalse(LocationMetadata.get(LocationWire.receive(in(wire), key, plain, 0)).known);

        ByteArrayOutputStream trailer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(trailer);
        // A hand-written trailer with a satellite count of 300 must be refused, and so must an
        // input cut to 8 bytes.
        out.writeInt(0x534D1701); out.writeInt(1); out.writeInt(300); out.writeInt(-1); out.writeInt(0);
        out.writeDouble(Double.NaN); out.writeDouble(Double.NaN);
        try { LocationMetadata.read(in(trailer), fix(1)); fail("300 satellites"); } catch (IOException expected) {}
        try { LocationMetadata.read(new DataInputStream(new ByteArrayInputStream(new byte[8])), fix(1)); fail("short"); }
        catch (IOException expected) {}
    }

    @Test public void sourceLabelTellsNetworkKindFusedCompositionAndMock() {
        // Source 2 whose fifth metadata value is 1 reads as phone Wi-Fi. A fused fix without
        // metadata says its composition is not disclosed. With metadata reporting 8 satellites and
        // the second flag set, it reads as GNSS available and mock.
        LocationWire.Fix wifi = fix(1);
        wifi.source = 2;
        LocationMetadata.put(wifi, new LocationMetadata.Data(true, false, -1, -1, 1, Double.NaN, Double.NaN));
        assertEquals("Wi-Fi телефона", LocationMetadata.source(wifi));
        LocationWire.Fix fused = fix(2);
        fused.source = 3;
        assertEquals("FLP телефона · состав не раскрыт", LocationMetadata.source(fused));
        LocationMetadata.put(fused, new LocationMetadata.Data(true, true, 8, 1200, 0, Double.NaN, Double.NaN));
        assertEquals("FLP телефона · GNSS доступен · имитация", LocationMetadata.source(fused));
    }

    @Test public void validateRefusesImplausibleFixes() throws IOException {
        LocationWire.validate(fix(2), 1);
        // Each case breaks exactly one field of an otherwise valid fix: a sequence not above the
        // last one, source 4, latitude beyond 90, a NaN longitude, zero accuracy, a negative age,
        // an infinite altitude, a negative speed, or a bearing of 360.
        String[] faults = {"sequence", "source", "lat", "lon", "accuracy", "age", "altitude", "speed", "bearing"};
        for (String fault : faults) {
            LocationWire.Fix f = fix(2);
            switch (fault) {
                case "sequence": f.sequence = 1; break;
                case "source": f.source = 4; break;
                case "lat": f.lat = 90.5; break;
                case "lon": f.lon = Double.NaN; break;
                case "accuracy": f.accuracy = 0; break;
                case "age": f.age = -1; break;
                case "altitude": f.altitude = Double.POSITIVE_INFINITY; break;
                case "speed": f.speed = -1; break;
                default: f.bearing = 360; break;
            }
            try { LocationWire.validate(f, 1); fail(fault); } catch (IOException expected) {}
        }
    }

    @Test public void usableAgeDependsOnSource() {
        // Source 1 accepts up to 5 000 ms and source 2 up to 30 000 ms. Source 3 accepts an age of
        // 0, a negative age is refused, and source 0 is refused even at 100 ms.
        assertTrue(LocationWire.usableAge(1, 5_000));
        assertFalse(LocationWire.usableAge(1, 5_001));
        assertTrue(LocationWire.usableAge(3, 0));
        assertTrue(LocationWire.usableAge(2, 30_000));
        assertFalse(LocationWire.usableAge(2, 30_001));
        assertFalse(LocationWire.usableAge(2, -1));
        assertFalse(LocationWire.usableAge(0, 100));
    }
}
