/*
 * Drives PackSender.session with head-unit replies written into a byte array and an output stream
 * that nobody reads, so each test checks only how the phone reacts to what it reads back. send
 * wraps one 40 000-byte item of the given kind. It also asserts that every progress percentage
 * stays within 0..100. failure runs send and returns the IOException's message, or the exception's
 * simple class name when the message is null. If no exception comes, the test fails.
 */
package space.maps.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import space.maps.protocol.LocationWire;

/** PackSender against a head unit whose answers are written in advance. */
public class PackSenderTest {
    private final byte[] key = new byte[32];

    private List<PackSender.Result> send(byte[] answers, String kind) throws IOException {
        PackSender.Item item = new PackSender.Item(kind, "speedcam.txt", new JSONObject(),
                () -> new ByteArrayInputStream(new byte[40_000]));
        return PackSender.session(new ByteArrayInputStream(answers), new ByteArrayOutputStream(), key,
                Collections.singletonList(item), (status, percent) -> assertTrue(percent >= 0 && percent <= 100));
    }

    private String failure(byte[] answers, String kind) {
        try {
            send(answers, kind);
        } catch (IOException e) {
            return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        }
        fail("no failure");
        return null;
    }

    @Test public void headUnitAnswersBecomePlainWords() throws IOException {
        // A reply that is only the int 2 must surface as the not-paired text, and a reply of only
        // the int 1 as the version-mismatch text.
        assertTrue(failure(new byte[]{0, 0, 0, 2}, "voice").startsWith("ГУ не сопряжено с телефоном"));
        assertTrue(failure(new byte[]{0, 0, 0, 1}, "voice").startsWith("Версии не совпадают"));

        // Status 0 and a valid hello followed by silence: a voice item lets the bare EOFException
        // through, while a cameras item turns the same silence into the message that the camera
        // base was not accepted, ending with a required version.
        ByteArrayOutputStream silentAfterHello = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(silentAfterHello);
        out.writeInt(0);
        LocationWire.hello(out, key);
        assertEquals("EOFException", failure(silentAfterHello.toByteArray(), "voice"));
        String cameras = failure(silentAfterHello.toByteArray(), "cameras");
        assertTrue(cameras, cameras.startsWith("ГУ не принял базу камер (") && cameras.endsWith("V6R1.3 или новее"));
    }

    @Test public void fileThatChangesOnThePhoneIsNotBlamedOnTheHeadUnit() throws IOException {
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(answers);
        out.writeInt(0);
        LocationWire.hello(out, key);
        // opened counts calls to the item's stream supplier: the first call yields 100 bytes and
        // every later call 10, so the content shrinks between openings.
        int[] opened = {0};
        PackSender.Item shrinking = new PackSender.Item("cameras", "base.csv", null,
                () -> new ByteArrayInputStream(new byte[opened[0]++ == 0 ? 100 : 10]));
        try {
            PackSender.session(new ByteArrayInputStream(answers.toByteArray()), new ByteArrayOutputStream(), key,
                    Collections.singletonList(shrinking), (status, percent) -> {});
            fail();
        } catch (EOFException unexpected) {
            fail("channel");
        } catch (IOException e) {
            assertEquals("Файл изменился во время передачи", e.getMessage());
        }
    }
}
