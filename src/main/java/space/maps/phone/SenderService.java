/*
 * Runs a foreground service that gathers phone location fixes and streams them over a Bluetooth
 * RFCOMM link to a head unit until it is stopped or the connection lease expires. Platform
 * providers, chosen by the stored provider mode, and the fused source all feed accept, which turns
 * each fix into a PositionPipeline sample. A worker thread connects, pairs with a code or a saved
 * key, opens a session, then once a second sends the current sample or a heartbeat and checks the
 * acknowledgement, reconnecting after failures. A one-second timer checks the lease, and a static
 * generation counter lets only the newest instance write the shared status fields.
 */
package space.maps.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import space.maps.protocol.GpsLink;
import space.maps.protocol.LocationWire;
import space.maps.protocol.PairWire;
import space.maps.protocol.PositionPipeline;
import space.maps.protocol.PositionStatus;

public final class SenderService extends Service implements LocationListener {
 /**
  * These are volatile because the worker, timer and main threads all write them; onDestroy resets
  * running and disconnectedRemaining only for the newest instance.
  */
 public static volatile boolean running;
 public static volatile long disconnectedRemaining;
 public static volatile String status = "Передача остановлена";
 /**
  * Incremented on each fresh start; an instance keeps its value in generation and writes status
  * only while the two match, so an older instance dying late cannot overwrite a newer one's text.
  */
 private static final AtomicInteger sequence = new AtomicInteger();
 private final Handler main = new Handler(Looper.getMainLooper());
 private final PositionPipeline positions = new PositionPipeline();
 /**
  * Holds providers already registered, so repeated subscribe calls skip them instead of
  * registering twice.
  */
 private final Set<String> registered = new HashSet<>();
 /**
  * pin is the pairing code from the start intent, empty when reconnecting with the saved key;
  * connecting holds the socket being opened so checkLease and onDestroy can close it and unblock
  * connect().
  */
 private String pin = ""; private volatile BluetoothSocket connecting; private volatile GpsLink link;
 private Thread worker; private LocationManager locations; private PowerManager.WakeLock wake;
 private ConnectionLease lease; private ScheduledExecutorService timer; private FusedSource fused;
 /**
  * mode is the stored provider choice: 1 gps only, 2 network only, anything else every provider
  * that source maps to a nonzero kind.
  */
 private int mode, generation; private volatile boolean stopped; private volatile String stopReason;
 private boolean registeredReceiver;

