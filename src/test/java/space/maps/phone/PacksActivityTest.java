/*
 * Robolectric tests for PacksActivity, which picks voice archives, cursor images and camera bases
 * and sends them to an in-process HeadUnit bonded through Robolectric's Bluetooth shadows. Before
 * each test the phone pairs with the unit over piped streams and stores the resulting key in the
 * connection preferences, so the activity starts out paired. Tests then drive the screen through
 * Screen by visible text and answer each document picker with a file written into a temporary
 * folder. They wait for the outcome line that appears once the send finishes. The last test calls
 * the static helpers zipKind, readAll and defaultTitle directly.
 */
package space.maps.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import space.maps.cursor.AndroidImages;
import space.maps.cursor.Images;
import space.maps.headunit.HeadUnit;
import space.maps.protocol.PairWire;

@RunWith(RobolectricTestRunner.class)
public class PacksActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests write bt_address, bt_name and paired_key_v3 here and later change or remove the
     * key, which changes how the activity behaves.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("connection", 0);
    private final HeadUnit unit = new HeadUnit();
    private BluetoothDevice device;
    private File folder;

    /**
     * phoneOut feeds the unit's input and the unit's output feeds phoneIn. The phone side writes
     * PairWire.MAGIC and a byte 1, expects an int 0 back, then runs the phone end of
     * PairWire.exchange with the code the unit opened. The encoded key is saved with the address
     * and name, and only after that does the unit listen on the bonded device for the activity's
     * own connection.
     */
    @Before public void pairedAndListening() throws Exception {
        Screen.grantAll();
        device = HeadUnit.bond("00:11:22:33:44:55", "ГУ");
        folder = Files.createTempDirectory("packs").toFile();
        PipedOutputStream phoneOut = new PipedOutputStream();
        PipedInputStream phoneIn = new PipedInputStream();
        unit.serve(new PipedInputStream(phoneOut), new PipedOutputStream(phoneIn));
        DataOutputStream out = new DataOutputStream(phoneOut);
        DataInputStream in = new DataInputStream(phoneIn);
        String code = unit.openPairing();
        out.writeInt(PairWire.MAGIC);
        out.writeByte(1);
        out.flush();
        assertEquals(0, in.readInt());
        prefs.edit().putString("bt_address", "00:11:22:33:44:55").putString("bt_name", "ГУ")
                .putString("paired_key_v3", PairWire.encode(PairWire.exchange(in, out, code, false))).apply();
        unit.listen(device);
    }

    /**
     * Writes the content into the temporary folder and returns a file Uri, which pick hands back
     * as the picker's answer.
     */
    private Uri file(String name, byte[] content) throws IOException {
        File file = new File(folder, name);
        Files.write(file.toPath(), content);
        return Uri.fromFile(file);
    }

    /**
     * Each named entry gets a single byte; only the entry names matter to the code that sorts
     * archives by what is inside.
     */
    private static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(1);
            }
        }
        return bytes.toByteArray();
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Taps a picker button and answers the picker with {@code uri}. */
    private static void pick(Activity activity, String button, Uri uri) {
        Screen.tap(root(activity), button);
        // The tap must have started an ACTION_OPEN_DOCUMENT request. Its result is then delivered
        // to the activity as RESULT_OK with the Uri as data.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Waits up to 20 seconds of real time for any visible text starting with prefix, because the
     * outcome shows up only after the send completes and the main looper has run.
     */
    private static void awaitResult(Activity activity, String prefix) throws InterruptedException {
        Screen.await(() -> Screen.texts(root(activity)).stream().anyMatch(t -> t.startsWith(prefix)), 20);
    }

    @Test public void voiceArchiveIsCheckedAndSent() throws Exception {
        PacksActivity activity = Robolectric.buildActivity(PacksActivity.class).setup().get();
        Screen.find(root(activity), "ГУ: ГУ · сопряжено");
        // A file named .zip whose bytes are plain text must be rejected with the not-a-ZIP
        // message.
        pick(activity, "Выбрать архив голоса", file("notes.zip", "hello".getBytes(StandardCharsets.UTF_8)));
        Screen.find(root(activity), "«notes.zip» — не ZIP-архив");
        // The picked file has no extension, yet the result and the stored file are named
        // my-voice.zip. The unit's copy must match the archive byte for byte.
        byte[] voice = zip("Over/0.mp3", "voice.json");
        pick(activity, "Выбрать архив голоса", file("my-voice", voice));
        awaitResult(activity, "Готово: voice «my-voice.zip», " + voice.length + " байт");
        assertArrayEquals(voice, Files.readAllBytes(new File(unit.folder, "my-voice.zip").toPath()));
    }

    @Test public void cursorIsPreviewedSizedTurnedTitledAndSentThenReset() throws Exception {
        // A 64×64 picture in one opaque ARGB colour, encoded as PNG so the picker can return it.
        Images.Argb picture = new Images.Argb(64, 64);
        Arrays.fill(picture.px, 0xFF3366FF);
        PacksActivity activity = Robolectric.buildActivity(PacksActivity.class).setup().get();
        pick(activity, "Выбрать картинку", file("red_arrow.png", AndroidImages.INSTANCE.png(picture)));
        awaitResult(activity, "Картинка · поворот 0°");
        // 150 % and one 90° turn must reach the JSON as size 1.5 and rotation 90. The typed title
        // replaces the field prefilled from the file name as red arrow.
        Screen.tap(root(activity), "150 %");
        Screen.tap(root(activity), "Повернуть на 90°");
        awaitResult(activity, "Картинка · поворот 90°");
        Screen.find(root(activity), "red arrow").setText("Стрелка");
        Screen.tap(root(activity), "Отправить курсор на ГУ");
        awaitResult(activity, "Готово: cursor «red_arrow.png»");
        assertTrue(Screen.find(root(activity), "Готово: cursor «red_arrow.png», ").getText().toString()
                .endsWith("{\"size\":1.5,\"rotation\":90,\"title\":\"Стрелка\"}"));

        // Before the second send, the Bluetooth shadow is reset and the unit listens again on the
        // same device. The reset command then sends 0 bytes.
        ShadowBluetoothDevice.reset();
        unit.listen(device);
        Screen.tap(root(activity), "Включить стандартный курсор Карт");
        awaitResult(activity, "Готово: cursor_reset «Стандартный курсор», 0 байт");
    }

    @Test public void camerasBaseIsAddedToTheHeadUnitsBase() throws Exception {
        PacksActivity activity = Robolectric.buildActivity(PacksActivity.class).setup().get();
        // Choosing add mode before picking puts {"mode":"add"} into the item's parameters. 21 is
        // the byte length of the one-line CSV, newline included.
        Screen.tap(root(activity), "Добавить к базе");
        pick(activity, "Выбрать файл базы iGO", file("speedcam.txt", "37.61,55.75,1,60,0,0\n".getBytes(StandardCharsets.UTF_8)));
        awaitResult(activity, "Готово: cameras «speedcam.txt», 21 байт, {\"mode\":\"add\"}");
    }

    /**
     * A shared ZIP holding cams/speedcam.txt is offered as a camera base. A viewed ZIP holding
     * speedcam.txt and Over/0.mp3 is offered as voice. newIntent delivers the second file to the
     * running activity, and the earlier base offer stays tappable and still sends base.zip.
     */
    @Test public void sharedFilesAreSortedByWhatIsInsideAndOffered() throws Exception {
        Intent shared = new Intent(Intent.ACTION_SEND).setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, file("base.zip", zip("cams/speedcam.txt")));
        ActivityController<PacksActivity> controller = Robolectric.buildActivity(PacksActivity.class, shared).setup();
        awaitResult(controller.get(), "Отправить базу «base.zip»");
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(file("pack.zip", zip("speedcam.txt", "Over/0.mp3")), "application/zip"));
        awaitResult(controller.get(), "Отправить голос «pack.zip»");
        Screen.tap(root(controller.get()), "Отправить базу «base.zip»");
        awaitResult(controller.get(), "Готово: cameras «base.zip»");
    }

    @Test public void helpListsTheVoiceFragmentsAndBackReturns() {
        PacksActivity activity = Robolectric.buildActivity(PacksActivity.class).setup().get();
        Screen.tap(root(activity), "Открыть справку");
        Screen.find(root(activity), "Фрагменты голоса");
        assertTrue(Screen.find(root(activity), "TurnLeft — поверните налево").getText().toString()
                .contains("\nTurnRight — поверните направо"));
        // Back from the help view must return to the main view, whose voice heading is visible
        // again.
        activity.onBackPressed();
        Screen.find(root(activity), "Голос навигатора");
    }

    @Test public void failuresAreToldInPlainWords() throws Exception {
        PacksActivity activity = Robolectric.buildActivity(PacksActivity.class).setup().get();
        // A stored key other than the one from pairing must fail with the key-mismatch hint. A
        // second attempt must report that the unit does not answer. With no key stored, the
        // pairing hint appears at once, since find is used without waiting.
        prefs.edit().putString("paired_key_v3", PairWire.encode(new byte[32])).apply();
        Screen.tap(root(activity), "Включить стандартный курсор Карт");
        awaitResult(activity, "Ключ не подошёл: выполните сопряжение заново");
        Screen.tap(root(activity), "Включить стандартный курсор Карт");
        awaitResult(activity, "ГУ не отвечает");
        prefs.edit().remove("paired_key_v3").apply();
        Screen.tap(root(activity), "Включить стандартный курсор Карт");
        Screen.find(root(activity), "Сначала на главном экране выберите ГУ и выполните сопряжение");
    }

    @Test public void archiveKindReadLimitAndDefaultTitle() throws IOException {
        // zipKind goes by entry names: an Over/ entry gives voice, a base.csv beside a readme
        // gives cameras, and an archive with neither, such as a single model.glb, still counts as
        // voice.
        assertEquals(PacksActivity.VOICE, PacksActivity.zipKind(new ByteArrayInputStream(zip("a.txt", "Over/0.ogg"))));
        assertEquals(PacksActivity.CAMERAS, PacksActivity.zipKind(new ByteArrayInputStream(zip("readme.md", "base.csv"))));
        assertEquals(PacksActivity.VOICE, PacksActivity.zipKind(new ByteArrayInputStream(zip("model.glb"))));

        // readAll accepts exactly the limit and refuses one byte more with the 1 MB message.
        assertEquals(5, PacksActivity.readAll(new ByteArrayInputStream(new byte[5]), 5).length);
        try { PacksActivity.readAll(new ByteArrayInputStream(new byte[(1 << 20) + 1]), 1 << 20); fail(); }
        catch (IOException e) { assertEquals("файл больше 1 МБ", e.getMessage()); }

        // defaultTitle drops only the last extension and turns underscores into spaces. A name
        // that is only an extension is kept as it is, a result that would be blank falls back to
        // the default cursor title, and 50 characters plus .png are cut to 40.
        assertEquals("my arrow.v2", PacksActivity.defaultTitle("my_arrow.v2.png"));
        assertEquals(".glb", PacksActivity.defaultTitle(".glb"));
        assertEquals("Мой курсор", PacksActivity.defaultTitle("_.png"));
        assertEquals(40, PacksActivity.defaultTitle("x".repeat(50) + ".png").length());
    }
}
