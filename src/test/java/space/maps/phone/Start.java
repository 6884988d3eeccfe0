/*
 * Runs the whole phone flow once for a person to inspect rather than to assert. The unit is bonded
 * and listening, and the main screen picks it from the device dialog, fills in the pairing code
 * and starts a transmission. The started SenderService is then built by hand from the recorded
 * intent, because Robolectric only records start requests. Afterwards the screen's texts are
 * printed and the view is drawn into a bitmap.
 */
package space.maps.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import space.maps.headunit.HeadUnit;

/**
 * The start, not a test: Robolectric launches MainActivity with the HeadUnit stand-in bonded and
 * listening, chooses it, starts a transmission with the code it shows, feeds the phone GPS fixes
 * until the head unit has some, prints what the screen shows and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1300dp")
public class Start {
    @Test public void run() throws Exception {
        Screen.grantAll();
        HeadUnit unit = new HeadUnit();
        unit.listen(HeadUnit.bond("00:11:22:33:44:55", "SpaceMaps ГУ"));
        String code = unit.openPairing();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        Screen.tap(root, "Выбрать ГУ");
        // The device dialog's first item is the single unit bonded just above.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Screen.find(root, "4 цифры").setText(code);
        Screen.tap(root, "Начать передачу");
        // getNextStartedService returns the intent MainActivity sent, so the service runs with
        // exactly what the activity put into it.
        Robolectric.buildService(SenderService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);

        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Up to 20 rounds, stopping once the unit holds three fixes. Each round advances the
        // looper one second and then sleeps one real second, so the service and the unit's threads
        // keep pace.
        for (int i = 0; i < 20 && unit.fixes < 3; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(55.7558 + i * 1e-4);
            fix.setLongitude(37.6173);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(1000);
        }
        Screen.tap(root, "Изменить подключение");
        for (String line : Screen.texts(root)) System.out.println("Экран: " + line);

        // The decor view is drawn at its laid-out size, which the w400dp-h1300dp qualifier fixes.
        // The target folder must already exist, because FileOutputStream does not create folders.
        // PNG is lossless, so the quality argument of 100 has no effect.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Снимок экрана: target/start.png");
    }
}
