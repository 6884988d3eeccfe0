/*
 * Drives MainActivity under Robolectric with shadow Bluetooth, shadow permissions and the
 * "connection" preferences, passing shown texts to Screen.find and Screen.tap. The tests cover
 * choosing a bonded head unit, which drops the stored key, and the order of checks before
 * SenderService starts. They also cover the form locked while the service runs, and the status
 * card refreshed each second from SenderService's static fields. Further tests check typed input
 * and the thanks phrase kept across recreation, and the buttons that open settings or the packs
 * screen. Those static fields are shared by every test, hence the reset after each one.
 */
package space.maps.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE; this is the same "connection" store the activity reads and writes.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("connection", 0);

    /**
     * Tests set SenderService.running and its status directly. Putting the stopped values back
     * keeps a running state from leaking into the next test.
     */
    @After public void stopped() {
        SenderService.running = false;
        SenderService.status = "Передача остановлена";
        SenderService.disconnectedRemaining = 0;
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private static View root(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test public void choosingAnotherHeadUnitListsBondedByNameAndDropsThePairing() {
        Screen.grantAll();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The bonded set holds "Skoda" and lowercase "audi", in a HashSet with no set order.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(
                device("00:11:22:33:44:02", "Skoda"), device("00:11:22:33:44:01", "audi"))));
        prefs.edit().putString("bt_address", "00:11:22:33:44:02").putString("bt_name", "Skoda")
                .putString("paired_key_v3", "saved").apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.tap(root(activity), "Изменить подключение");
        Screen.tap(root(activity), "Skoda");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The expected order, audi before Skoda, shows names compared without regard to case. A
        // plain String order would put uppercase 'S' before 'a'.
        assertArrayEquals(new CharSequence[]{"audi\n00:11:22:33:44:01", "Skoda\n00:11:22:33:44:02"},
                shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(0);
        assertEquals("00:11:22:33:44:01", prefs.getString("bt_address", ""));
        assertEquals("audi", prefs.getString("bt_name", ""));
        // Switching to another head unit removes paired_key_v3, so the card then asks for a code
        // again.
        assertFalse(prefs.contains("paired_key_v3"));
        Screen.find(root(activity), "audi · Bluetooth\nНужен код");
    }

    @Test public void startChecksAddressCodeAndPermissionsThenStartsTheService() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(device("00:11:22:33:44:01", "audi"))));
        MainActivity chooser = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.tap(root(chooser), "Начать передачу");
        // With no stored address, the first tap only asks for BLUETOOTH_CONNECT so that the
        // chooser can list devices.
        assertArrayEquals("no address: the chooser asks for Bluetooth first",
                new String[]{Manifest.permission.BLUETOOTH_CONNECT}, shadowOf(chooser).getLastRequestedPermission().requestedPermissions);

        prefs.edit().putString("bt_address", "00:11:22:33:44:01").apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView pin = Screen.find(root(activity), "4 цифры");
        // A non-digit code and an empty code get two different errors, and neither gets as far as
        // a permission request.
        pin.setText("12a");
        Screen.tap(root(activity), "Начать передачу");
        assertEquals("Введите четыре цифры", String.valueOf(pin.getError()));
        pin.setText("");
        Screen.tap(root(activity), "Начать передачу");
        assertEquals("Введите код из SpaceMaps на ГУ", String.valueOf(pin.getError()));

        pin.setText("0042");
        ((Spinner) Screen.find(root(activity), "Автоматически").getParent()).setSelection(1);
        Screen.tap(root(activity), "Начать передачу");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT), Arrays.asList(asked.requestedPermissions));
        // Until the permissions come back, no service is started.
        assertNull(shadowOf(app).getNextStartedService());

        Screen.grantAll();
        // new int[3] is all zeros, which is PERMISSION_GRANTED for each of the three requested
        // permissions.
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, new int[3]);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SenderService.class.getName(), started.getComponent().getClassName());
        assertEquals("0042", started.getStringExtra("pin"));
        assertEquals(1, prefs.getInt("provider", 0));
        // The code travels to the service as the "pin" extra, and the field is emptied afterwards.
        assertEquals("", pin.getText().toString());
    }

    @Test public void whileRunningTheSetupIsLockedAndTheButtonStops() {
        // running is set before the activity is built, so the screen starts in its running state.
        SenderService.running = true;
        SenderService.status = "Подключение к ГУ…";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(((View) Screen.find(root(activity), "Автоматически").getParent()).isEnabled());
        assertFalse(Screen.find(root(activity), "Выбрать ГУ").isEnabled());
        assertFalse(Screen.find(root(activity), "4 цифры").isEnabled());
        Screen.tap(root(activity), "Остановить передачу");
        assertEquals(SenderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Stopping from the button also sets the shared status to the stopped text.
        assertEquals("Передача остановлена", SenderService.status);
    }

    @Test public void statusCardFollowsTheServiceEverySecond() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SenderService.running = true;
        SenderService.status = "Подключение к ГУ…";
        // 61,001 ms is shown as "1:02", so the remaining time is rounded up to whole seconds:
        // 61.001 s becomes 62 s.
        SenderService.disconnectedRemaining = 61_001;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Screen.find(root(activity), "●  Подключение к ГУ…");
        Screen.find(root(activity), "Без связи: автоостановка через 1:02");
        // Only the status text changes here; disconnectedRemaining stays 61001. The connected
        // status alone switches the card to the full 10-minute line.
        SenderService.status = "Bluetooth · подключено\nПередаётся точка";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Screen.find(root(activity), "●  Связь с ГУ установлена");
        Screen.find(root(activity), "Автоостановка через 10 минут");
    }

    @Test public void typedCodeAndOpenPanelSurviveRecreation() {
        Screen.grantAll();
        prefs.edit().putString("bt_address", "00:11:22:33:44:01").putString("paired_key_v3", "saved").apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Screen.tap(root(controller.get()), "Изменить подключение");
        Screen.find(root(controller.get()), "Новый код").setText("12");
        // The phrase is read before recreation. It must reappear afterwards because
        // DonationPhrases restores it from saved state.
        String phrase = DonationPhrases.phrase(controller.get());
        controller.recreate();
        View root = root(controller.get());
        assertEquals("12", Screen.find(root, "Новый код").getText().toString());
        Screen.find(root, "Свернуть настройки");
        Screen.find(root, phrase);
        // A fresh activity takes the next phrase, because DonationPhrases.start advances the
        // stored "next" index on each start without saved state.
        assertNotEquals("a fresh start thanks with the next phrase", phrase,
                DonationPhrases.phrase(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test public void settingsButtonsOpenTheirScreensOrTheAppDetails() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.tap(root(activity), "Настройки Bluetooth");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        Screen.tap(root(activity), "Разрешить местоположение и Bluetooth");
        // The permission button uses request code 4, distinct from code 1 used by "Начать
        // передачу".
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);

        // With checkActivities on, Robolectric starts only intents that resolve. The registered
        // ResolveInfo makes the app-details intent resolvable, so the background/battery button
        // opens it.
        shadowOf(app).checkActivities(true);
        ResolveInfo details = new ResolveInfo();
        details.activityInfo = new ActivityInfo();
        details.activityInfo.packageName = "com.android.settings";
        details.activityInfo.name = "AppDetails";
        Intent appDetails = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:space.maps.phone"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(appDetails, details);
        Screen.tap(root(activity), "Работа в фоне / батарея");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:space.maps.phone", opened.getDataString());
    }

    @Test public void footerOpensThePacksScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.find(root(activity), "Спасибо");
        Screen.tap(root(activity), "Открыть");
        // The footer's "Открыть" button leads to PacksActivity.
        assertEquals(PacksActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