 /**
  * Provider on/off changes re-run subscribe so newly available providers get registered.
  */
 private final BroadcastReceiver providers = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) { subscribe(); } };

 @Override public int onStartCommand(Intent intent, int flags, int startId) {
  // The notification's stop action arrives here; setting stopReason makes onDestroy show that
  // message.
  if (intent != null && "stop".equals(intent.getAction())) { stopReason = "Передача остановлена"; stopSelf(); return START_NOT_STICKY; }
  // A start while a worker exists is ignored, so the first pin and generation stay in effect.
  if (worker != null) return START_NOT_STICKY;
  // A null intent or missing extra yields an empty pin, which means pairing with the saved key.
  generation = sequence.incrementAndGet(); stopped = false; pin = intent == null ? "" : intent.getStringExtra("pin"); if (pin == null) pin = "";
  try {
   // Any exception in this block reports its message and stops the service.
   foreground(); running = true; state("Подключение к ГУ…");
   // A partial wake lock keeps the CPU running with the screen off; onDestroy releases it.
   wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SpaceMaps:PhoneGPS"); wake.acquire();
   locations = (LocationManager) getSystemService(LOCATION_SERVICE);
   mode = getSharedPreferences("connection", MODE_PRIVATE).getInt("provider", 0);
   subscribe();
   IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
   // From API 33 the receiver is registered not exported, so other apps cannot send to it; older
   // releases lack that overload.
   if (Build.VERSION.SDK_INT >= 33) registerReceiver(providers, filter, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(providers, filter);
   registeredReceiver = true;
   // Fused fixes are tagged source 3, the same code source gives the "fused" platform provider.
   fused = new FusedSource(); fused.start(this, mode, location -> accept(location, 3));
   // The 10-minute disconnection allowance named in the stop reason.
   lease = new ConnectionLease(SystemClock.elapsedRealtime()); disconnectedRemaining = ConnectionLease.ALLOWANCE;
   // A daemon thread does not hold the process open; it runs both checkLease and the connect
   // timeouts.
   timer = Executors.newSingleThreadScheduledExecutor(task -> { Thread t = new Thread(task, "GpsDeadline"); t.setDaemon(true); return t; });
   timer.scheduleAtFixedRate(this::checkLease, 1, 1, TimeUnit.SECONDS);
   // The worker starts last because transmit uses both the lease and the timer.
   worker = new Thread(this::transmit, "SpaceMapsPhoneSend"); worker.start();
  } catch (Exception error) { state("Не удалось запустить: " + error.getMessage()); stopSelf(); }
  return START_NOT_STICKY;
 }

 private void subscribe() {
  PhoneLocationFacts.start(this);
  // Does nothing before onStartCommand sets locations or after shutdown.
  if (locations == null || stopped) return;
  for (String provider : locations.getAllProviders()) {
   // Example: mode 0 with providers gps, network, passive and fused registers gps, network and
   // fused; passive maps to 0 and is skipped.
   boolean wanted = mode==1 ? LocationManager.GPS_PROVIDER.equals(provider)
    : mode==2 ? LocationManager.NETWORK_PROVIDER.equals(provider) : source(provider)>0;
   if (!wanted || registered.contains(provider)) continue;
   try {
    // The provider is recorded only after the request succeeds, so one that threw, such as on a
    // SecurityException, is retried on the next subscribe.
    locations.requestLocationUpdates(provider, 1000, 0, this); registered.add(provider);
    // The last known fix is fed at once so the pipeline has data before the first update; accept
    // drops a null.
    accept(locations.getLastKnownLocation(provider), source(provider));
   } catch (RuntimeException ignored) {}
  }
 }
 private static int source(String provider) {
  if ("gps".equals(provider)) return 1;
  if ("network".equals(provider)) return 2;
  return "fused".equals(provider) ? 3 : 0;
 }
 private void accept(Location location, int source) {
  // Null and accuracy-less fixes are dropped here, so callers can pass platform results straight
  // through.
  if (stopped || location == null || !location.hasAccuracy()) return;
  PhoneLocationFacts.record(location, source);
  int networkKind = 0;
  // networkKind stays 0 when there are no extras or the lookup throws.
  try { Bundle extras = location.getExtras(); if (extras != null) networkKind = PositionStatus.networkKind(extras.get("networkLocationType")); }
  catch (RuntimeException ignored) {}
  // Current elapsed-realtime milliseconds, the same clock and unit as the sample time, e.g. 5 000
  // 000 000 ns becomes 5000 ms.
  long age = SystemClock.elapsedRealtimeNanos() / 1_000_000L;
  positions.offer(new PositionPipeline.Sample(location.getElapsedRealtimeNanos() / 1_000_000L, location.getTime(), source,
   location.getLatitude(), location.getLongitude(), location.getAccuracy(),
   location.hasAltitude() ? location.getAltitude() : Double.NaN,
   location.hasSpeed() ? location.getSpeed() : Double.NaN, location.hasBearing() ? location.getBearing() : Double.NaN, networkKind), age);
 }

 private void foreground() {
  NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
  manager.createNotificationChannel(new NotificationChannel("gps", "Координаты для SpaceMaps", NotificationManager.IMPORTANCE_LOW));
  Notification notification = new Notification.Builder(this, "gps").setSmallIcon(android.R.drawable.ic_menu_mylocation)
   .setContentTitle("SpaceMaps Phone GPS").setContentText("Передача координат по Bluetooth")
   .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
   .setOngoing(true).addAction(android.R.drawable.ic_menu_close_clear_cancel, "Остановить",
    PendingIntent.getService(this, 1, new Intent(this, SenderService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
   .build();
  if (Build.VERSION.SDK_INT >= 29) startForeground(41, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
  else startForeground(41, notification);
 }

 private void transmit() {
  SharedPreferences store = getSharedPreferences("connection", MODE_PRIVATE);
  while (!stopped) {
   BluetoothSocket socket = null; ScheduledFuture<?> timeout = null; String phase = "подключение";
   try {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter == null || !adapter.isEnabled()) throw new IOException("Включите Bluetooth на телефоне");
    // An empty or malformed stored address makes getRemoteDevice throw; phase is still the connect
    // step, so the loop retries.
    socket = adapter.getRemoteDevice(store.getString("bt_address", "")).createRfcommSocketToServiceRecord(GpsLink.UUID_GPS);
    connecting = socket;
    final BluetoothSocket opening = socket;
    // connect() blocks; closing the socket after 10 seconds makes it throw, so the loop retries.
    timeout = timer.schedule(() -> close(opening), 10, TimeUnit.SECONDS);
    // Checking before and after connect keeps a shutdown from going on to pairing; break still
    // runs the finally block.
    if (stopped) break;
    socket.connect(); timeout.cancel(false);
    if (stopped) break;
    link = new GpsLink(socket.getInputStream(), socket.getOutputStream(), socket);
    // The handshake gets deadline 20, each transmit round deadline 8.
    link.deadline(20);
    phase = "сопряжение";
    // Handshake: magic plus a flag telling whether a code follows; a reply of 0 proceeds, 1 and
    // any other value raise different messages.
    link.out.writeInt(PairWire.MAGIC); link.out.writeByte(pin.isEmpty() ? 0 : 1); link.out.flush();
    int decision = link.in.readInt();
    if (decision != 0) throw new IOException(decision == 1 ? "Получите новый код на ГУ" : "Сначала подключите телефон по коду");
    byte[] key = pin.isEmpty()
     ? LocationWire.key(store.getString("paired_key_v3", ""))
     : PairWire.exchange(link.in, link.out, pin, false);
    byte[] session = LocationWire.clientHello(link.in, key); LocationWire.clientAck(link.out, key, session);
    if (link.in.readInt() != PairWire.MAGIC) throw new IOException("ГУ не подтвердило подключение");
    // The key is saved synchronously only after the head unit confirms; clearing pin makes
    // reconnects use the saved key. A failed save still counts as pairing and stops the service.
    if (!pin.isEmpty()) { if (!store.edit().putString("paired_key_v3", PairWire.encode(key)).commit()) throw new IOException("Не удалось сохранить сопряжение"); pin=""; }
    // This local shadows the static counter and numbers fixes on this connection from 1;
    // heartbeats do not advance it, so checkAck gets the last fix number, 0 before any.
    long sequence = 0; phase = "передача";
    while (!stopped) {
     link.deadline(8); long now = SystemClock.elapsedRealtimeNanos() / 1_000_000L;
     PositionPipeline.Sample point = positions.current(now);
     if (point == null) LocationWire.heartbeat(link.out, key, session);
     else { LocationWire.Fix fix = point.wire(++sequence, now); PhoneLocationFacts.attach(fix); LocationWire.send(link.out, fix, key, session); }
     LocationWire.checkAck(link.in, key, session, sequence);
     // When the lease does not acknowledge, checkLease runs at once and the inner loop exits.
     if (!lease.acknowledged(SystemClock.elapsedRealtime())) { checkLease(); break; }
     state("Bluetooth · подключено\n" + PositionStatus.text(point, positions.lastKnown(), now) + (fused == null ? "" : "\n" + fused.status()));
     Thread.sleep(1000);
    }
    link.close(); link = null; close(socket); socket = null;
   } catch (InterruptedException e) { Thread.currentThread().interrupt(); break;
   } catch (Exception error) {
    // After shutdown, errors from closed sockets are expected, so the loop ends without touching
    // status.
    if (stopped) break; state("Bluetooth: " + error.getMessage());
    // A pairing failure needs a new code from the user, so retrying is pointless.
    if ("сопряжение".equals(phase)) { state("Проверьте код и нажмите «Начать передачу».\n" + error.getMessage()); stopSelf(); break; }
   } finally {
    // Runs on every exit, including break; close tolerates null sockets.
    if (timeout != null) timeout.cancel(false); GpsLink current = link; link = null; if (current != null) current.close(); close(socket); connecting = null;
   }
   // Waits 3.5 seconds between reconnects; an interrupt from checkLease or onDestroy ends the
   // loop.
   if (!stopped) try { Thread.sleep(3500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
  }
 }

 private void checkLease() {
  ConnectionLease active = lease; if (stopped || active == null) return;
  long now = SystemClock.elapsedRealtime(); disconnectedRemaining = active.remaining(now);
  if (!active.expired(now)) return;
  // stopped is set before closing so the worker's resulting exceptions take the stopped branch.
  stopped = true; stopReason = "Передача остановлена: нет связи с ГУ 10 минут";
  if (sequence.get() == generation) status = stopReason;
  GpsLink current = link; if (current != null) current.close(); close(connecting);
  // stopSelf is posted to the main thread because this runs on the timer or worker thread.
  if (worker != null) worker.interrupt(); main.post(this::stopSelf);
 }
 private void state(String value) { if (!stopped && sequence.get() == generation) status = value; }
 private static void close(BluetoothSocket socket) { if (socket != null) try { socket.close(); } catch (IOException ignored) {} }

 /**
  * A null location gives source 0 and is dropped by accept.
  */
 @Override public void onLocationChanged(Location location) { accept(location, source(location == null ? null : location.getProvider())); }
 @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
 @Override public void onProviderEnabled(String provider) { subscribe(); }
 @Override public void onProviderDisabled(String provider) { positions.disabled(source(provider)); }
 @Override public IBinder onBind(Intent intent) { return null; }
 @Override public void onDestroy() {
  PhoneLocationFacts.stop();
  // stopped goes first so loops and callbacks quit; clearing the handler drops a stopSelf posted
  // by checkLease.
  stopped = true; main.removeCallbacksAndMessages(null); if (worker != null) worker.interrupt();
  if (timer != null) timer.shutdownNow(); GpsLink current = link; if (current != null) current.close(); close(connecting);
  if (fused != null) fused.close(); if (registeredReceiver) try { unregisterReceiver(providers); } catch (RuntimeException ignored) {}
  if (locations != null) try { locations.removeUpdates(this); } catch (RuntimeException ignored) {}
  if (wake != null && wake.isHeld()) wake.release();
  // A stop reason wins; otherwise connecting or connected text becomes a plain stopped message,
  // while an error message is kept.
  if (sequence.get() == generation) {
   running=false; disconnectedRemaining=0; if (stopReason != null) status = stopReason;
   else if (status.startsWith("Bluetooth · подключено") || status.startsWith("Подключение к")) status = "Передача остановлена";
  }
  stopForeground(true); super.onDestroy();
 }
}
