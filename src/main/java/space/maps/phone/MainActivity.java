/*
 * Builds a single-screen setup and control panel entirely in code. It lets the user pick a bonded
 * Bluetooth head unit, enter a four-digit code, choose a location source and start or stop
 * SenderService as a foreground service. Settings live in the private "connection" preferences
 * (bt_address, bt_name, paired_key_v3, provider), and onCreate loads them into fields. While the
 * activity is resumed, update polls SenderService's static running, status and
 * disconnectedRemaining fields once a second to refresh every label and button. Starting goes
 * requestStart → requestAccess → onRequestPermissionsResult, which calls requestStart again once
 * everything is granted.
 */
package space.maps.phone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class MainActivity extends Activity {
  /**
   * ARGB colours. BG is also the text colour on primary buttons, so their labels contrast with the
   * BLUE fill.
   */
  private static final int BG = 0xFF0B1224, CARD = 0xFF152039, BLUE = 0xFF76D4FF,
      TEXT = 0xFFEEF4FF, MUTED = 0xFFA5B5D3;
  /**
   * MAC of the chosen head unit. It is empty until one is chosen, and an empty value fails
   * checkBluetoothAddress, which sends requestStart to the device chooser.
   */
  private String address = "";
  /**
   * Mirrors whether a non-empty paired_key_v3 is stored; update re-reads it on every tick.
   */
  private boolean paired;
  /**
   * Set for 1.2 seconds after a start attempt; it keeps requestStart from re-entering and keeps
   * the action button disabled.
   */
  private boolean starting;
  private TextView status, connection, budget, summary, permissions;
  private Button action, device, settings;
  private EditText pin;
  private Spinner provider;
  private LinearLayout details;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Refreshes the screen and reschedules itself every second. onResume and onPause add and remove
   * it, so at most one copy is pending.
   */
  private final Runnable tick = new Runnable() {
    public void run() { update(); main.postDelayed(this, 1000L); }
  };

  private SharedPreferences prefs() {
    return getSharedPreferences("connection", MODE_PRIVATE);
  }
  /**
   * Converts dp to rounded pixels, e.g. 14 dp at density 2.75 gives 38.5, which rounds to 39 px.
   */
  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
  private GradientDrawable background(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    return drawable;
  }
  /**
   * Appends a full-width label to parent and returns it so callers can keep a reference for later
   * setText calls.
   */
  private TextView text(LinearLayout parent, String value, int sp, int color, boolean bold) {
    TextView output = new TextView(this);
    output.setText(value);
    output.setTextSize(sp);
    output.setTextColor(color);
    if (bold) output.setTypeface(null, android.graphics.Typeface.BOLD);
    output.setPadding(0, dp(3), 0, dp(3));
    parent.addView(output, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    return output;
  }
  /**
   * Appends a rounded, padded vertical panel with a top margin, so consecutive cards are spaced 10
   * dp apart.
   */
  private LinearLayout card(LinearLayout parent) {
    LinearLayout output = new LinearLayout(this);
    output.setOrientation(LinearLayout.VERTICAL);
    output.setPadding(dp(14), dp(10), dp(14), dp(10));
    output.setBackground(background(CARD, 18));
    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    param.topMargin = dp(10);
    parent.addView(output, param);
    return output;
  }
  /**
   * Primary buttons get a BLUE fill with BG text; others use PacksCard.SECONDARY with TEXT. Both
   * setMinHeight (TextView) and setMinimumHeight (View) are set so the 48 dp floor holds.
   */
  private Button button(LinearLayout parent, String value, boolean primary, View.OnClickListener listener) {
    Button output = new Button(this);
    output.setText(value);
    output.setAllCaps(false);
    output.setTextSize(15);
    output.setTextColor(primary ? BG : TEXT);
    output.setBackground(background(primary ? BLUE : PacksCard.SECONDARY, 12));
    output.setMinHeight(dp(48));
    output.setMinimumHeight(dp(48));
    output.setPadding(dp(10), dp(8), dp(10), dp(8));
    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    param.topMargin = dp(6);
    parent.addView(output, param);
    output.setOnClickListener(listener);
    return output;
  }
  private boolean permission(String name) {
    return checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
  }
  /**
   * BLUETOOTH_CONNECT is a runtime permission only from API 31; on older versions this counts as
   * granted.
   */
  private boolean btPermission() {
    return Build.VERSION.SDK_INT < 31
        || permission(Manifest.permission.BLUETOOTH_CONNECT);
  }
  /**
   * Reports false when the power service is unavailable, so the permissions line then asks the
   * user to check battery limits.
   */
  private boolean backgroundAllowed() {
    PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
    return manager != null && manager.isIgnoringBatteryOptimizations(getPackageName());
  }
  /**
   * Needs a valid address, a stored pairing, Bluetooth access and fine location together. onCreate
   * uses the result to decide whether the setup panel starts open.
   */
  private boolean configured() {
    return BluetoothAdapter.checkBluetoothAddress(address) && paired && btPermission()
        && permission(Manifest.permission.ACCESS_FINE_LOCATION);
  }
  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    DonationPhrases.start(this, saved);
    getWindow().setStatusBarColor(BG);
    getWindow().setNavigationBarColor(BG);
    // Reused by the action button's stop branch.
    Intent intent = new Intent(this, SenderService.class);
    // Drops the host and transport entries on every launch; the only settings read afterwards are
    // the Bluetooth ones.
    prefs().edit().remove("host").remove("transport").apply();
    address = prefs().getString("bt_address", "");
    // Pairing is judged only by the key's presence, never by its content.
    paired = !prefs().getString("paired_key_v3", "").isEmpty();
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(BG);
    root.setPadding(dp(14), 0, dp(14), dp(8));
    setContentView(root);
    LinearLayout statusCard = card(root);
    connection = text(statusCard, "Передача выключена", 17, BLUE, true);
    status = text(statusCard, PhoneLocationFacts.status(SenderService.status), 14, MUTED, false);
    status.setMaxLines(3);
    status.setEllipsize(TextUtils.TruncateAt.END);
    status.setOnClickListener(v -> alert(SenderService.status));
    status.setContentDescription("Состояние подключения. Нажмите, чтобы открыть подробности");
    // Toggles on SenderService.running. Stopping writes the status locally and refreshes at once
    // rather than waiting up to a second for tick.
    action = button(statusCard, "Начать передачу", true, v -> {
      if (SenderService.running) {
        stopService(intent);
        SenderService.status = "Передача остановлена";
        update();
      } else {
        requestStart();
      }
    });
    budget = text(statusCard, "Автоостановка через 10 минут без связи с ГУ", 12, MUTED, false);
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    // Zero height with weight 1 makes the scroll area fill the space under the status card, which
    // stays fixed at the top.
    root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    LinearLayout page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setPadding(0, 0, 0, dp(8));
    scroll.addView(page);
    LinearLayout controls = card(page);
    summary = text(controls, "", 14, TEXT, false);
    settings = button(controls, "Настроить подключение", false, v -> showDetails(details.getVisibility() != View.VISIBLE));
    details = new LinearLayout(this);
    details.setOrientation(LinearLayout.VERTICAL);
    page.addView(details, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    LinearLayout car = card(details);
    text(car, "Автомобиль", 16, TEXT, true);
    device = button(car, prefs().getString("bt_name", "").isEmpty() ? "Выбрать ГУ" : prefs().getString("bt_name", "ГУ"), false, v -> chooseDevice());
    button(car, "Настройки Bluetooth", false, v -> openSettings(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)));
    text(car, "Первое подключение: на ГУ откройте «Источник координат» → «Подключить телефон».", 13, MUTED, false);
    pin = new EditText(this);
    pin.setTextColor(TEXT);
    pin.setHintTextColor(MUTED);
    pin.setTextSize(20);
    pin.setGravity(Gravity.CENTER);
    pin.setSingleLine(true);
    pin.setInputType(InputType.TYPE_CLASS_NUMBER);
    // Caps input at four characters; requestStart still checks that the text is exactly four
    // digits.
    pin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
    pin.setHint(paired ? "Новый код — только для переподключения" : "4 цифры с экрана ГУ");
    // The view keeps no state of its own; onSaveInstanceState stores the PIN explicitly.
    pin.setSaveEnabled(false);
    pin.setMinHeight(dp(48));
    car.addView(pin);
    // Restores the typed code after recreation.
    if (saved != null) pin.setText(saved.getString("pin", ""));
    text(car, "Источник координат", 16, TEXT, true);
    provider = new Spinner(this);
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
        new String[]{"Автоматически", "Спутники GPS", "Сетевые координаты"}) {
      // Styles only the collapsed, selected row; dropdown rows keep the default layout.
      @Override public View getView(int position, View convert, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convert, parent);
        row.setTextColor(TEXT);
        row.setTextSize(15);
        row.setPadding(dp(6), dp(12), dp(6), dp(12));
        return row;
      }
    };
    provider.setAdapter(adapter);
    // Clamps the stored index into 0..2, so a stale value cannot reach setSelection, e.g. 5
    // becomes 2 and -1 becomes 0.
    provider.setSelection(Math.max(0, Math.min(2, prefs().getInt("provider", 0))));
    car.addView(provider);
    LinearLayout access = card(details);
    text(access, "Разрешения и фон", 16, TEXT, true);
    permissions = text(access, "", 13, MUTED, false);
    // Request code 4 only refreshes the screen after the user answers; it never starts sending.
    button(access, "Разрешить местоположение и Bluetooth", false, v -> requestAccess(4));
    button(access, "Работа в фоне / батарея", false, v -> openSettings(new Intent(
        Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)));
    button(access, "Настройки геолокации", false, v -> openSettings(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
    text(access, "В настройках батареи выберите SpaceMaps Phone GPS и разрешите работу без ограничений. Это помогает сохранить связь при выключенном экране.", 13, MUTED, false);
    text(page, "Bluetooth · SpaceMaps Phone GPS 1.0.5", 12, MUTED, false);
    DonationFooter.add(this, page);
    // After recreation the panel keeps its previous state; without a saved flag it opens when
    // setup is incomplete.
    boolean openSetup = saved != null ? saved.getBoolean("details", !configured()) : !configured();
    showDetails(openSetup);
    update();
  }
  private void showDetails(boolean visible) {
    details.setVisibility(visible ? View.VISIBLE : View.GONE);
    settings.setText(visible ? "Свернуть настройки" : "Изменить подключение");
  }
  private void alert(String text) {
    new AlertDialog.Builder(this).setMessage(text).setPositiveButton("Понятно", null).show();
  }
  /**
   * Falls back from the requested screen to this app's details page, then to a message.
   * ActivityNotFoundException is a RuntimeException, so both catches cover a missing screen.
   */
  private void openSettings(Intent intent) {
    try {
      startActivity(intent);
    } catch (RuntimeException ignored) {
      try {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            android.net.Uri.parse("package:" + getPackageName())));
      } catch (RuntimeException error) {
        alert("Этот раздел недоступен. Откройте настройки приложения через настройки Android.");
      }
    }
  }
  private void chooseDevice() {
    // The head unit can only change while stopped; update also disables this button while running.
    if (SenderService.running) {
      alert("Остановите передачу перед выбором другого ГУ.");
      return;
    }
    if (!btPermission()) {
      // Request code 2: onRequestPermissionsResult calls chooseDevice again if the first result is
      // a grant.
      requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2);
      return;
    }
    try {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      if (adapter == null || !adapter.isEnabled()) {
        openSettings(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        return;
      }
      List<BluetoothDevice> known = new ArrayList<>(adapter.getBondedDevices());
      // Sorts by name ignoring case. String.valueOf turns a null name into "null", so the
      // comparison cannot throw.
      known.sort((BluetoothDevice one, BluetoothDevice two) -> String.valueOf(one.getName())
          .compareToIgnoreCase(String.valueOf(two.getName())));
      if (known.isEmpty()) { alert("Сначала сопрягите ГУ с телефоном в настройках Bluetooth."); return; }
      String[] labels = new String[known.size()];
      for (int i = 0; i < known.size(); i++)
        labels[i] = known.get(i).getName() + "\n" + known.get(i).getAddress();
      new AlertDialog.Builder(this).setTitle("Ваш автомобиль").setItems(labels, (dialog, which) -> {
        BluetoothDevice selected = known.get(which);
        String chosen = selected.getAddress();
        SharedPreferences.Editor editor = prefs().edit();
        String name = selected.getName() == null ? "ГУ" : selected.getName();
        // A saved pairing belongs to one head unit; a different one needs a new code.
        if (!chosen.equals(address)) { editor.remove("paired_key_v3"); pin.setText(""); paired = false; }
        address = chosen;
        // Persists the choice so onCreate and the summary in update can read it back.
        editor.putString("bt_address", address).putString("bt_name", name).apply();
        device.setText(name);
        update();
      }).setNegativeButton("Отмена", null).show();
    } catch (RuntimeException error) { alert("Bluetooth: " + error.getMessage()); }
  }
  /**
   * Returns true only when nothing is missing. Otherwise it asks for the missing permissions and
   * returns false, and the answer arrives in onRequestPermissionsResult under the given code.
   * Coarse location is asked together with fine because the platform rejects a fine-only request
   * on newer versions.
   */
  private boolean requestAccess(int request) {
    ArrayList<String> required = new ArrayList<>();
    if (!permission(Manifest.permission.ACCESS_FINE_LOCATION)) {
      required.add(Manifest.permission.ACCESS_FINE_LOCATION);
      required.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    }
    if (!btPermission()) required.add(Manifest.permission.BLUETOOTH_CONNECT);
    boolean complete = required.isEmpty();
    if (!complete) requestPermissions(required.toArray(new String[0]), request);
    return complete;
  }
  private void requestStart() {
    // Ignores taps during the 1.2-second lock.
    if (starting) return;
    // Without a valid address, opens setup and the device chooser instead of starting.
    if (!BluetoothAdapter.checkBluetoothAddress(address)) {
      showDetails(true); chooseDevice(); return;
    }
    String typedPin = pin.getText().toString().trim();
    // An empty field reuses the saved pairing; an entered code must be four digits.
    if (!typedPin.isEmpty() && !typedPin.matches("[0-9]{4}")) {
      showDetails(true); pin.setError("Введите четыре цифры"); return;
    }
    // No code typed and no stored pairing: there is nothing to connect with.
    if (typedPin.isEmpty() && prefs().getString("paired_key_v3", "").isEmpty()) {
      showDetails(true); pin.setError("Введите код из SpaceMaps на ГУ");
      pin.requestFocus(); return;
    }
    // Code 1 makes the permission callback retry this method once every permission is granted.
    if (!requestAccess(1)) return;
    Intent intent = new Intent(this, SenderService.class);
    // Saves the spinner index so onCreate restores it next time.
    prefs().edit().putInt("provider", provider.getSelectedItemPosition()).apply();
    // Lock the button briefly so rapid taps cannot start the service twice.
    starting = true;
    action.setEnabled(false);
    try {
      // The typed code travels as the "pin" extra, empty when reusing the stored pairing, and is
      // then cleared from the field.
      startForegroundService(intent.putExtra("pin", typedPin));
      pin.setText("");
      getWindow().getDecorView().clearFocus();
      InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      if (inputMethodManager != null) {
        inputMethodManager.hideSoftInputFromWindow(pin.getWindowToken(), 0);
      }
    }
    catch (RuntimeException error) {
      alert("Не удалось начать передачу: " + error.getMessage());
    }
    // Posted after the try block, so the lock releases after 1.2 seconds even if starting failed.
    main.postDelayed(() -> { starting = false; update(); }, 1_200);
    // Android 13+ needs a runtime grant to show the service notification.
    if (Build.VERSION.SDK_INT >= 33
        && !permission(Manifest.permission.POST_NOTIFICATIONS))
      requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 3);
  }
  private void update() {
    // Skips the refresh if the views have not been built yet.
    if (status == null) return;
    boolean nowPaired = !prefs().getString("paired_key_v3", "").isEmpty();
    // When a pairing first appears, the setup panel collapses once; after that, paired just tracks
    // storage.
    if (nowPaired && !paired) { paired = true; showDetails(false); } else paired = nowPaired;
    status.setText(PhoneLocationFacts.status(SenderService.status));
    // "Connected" is recognised only by this prefix of the service's status text.
    boolean connected = SenderService.running
        && SenderService.status.startsWith("Bluetooth · подключено");
    connection.setText(connected ? "●  Связь с ГУ установлена"
        : SenderService.running ? "●  Подключение к ГУ…" : "○  Передача выключена");
    action.setText(SenderService.running ? "Остановить передачу" : "Начать передачу");
    action.setEnabled(!starting);
    if (SenderService.running && !connected) {
      // Rounds milliseconds up to whole seconds: 61,001 ms gives 62 s and shows 1:02. Any value at
      // or below zero shows 0:00 through the max clamp.
      long remaining = Math.max(0L, (SenderService.disconnectedRemaining + 999L) / 1000L);
      budget.setText(String.format(java.util.Locale.ROOT, "Без связи: автоостановка через %d:%02d", remaining / 60, remaining % 60));
    } else {
      budget.setText("Автоостановка через 10 минут без связи с ГУ");
    }
    // Source, code and device are locked while the service runs and unlock when it stops.
    provider.setEnabled(!SenderService.running);
    pin.setEnabled(!SenderService.running); device.setEnabled(!SenderService.running);
    String name = prefs().getString("bt_name", "");
    summary.setText((name.isEmpty() ? "ГУ ещё не выбрано" : name) + " · Bluetooth\n"
        + (paired ? "Подключение по коду сохранено" : "Нужен код из SpaceMaps на ГУ"));
    permissions.setText((permission(Manifest.permission.ACCESS_FINE_LOCATION) ? "✓" : "○") + " Точное местоположение   "
        + (btPermission() ? "✓" : "○") + " Bluetooth\n"
        + (backgroundAllowed() ? "✓ Работа в фоне разрешена" : "○ Проверьте ограничения батареи"));
  }
  @Override public void onRequestPermissionsResult(int request, String[] names, int[] results) {
    super.onRequestPermissionsResult(request, names, results);
    // For code 2 only the first result matters. Codes 1 and 4 need every result granted, and an
    // empty result array, as from a cancelled dialog, counts as denied. Code 3 (notifications)
    // falls through to the early return.
    if (request == 2) {
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) chooseDevice();
      return;
    }
    if (request != 1 && request != 4) return;
    boolean allGranted = results.length > 0;
    for (int value : results) allGranted = allGranted && value == PackageManager.PERMISSION_GRANTED;
    if (allGranted) {
      if (request == 1) requestStart();
    } else {
      alert("Для передачи нужны точное местоположение и Bluetooth. Если запрос больше не появляется, разрешите их в настройках приложения.");
    }
    update();
  }
  /**
   * Stores the typed code and panel visibility, which onCreate reads back.
   */
  @Override protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    DonationPhrases.save(this, state);
    state.putString("pin", pin.getText().toString());
    state.putBoolean("details", details.getVisibility() == View.VISIBLE);
  }
  /**
   * Removing before posting keeps two tick loops from running after repeated resumes.
   */
  @Override protected void onResume() { super.onResume(); main.removeCallbacks(tick); main.post(tick); }
  @Override protected void onPause() { main.removeCallbacks(tick); super.onPause(); }
  /**
   * Also clears any pending 1.2-second unlock, so nothing touches the views after destruction.
   */
  @Override protected void onDestroy() { main.removeCallbacksAndMessages(null); super.onDestroy(); }
}
