package space.maps.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

/** The head unit's side: RemotePosition, GpsLink, WheelWire and FileWire. */
public class ReceiverTest {
    @Test public void remotePositionKeepsMetadataAndRefusesDuplicatesStaleAndReordered() {
        RemotePosition remote = new RemotePosition();
        LocationWire.Fix first = LinkTest.fix(1);
        LocationMetadata.put(first, new LocationMetadata.Data(true, true, 5, 0, 0, Double.NaN, Double.NaN));
        assertTrue(remote.receive(first, 10_000, 10_000));
        RemotePosition.Snapshot snapshot = remote.current(10_000);
        assertEquals(9_700, snapshot.measured);
        assertTrue(LocationMetadata.get(snapshot.fix).mock);

        LocationWire.Fix same = LinkTest.fix(2);
        assertFalse("duplicate", remote.receive(same, 10_500, 10_500));
        LocationWire.Fix older = LinkTest.fix(3);
        older.time++; older.age = 2_500;
        assertFalse("reordered", remote.receive(older, 11_000, 11_000));
        assertSame(snapshot, remote.current(14_000));
        assertNull("too old for GNSS", remote.current(14_701));
        LocationWire.Fix stale = LinkTest.fix(4);
        stale.time += 2; stale.age = 6_000;
        assertFalse("stale", remote.receive(stale, 16_000, 16_000));

        assertTrue(remote.connected(16_000 + RemotePosition.LINK_TIMEOUT));
        assertFalse(remote.connected(16_001 + RemotePosition.LINK_TIMEOUT));
    }

    @Test public void gpsLinkDeadlineClosesItsOwner() throws Exception {
        CountDownLatch closed = new CountDownLatch(1);
        GpsLink link = new GpsLink(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream(), closed::countDown);
        link.deadline(1);
        assertTrue(closed.await(3, TimeUnit.SECONDS));
        assertTrue(link.closed);
    }

    @Test public void wheelConfigRoundTripsAndRefusesOutOfRangeValues() throws IOException {
        WheelWire.Config config = new WheelWire.Config();
        config.enabled = true;
        config.actions[8] = 3;
        assertEquals(3, WheelWire.read(wheel(config)).actions[8]);
        config.doubleMs = 299;
        try { WheelWire.read(wheel(config)); fail("timing"); } catch (IOException e) { assertEquals("timing", e.getMessage()); }
        config.doubleMs = 600;
        config.actions[0] = 4;
        try { WheelWire.read(wheel(config)); fail("action"); } catch (IOException e) { assertEquals("action", e.getMessage()); }
    }

    private static DataInputStream wheel(WheelWire.Config config) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        WheelWire.write(new DataOutputStream(bytes), config);
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test public void fileFramesOpenOnlyWithTheSameKindAndSequence() throws Exception {
        byte[] key = FileWire.sessionKey(new byte[32], "context".getBytes(StandardCharsets.US_ASCII));
        byte[] context = new byte[32];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileWire.writeJson(new DataOutputStream(bytes), key, context, FileWire.HEADER, 3, new JSONObject().put("kind", "voice"));
        assertEquals("voice", FileWire.readJson(input(bytes), key, context, FileWire.HEADER, 3).getString("kind"));
        try { FileWire.readJson(input(bytes), key, context, FileWire.HEADER, 4); fail("sequence"); } catch (IOException expected) {}
        try { FileWire.readJson(input(bytes), key, context, FileWire.DATA, 3); fail("kind"); } catch (IOException expected) {}

        FileWire.Digest one = new FileWire.Digest(), two = new FileWire.Digest();
        one.update(new byte[]{1, 2, 3}, 0, 3);
        two.update(new byte[]{1, 2, 4}, 0, 3);
        assertEquals(3, one.size);
        assertNotEquals(one.hex(), two.hex());
    }

    private static DataInputStream input(ByteArrayOutputStream bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test public void safeNameKeepsOnlyABareName() {
        assertEquals("c.txt", FileWire.safeName("a\\b/c.txt"));
        assertEquals("evil.zip", FileWire.safeName("../../evil\u0000.zip"));
        assertEquals("", FileWire.safeName(null));
        String longName = "x".repeat(100) + ".glb";
        assertEquals(80, FileWire.safeName(longName).length());
        assertTrue(FileWire.safeName(longName).endsWith(".glb"));
    }
}
