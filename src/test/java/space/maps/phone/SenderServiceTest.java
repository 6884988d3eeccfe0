/*
 * Robolectric tests of SenderService against an in-process HeadUnit bonded at a fixed address,
 * which is the only connection value stored in preferences. start builds the service with a
 * pairing pin in its start intent. feed simulates location fixes and advances the looper until the
 * unit has counted enough of them. The tests then read the service's static status, running flag
 * and disconnectedRemaining. After each test the service is destroyed, unless the test already did
 * so and cleared the field.
 */
package space.maps.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

import space.maps.headunit.HeadUnit;
import space.maps.protocol.LocationMetadata;

@RunWith(RobolectricTestRunner.class)
public class SenderServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final HeadUnit unit = new HeadUnit();
    private BluetoothDevice device;
    private ServiceController<SenderService> service;

    @Before public void bonded() {
        Screen.grantAll();
        device = HeadUnit.bond("00:11:22:33:44:55", "ГУ");
        // No paired key is stored, so the service has to pair using the pin it is started with;
        // the first test checks that a key appears afterwards.
        app.getSharedPreferences("connection", 0).edit().putString("bt_address", "00:11:22:33:44:55").apply();
    }

    @After public void destroyed() {
        if (service != null) service.destroy();
    }

    private void start(String pin) {
        // create followed by startCommand(0, 1) delivers the intent once with start id 1.
        service = Robolectric.buildService(SenderService.class,
                new Intent(app, SenderService.class).putExtra("pin", pin)).create().startCommand(0, 1);
    }

    /** Feeds the phone one fix a second from {@code provider} until the head unit has {@code count}. */
    private void feed(String provider, int count) throws InterruptedException {
        // At most 25 rounds, stopping as soon as the unit's count reaches count. Each fix moves
        // 1e-4 degrees of latitude. GPS fixes report 6 m accuracy and others 3 m, which the status
        // assertions look for.
        for (int i = 0; i < 25 && unit.fixes < count; i++) {
            Location fix = new Location(provider);
            fix.setLatitude(55.75 + i * 1e-4);
            fix.setLongitude(37.61);
            fix.setAccuracy(LocationManager.GPS_PROVIDER.equals(provider) ? 6 : 3);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            // Advancing the looper by one second runs the service's scheduled work. The real 700
            // ms sleep gives the unit's threads time to receive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(700);
        }
        assertTrue("the head unit got " + unit.fixes + " fixes", unit.fixes >= count);
    }

    @Test public void pairsByCodeSendsFixesWithTheirFactsReconnectsAndStopsFromTheNotification() throws Exception {
        // The fused provider is declared and enabled here so that fused fixes can be fed after the
        // reconnection. The first round uses GPS fixes and expects known metadata labelled as
        // phone GNSS and a status showing ±6 m.
        shadowOf(locations).setProviderProperties(LocationManager.FUSED_PROVIDER, new ShadowLocationManager.ProviderProperties(
                false, false, false, false, true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE));
        shadowOf(locations).setProviderEnabled(LocationManager.FUSED_PROVIDER, true);
        Thread first = unit.listen(device);
        start(unit.openPairing());
        feed(LocationManager.GPS_PROVIDER, 2);
        assertFalse(app.getSharedPreferences("connection", 0).getString("paired_key_v3", "").isEmpty());
        assertTrue(LocationMetadata.get(unit.position.current(HeadUnit.now()).fix).known);
        assertEquals("GNSS телефона", LocationMetadata.source(unit.position.current(HeadUnit.now()).fix));
        assertTrue(SenderService.status, SenderService.status.startsWith("Bluetooth · подключено\nПередаётся точка: ±6 м"));

        // Interrupting the first listener and resetting the Bluetooth shadow breaks the link. The
        // unit listens again, and the fused fixes count only if the service reconnects on its own.
        first.interrupt();
        ShadowBluetoothDevice.reset();
        unit.listen(device);
        feed(LocationManager.FUSED_PROVIDER, unit.fixes + 2);
        // Source 3 marks a fused fix on the wire, matching the FLP line with ±3 m that the status
        // must show.
        assertEquals(3, unit.position.current(HeadUnit.now()).fix.source);
        Screen.await(() -> SenderService.status.contains("\nFLP: ±3 м"), 5);

        // The first action of the foreground notification is the stop action. Replaying its saved
        // intent as start id 2 must make the service stop itself, clear running and leave the
        // stopped status.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Остановить", notification.actions[0].title);
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        service = null;
        assertFalse(SenderService.running);
        assertEquals("Передача остановлена", SenderService.status);
    }

    @Test public void wrongCodeStopsTheServiceWithAHint() throws Exception {
        unit.listen(device);
        String code = unit.openPairing();
        // Picks a pin that is sure to differ from the code the unit opened.
        start(code.equals("0000") ? "1111" : "0000");
        Screen.await(() -> SenderService.status.startsWith("Проверьте код"), 15);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void tenMinutesWithoutAcknowledgementStopTheService() throws Exception {
        // No unit listens in this test, so nothing is ever acknowledged. After nine minutes on the
        // Robolectric clock, at most one minute of the allowance may remain. One more minute must
        // end the service with the ten-minute message.
        start("1234");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(9));
        Screen.await(() -> SenderService.disconnectedRemaining <= 60_000, 5);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        Screen.await(() -> SenderService.status.equals("Передача остановлена: нет связи с ГУ 10 минут"), 5);
        Screen.await(() -> shadowOf(service.get()).isStoppedBySelf(), 5);
    }
}
