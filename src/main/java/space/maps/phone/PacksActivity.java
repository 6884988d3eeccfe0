/*
 * A single activity lets the user choose, or receive through share and open-with intents, a voice
 * archive, a cursor image or 3D model, or a camera database file, and sends it to the ГУ through
 * PackSender. Picker results go through onActivityResult, and incoming intents go through handle.
 * Voice and camera files are sent straight from their URI, while cursor bytes are first read into
 * memory and shown in a preview. The preview is built by CursorBuild on a worker thread, and a
 * sequence counter discards stale builds. Every send runs on its own thread, first asks for
 * BLUETOOTH_CONNECT if needed, and the busy flag together with the actions list locks all buttons
 * until the result is posted back to the main thread.
 */
package space.maps.phone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import space.maps.VoiceKeys;
import space.maps.cursor.AndroidImages;
import space.maps.cursor.CursorBuild;
import space.maps.cursor.Images;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static space.maps.phone.PacksCard.BG;
import static space.maps.phone.PacksCard.BLUE;
import static space.maps.phone.PacksCard.CARD;
import static space.maps.phone.PacksCard.MUTED;
import static space.maps.phone.PacksCard.SECONDARY;
import static space.maps.phone.PacksCard.TEXT;

/**
 * Страница передачи на ГУ голоса навигатора, курсора и базы камер iGO.
 * Файлы можно выбрать здесь или прислать через «Поделиться» / «Открыть с помощью».
 */
public final class PacksActivity extends Activity {
	// типы файлов базы камер для выбора
	static final String[] CAMERA_MIMES = {
			"text/plain", "text/csv", "text/comma-separated-values",
			"application/zip", "application/x-zip-compressed",
			"application/octet-stream"};

	// вид архива, который определяет zipKind
	static final int VOICE = 0;
	/**
	 * zipKind falls back to VOICE, so an archive is only treated as CAMERAS when it holds text or
	 * CSV entries and no sound or voice.json entry.
	 */
	static final int CAMERAS = 1;
	// пределы размера файлов
	static final long VOICE_MAX = 160L << 20;
	/**
	 * 16L << 20 is 16 MiB, the cap passed to readAll when cursor bytes are loaded into memory.
	 */
	static final long CURSOR_MAX = 16L << 20;

	/**
	 * The labels pair index by index with SIZE_VALUES, because a pill's index is used directly
	 * into SIZE_VALUES, so both arrays must keep the same length and order.
	 */
	private static final String[] SIZES = {"75 %", "100 %", "125 %", "150 %", "200 %"};
	private static final float[] SIZE_VALUES = {0.75f, 1f, 1.25f, 1.5f, 2f};

	/**
	 * Worker threads post every view change through this main-looper handler, because views may
	 * only be touched on the UI thread.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Holds each button made by button() on the current page; page() clears it, and send disables
	 * and re-enables all of them as a group.
	 */
	private final List<Button> actions = new ArrayList<>();
	private ScrollView scroll;
	private LinearLayout body;
	private TextView result;
	private TextView head;
	private ProgressBar bar;
	/**
	 * True while the help page is shown, so that back and new intents first rebuild the main page.
	 */
	private boolean help;
	/**
	 * Set on the UI thread for the whole run of a send thread; while it is set, send returns at
	 * once and the cursor send button stays disabled.
	 */
	private boolean busy;
	/**
	 * Holds a send to replay once BLUETOOTH_CONNECT is granted; a newer request overwrites it.
	 */
	private Runnable pending;

	// карточки, куда добавляются кнопки отправки присланных файлов
	private LinearLayout voiceCard;
	/**
	 * Both card fields are replaced on each mainPage call, so offer buttons always attach to the
	 * cards on the visible page.
	 */
	private LinearLayout camerasCard;
	// добавлять базу камер к имеющейся на ГУ вместо замены
	private boolean camerasAdd;

	// блок превью для выбранного курсора
	private byte[] cursorData;
	/**
	 * cursorData and cursorName are kept across page switches, so returning from help shows the
	 * same preview again.
	 */
	private String cursorName;
	private LinearLayout cursorBox;
	private CursorPreview preview;
	private ImageView snippetView;
	private TextView cursorInfo;
	/**
	 * Multiplier relative to the normal cursor: 1 means 100 %, and it is only ever set to a
	 * SIZE_VALUES entry.
	 */
	private float cursorSize = 1f;
	/**
	 * Degrees in steps of 90, always one of 0, 90, 180 or 270.
	 */
	private int cursorRotation;
	/**
	 * Kept between showCursor rebuilds so typed text survives; loadCursor sets it to null so a new
	 * file gets its default title.
	 */
	private EditText cursorTitle;
	/**
	 * True only after the latest preview build succeeded; send reads it to restore the cursor send
	 * button.
	 */
	private boolean previewOk;
	/**
	 * Incremented on each rebuild; a finished build applies its result only if this still equals
	 * its own number.
	 */
	private int buildSeq;

	/**
	 * Rounds to whole pixels, e.g. 14 dp at density 2.75 gives 38.5, which rounds to 39 px.
	 */
	private int dpToPx(float dp) {
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	/**
	 * Adds a full-width text line to the given container and returns it, so callers can keep it
	 * for later updates.
	 */
	private TextView text(LinearLayout into, String content, int size, int color, boolean bold) {
		TextView view = new TextView(this);
		view.setText(content);
		view.setTextSize(size);
		view.setTextColor(color);
		if (bold) {
			view.setTypeface(null, Typeface.BOLD);
		}
		view.setPadding(0, dpToPx(3), 0, dpToPx(3));
		view.setLineSpacing(dpToPx(2), 1f);
		into.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		return view;
	}

	/**
	 * Each card is a vertical rounded block with a 10 dp gap above it, and sections put their
	 * content into the returned layout.
	 */
	private LinearLayout card(LinearLayout into) {
		LinearLayout card = new LinearLayout(this);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(12));
		card.setBackground(PacksCard.bg(CARD, 18, this));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		lp.topMargin = dpToPx(10);
		into.addView(card, lp);
		return card;
	}

	/**
	 * Primary buttons use dark text on blue, others light text on the secondary colour; each one
	 * is also registered in actions so send can lock it.
	 */
	private Button button(LinearLayout into, String caption, boolean primary, View.OnClickListener click) {
		Button view = new Button(this);
		view.setText(caption);
		view.setAllCaps(false);
		view.setTextSize(15);
		view.setTextColor(primary ? BG : TEXT);
		view.setBackground(PacksCard.bg(primary ? BLUE : SECONDARY, 12, this));
		view.setMinHeight(dpToPx(48));
		view.setMinimumHeight(dpToPx(48));
		view.setPadding(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(8));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		lp.topMargin = dpToPx(6);
		into.addView(view, lp);
		view.setOnClickListener(click);
		actions.add(view);
		return view;
	}

	@Override
	protected void onCreate(Bundle state) {
		// mainPage must run before handle, because handle needs result, voiceCard and camerasCard
		// to exist.
		super.onCreate(state);
		getWindow().setStatusBarColor(BG);
		getWindow().setNavigationBarColor(BG);
		scroll = new ScrollView(this);
		scroll.setBackgroundColor(BG);
		setContentView(scroll);
		mainPage();
		handle(getIntent());
	}

	private void page() {
		// Old buttons are thrown away with the old body, so the list is cleared to stop send from
		// toggling views that are no longer shown.
		actions.clear();
		body = new LinearLayout(this);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(24));
		scroll.removeAllViews();
		scroll.addView(body);
		// Each new page starts scrolled to the top.
		scroll.scrollTo(0, 0);
	}

	private void mainPage() {
		help = false;
		page();
		text(body, "Голоса, курсор и камеры для Карт", 22, TEXT, true);

		LinearLayout pair = card(body);
		// Left empty here and filled by refreshHead from the stored pairing state.
		head = text(pair, "", 15, TEXT, true);
		text(pair,
				"Карты SpaceMaps на ГУ должны быть открыты. ГУ и сопряжение — те же, "
						+ "что для передачи GPS (главный экран приложения).",
				13, MUTED, false);
		bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		bar.setMax(100);
		bar.setVisibility(View.GONE);
		pair.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		result = text(pair, "", 14, BLUE, false);
		result.setVisibility(View.GONE);

		LinearLayout voice = card(body);
		voiceCard = voice;
		text(voice, "Голос навигатора", 16, TEXT, true);
		button(voice, "Выбрать архив голоса (.zip)", true, v -> pick(PICK_VOICE,
				new String[]{"application/zip", "application/x-zip-compressed",
						"application/octet-stream"}));
		text(voice,
				"После передачи голос выбирается в Картах: Настройки → Все настройки → "
						+ "Голосовые подсказки → Голос. Как собрать свой голос — в «Справке».",
				13, MUTED, false);

		LinearLayout cursor = card(body);
		text(cursor, "Курсор навигации", 16, TEXT, true);
		button(cursor, "Выбрать картинку или 3D-модель", true, v -> pick(PICK_CURSOR,
				new String[]{"image/png", "image/jpeg", "image/webp", "model/gltf-binary",
						"application/octet-stream"}));
		cursorBox = new LinearLayout(this);
		cursorBox.setOrientation(LinearLayout.VERTICAL);
		cursor.addView(cursorBox, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		// Cursor bytes survive page switches, so the preview is rebuilt here after returning from
		// help.
		if (cursorData != null) {
			showCursor();
		}
		// The reset request carries an empty payload; the item type alone asks the ГУ to switch
		// back to the standard cursor.
		button(cursor, "Включить стандартный курсор Карт", false, v -> send(
				Collections.singletonList(new PackSender.Item("cursor_reset",
						"Стандартный курсор", null, () -> new ByteArrayInputStream(new byte[0])))));
		text(cursor,
				"Курсор появится в меню курсоров Карт (Настройки → Курсор, раздел "
						+ "«Доступные») и включится сразу, без перезапуска Карт.",
				13, MUTED, false);

		LinearLayout speedCameras = card(body);
		camerasCard = speedCameras;
		text(speedCameras, "База камер (iGO)", 16, TEXT, true);
		button(speedCameras, "Выбрать файл базы iGO (.txt, .csv, .zip)", true,
				v -> pick(PICK_CAMERAS, CAMERA_MIMES));
		CheckBox add = new CheckBox(this);
		add.setText("Добавить к базе на ГУ (иначе прежняя база заменяется)");
		add.setTextSize(14);
		add.setTextColor(TEXT);
		add.setButtonTintList(ColorStateList.valueOf(BLUE));
		// Restored from the field, so the choice persists when the page is rebuilt.
		add.setChecked(camerasAdd);
		add.setOnCheckedChangeListener((b, checked) -> camerasAdd = checked);
		LinearLayout.LayoutParams lpAdd =
				new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		lpAdd.topMargin = dpToPx(4);
		speedCameras.addView(add, lpAdd);
		text(speedCameras,
				"База в формате iGO: speedcam.txt со speedcamonline.ru, «iGO расширенный» "
						+ "с mapcam.info или выгрузка openspeedcam.net. Скачайте её на телефон "
						+ "и выберите здесь (или «Поделиться» из браузера или «Файлов»). "
						+ "ГУ проверит файл и ответит, сколько в нём камер. "
						+ "На ГУ: Настройки SpaceMaps → Камеры контроля → "
						+ "«База камер из файла (iGO)».",
				13, MUTED, false);

		LinearLayout help = card(body);
		text(help, "Справка", 16, TEXT, true);
		text(help,
				"Какими должны быть архив голоса, картинка и 3D-модель курсора, база камер: "
						+ "форматы, размеры, имена папок.",
				13, MUTED, false);
		button(help, "Открыть справку", false, v -> helpPage());

		refreshHead();
	}

	/**
	 * Request codes for the three pickers; they must differ from each other and from
	 * BLUETOOTH_PERMISSION_REQUEST, since the callbacks dispatch on them.
	 */
	private static final int PICK_VOICE = 11;
	private static final int PICK_CURSOR = 12;
	private static final int PICK_CAMERAS = 13;

	@Override
	public void onBackPressed() {
		if (help) {
			mainPage();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// If the help page is showing, voiceCard and camerasCard point to detached cards, so the
		// main page is rebuilt before handle adds an offer button.
		super.onNewIntent(intent);
		setIntent(intent);
		if (help) {
			mainPage();
		}
		handle(intent);
	}

	@Override
	protected void onResume() {
		// The head line belongs to the main page, so it is only refreshed there; this picks up
		// pairing done on another screen.
		super.onResume();
		if (!help) {
			refreshHead();
		}
	}

	private void refreshHead() {
		// head is null until the first mainPage call has built the view.
		if (head == null) {
			return;
		}
		String gu = PackSender.prefs(this).getString("bt_name", "");
		head.setText(PackSender.ready(this)
				? "ГУ: " + (gu.isEmpty() ? "выбрано" : gu) + " · сопряжено"
				: "Сначала на главном экране выберите ГУ и выполните сопряжение кодом");
		// Amber text marks the state where no ГУ is paired yet.
		head.setTextColor(PackSender.ready(this) ? TEXT : 0xFFFFB547);
	}

	/**
	 * Routes a shared or opened URI by MIME type and then by file name: images and .glb go to the
	 * cursor preview, and text, .txt and .csv become a camera offer. Anything else is inspected as
	 * an archive on a worker thread. For example, "speedcam.txt" shared as
	 * application/octet-stream matches the .txt test and is offered as cameras.
	 */
	private void handle(Intent intent) {
		if (intent == null) {
			return;
		}
		Uri uri = null;
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			uri = intent.getData();
		}
		if (uri == null) {
			return;
		}
		String name = name(uri);
		String type = intent.getType() == null ? "" : intent.getType();
		String lower = name.toLowerCase(Locale.ROOT);
		if (type.startsWith("image/") || type.equals("model/gltf-binary")
				|| lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")
				|| lower.endsWith(".webp") || lower.endsWith(".glb")) {
			loadCursor(uri, name);
		} else if (type.startsWith("text/") || lower.endsWith(".txt") || lower.endsWith(".csv")) {
			// текстовый файл — база камер iGO
			offerCameras(uri, name);
		} else {
			// остальное считаем архивом: камеры это или голос, решаем по содержимому
			show(true, "Смотрю, что в «" + name + "»…");
			// A final copy of the URI for the lambda; the worker reopens the stream itself,
			// because reading the archive can take time.
			Uri kept = uri;
			new Thread(() -> {
				int kind = zipKind(kept);
				main.post(() -> {
					if (kind == CAMERAS) {
						offerCameras(kept, name);
					} else {
						offerVoice(kept, name);
					}
				});
			}, "SpaceMaps-zip-kind").start();
		}
		// Replaces the stored intent so later getIntent calls no longer carry the handled URI; the
		// archive worker already holds its own copy.
		setIntent(new Intent());
	}

	private void offerVoice(Uri uri, String name) {
		// The file is not sent yet; an extra button lets the user confirm the send.
		show(true, "Голос «" + name + "» — отправить на ГУ?");
		Button accept = button(voiceCard, "Отправить голос «" + name + "»", true,
				v -> sendVoice(uri, name));
		// button() appends to the end of the card and registers in actions; moving the button to
		// index 1 puts it right under the card title. Each call adds a new button.
		voiceCard.removeView(accept);
		voiceCard.addView(accept, 1);
	}

	private void offerCameras(Uri uri, String name) {
		show(true, "База камер «" + name + "» — отправить на ГУ?");
		Button accept = button(camerasCard, "Отправить базу «" + name + "»", true,
				v -> sendCameras(uri, name));
		camerasCard.removeView(accept);
		camerasCard.addView(accept, 1);
	}

	/**
	 * An unreadable or null stream counts as VOICE, so the file goes to offerVoice, and sendVoice
	 * then reports the read error or the missing ZIP signature.
	 */
	private int zipKind(Uri uri) {
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			return in == null ? VOICE : zipKind(in);
		} catch (IOException | RuntimeException ex) {
			return VOICE;
		}
	}

	/** Архив с voice.json или звуками — голос; иначе при .txt/.csv внутри — камеры.
	 * Просматривается не больше 5000 записей. */
	static int zipKind(InputStream in) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		int kind = VOICE;
		int count = 0;
		// The count is checked after getNextEntry, so the scan stops once 5000 entries have been
		// looked at.
		for (ZipEntry entry; (entry = zip.getNextEntry()) != null && count < 5000; count++) {
			String entryName = entry.getName().toLowerCase(Locale.ROOT);
			if (entryName.endsWith("voice.json")
					|| entryName.matches(".*\\.(mp3|wav|ogg|opus|m4a|aac|flac)$")) {
				return VOICE;
			}
			if (entryName.endsWith(".txt") || entryName.endsWith(".csv")) {
				kind = CAMERAS;
			}
		}
		return kind;
	}

	private void pick(int request, String[] mimes) {
		start(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
				.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, mimes), request);
	}

	private void start(Intent intent, int request) {
		try {
			// A RuntimeException here covers the case where no activity can handle the
			// open-document intent.
			startActivityForResult(intent, request);
		} catch (RuntimeException ex) {
			show(false, "Не удалось открыть выбор файла: " + ex.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int request, int code, Intent data) {
		super.onActivityResult(request, code, data);
		// Cancelled picks or results without a URI are ignored silently.
		if (code != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		Uri uri = data.getData();
		if (request == PICK_VOICE) {
			// Voice and camera files are sent straight away, while a cursor first goes to the
			// preview, where the user sets size, rotation and title.
			sendVoice(uri, name(uri));
		} else if (request == PICK_CURSOR) {
			loadCursor(uri, name(uri));
		} else if (request == PICK_CAMERAS) {
			sendCameras(uri, name(uri));
		}
	}

	private void sendVoice(Uri uri, String name) {
		// голос принимается только ZIP-архивом: проверяем сигнатуру «PK»
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			byte[] head = new byte[4];
			// This needs the first read to return at least 4 bytes, starting with 'P' 'K'; a null
			// stream is reported the same way as a non-ZIP file.
			if (in == null || in.read(head) < 4 || head[0] != 'P' || head[1] != 'K') {
				show(false, "«" + name + "» — не ZIP-архив. Голос передаётся архивом .zip "
						+ "с папками-фрагментами (см. «Справку»).");
				return;
			}
		} catch (IOException | RuntimeException ex) {
			show(false, "Файл не читается: " + ex.getMessage());
			return;
		}
		send(Collections.singletonList(
				item("voice", uri, name.toLowerCase(Locale.ROOT).endsWith(".zip")
						? name : name + ".zip", null)));
	}

	private void sendCameras(Uri uri, String name) {
		String lower = name.toLowerCase(Locale.ROOT);
		// The extension check ignores case, so "SPEEDCAM.TXT" skips the signature probe.
		if (!lower.endsWith(".txt") && !lower.endsWith(".csv") && !lower.endsWith(".zip")) {
			// без известного расширения: ZIP узнаём по сигнатуре, иначе считаем текстом
			try (InputStream in = getContentResolver().openInputStream(uri)) {
				byte[] head = new byte[2];
				boolean zip = in != null && in.read(head) == 2 && head[0] == 'P' && head[1] == 'K';
				// For example, "export" starting with PK is sent as "export.zip", and any other
				// content as "export.txt", so the name tells the ГУ the format.
				name += zip ? ".zip" : ".txt";
			} catch (IOException | RuntimeException ex) {
				show(false, "Файл не читается: " + ex.getMessage());
				return;
			}
		}
		JSONObject params = new JSONObject();
		try {
			// The checkbox state is read when the send starts, so toggling it later does not
			// change a send already started.
			params.put("mode", camerasAdd ? "add" : "replace");
		} catch (JSONException ignored) {
		}
		send(Collections.singletonList(item("cameras", uri, name, params)));
	}

	private PackSender.Item item(String type, Uri uri, String name, JSONObject params) {
		// The supplier opens a fresh stream each time it is called, at send time rather than now,
		// and turns a null stream into an IOException.
		return new PackSender.Item(type, name, params, () -> {
			InputStream in = getContentResolver().openInputStream(uri);
			if (in == null) {
				throw new IOException("файл недоступен");
			}
			return in;
		});
	}

	private String name(Uri uri) {
		// Asks the provider for the display name first; a failed or empty query falls through to
		// the URI path.
		try (Cursor cursor = getContentResolver().query(uri,
				new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
				return cursor.getString(0);
			}
		} catch (RuntimeException ignored) {
		}
		String last = uri.getLastPathSegment();
		// Keeps the part after the last '/', e.g. a segment "primary:Download/cams.txt" gives
		// "cams.txt"; with no segment the name is "файл".
		return last == null ? "файл" : last.substring(last.lastIndexOf('/') + 1);
	}

	private void loadCursor(Uri uri, String name) {
		// The read runs off the UI thread; only the finished byte array is handed back through
		// main.
		show(true, "Читаю «" + name + "»…");
		new Thread(() -> {
			try (InputStream in = getContentResolver().openInputStream(uri)) {
				if (in == null) {
					throw new IOException("файл недоступен");
				}
				// Reads the whole file into memory and throws once it grows past CURSOR_MAX.
				byte[] data = readAll(in, CURSOR_MAX);
				main.post(() -> {
					cursorData = data;
					cursorName = name;
					// A new file resets size, rotation and title, so settings from the previous
					// cursor do not carry over.
					cursorSize = 1f;
					cursorRotation = 0;
					cursorTitle = null;
					showCursor();
					// Hides the "reading" status, since the preview area now shows progress
					// itself.
					result.setVisibility(View.GONE);
				});
			} catch (IOException | RuntimeException ex) {
				// The exception is captured by the posted lambda; its message is shown in red on
				// the UI thread.
				main.post(() -> show(false, "Файл не читается: " + ex.getMessage()));
			}
		}, "SpaceMaps-cursor-read").start();
	}

	private void showCursor() {
		// The whole box is rebuilt on each call, so the fields for its views are reassigned below.
		cursorBox.removeAllViews();
		// Reads the title from the old EditText before it is replaced, so text typed before a page
		// switch is kept.
		String defaultTitle = cursorTitle != null ? cursorTitle.getText().toString()
				: defaultTitle(cursorName);
		text(cursorBox, "Название в меню Карт", 13, MUTED, false);
		cursorTitle = new EditText(this);
		cursorTitle.setText(defaultTitle);
		cursorTitle.setTextColor(TEXT);
		cursorTitle.setSingleLine(true);
		cursorTitle.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		cursorTitle.setBackground(PacksCard.bg(SECONDARY, 10, this));
		cursorTitle.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
		cursorBox.addView(cursorTitle, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		// превью на дороге, справа — значок для меню Карт
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams lpRow =
				new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		lpRow.topMargin = dpToPx(8);
		cursorBox.addView(row, lpRow);

		preview = new CursorPreview();
		// Weight 1 with zero width lets the preview take all space left by the 96 dp icon column.
		row.addView(preview, new LinearLayout.LayoutParams(0, dpToPx(220), 1f));

		LinearLayout small = new LinearLayout(this);
		small.setOrientation(LinearLayout.VERTICAL);
		small.setGravity(Gravity.CENTER_HORIZONTAL);
		LinearLayout.LayoutParams lpSmall =
				new LinearLayout.LayoutParams(dpToPx(96), WRAP_CONTENT);
		lpSmall.leftMargin = dpToPx(8);
		row.addView(small, lpSmall);
		snippetView = new ImageView(this);
		snippetView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		snippetView.setBackground(PacksCard.bg(0xFF2D3A52, 14, this));
		small.addView(snippetView, new LinearLayout.LayoutParams(dpToPx(80), dpToPx(80)));
		TextView caption = new TextView(this);
		caption.setText("значок в меню Карт");
		caption.setTextSize(11);
		caption.setTextColor(MUTED);
		caption.setGravity(Gravity.CENTER);
		small.addView(caption, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

		cursorInfo = text(cursorBox, "Готовлю превью…", 13, MUTED, false);
		text(cursorBox, "Нос модели (верх картинки) должен смотреть вверх — по направлению "
				+ "движения. Размер — относительно обычного курсора.", 12, MUTED, false);

		LinearLayout sizes = new LinearLayout(this);
		sizes.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lpSizes =
				new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		lpSizes.topMargin = dpToPx(6);
		cursorBox.addView(sizes, lpSizes);
		TextView[] pills = new TextView[SIZES.length];
		for (int i = 0; i < SIZES.length; i++) {
			TextView pill = new TextView(this);
			pill.setText(SIZES[i]);
			pill.setGravity(Gravity.CENTER);
			pill.setTextSize(14);
			pill.setMinHeight(dpToPx(42));
			pills[i] = pill;
			final int n = i;
			pill.setOnClickListener(v -> {
				cursorSize = SIZE_VALUES[n];
				mark(pills, n);
				preview.invalidate();
			});
			LinearLayout.LayoutParams lp =
					new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
			if (i > 0) {
				lp.leftMargin = dpToPx(4);
			}
			sizes.addView(pill, lp);
		}
		// Defaults to index 1, which is 100 %; the float tolerance finds the pill that matches the
		// current cursorSize.
		int current = 1;
		for (int i = 0; i < SIZE_VALUES.length; i++) {
			if (Math.abs(SIZE_VALUES[i] - cursorSize) < 0.01f) {
				current = i;
			}
		}
		mark(pills, current);

		Button rotate = button(cursorBox, "Повернуть на 90°", false, v -> {
			// Cycles 0, 90, 180, 270 and back to 0; each turn starts a new build, because rotation
			// changes the built bitmaps.
			cursorRotation = (cursorRotation + 90) % 360;
			rebuild();
		});
		// отправка доступна только после удачно построенного превью
		previewOk = false;
		Button send = button(cursorBox, "Отправить курсор на ГУ", true, v -> {
			JSONObject params = new JSONObject();
			try {
				params.put("size", cursorSize)
						.put("rotation", cursorRotation)
						.put("title", cursorTitle.getText().toString().trim());
			} catch (JSONException ignored) {
			}
			// Captures the bytes and name at click time, so choosing another file during the send
			// does not change the item.
			byte[] data = cursorData;
			String name = cursorName;
			send(Collections.singletonList(new PackSender.Item("cursor", name, params,
					() -> new ByteArrayInputStream(data))));
		});
		// The tags let rebuild and send find these buttons inside cursorBox after the box has been
		// rebuilt.
		rotate.setTag("rotate");
		send.setTag("send");
		send.setEnabled(false);
		rebuild();
	}

	/**
	 * Highlights only the selected pill in blue and resets every other one to the secondary
	 * colour.
	 */
	private void mark(TextView[] pills, int selected) {
		for (int i = 0; i < pills.length; i++) {
			pills[i].setBackground(PacksCard.bg(i == selected ? BLUE : SECONDARY, 10, this));
			pills[i].setTextColor(i == selected ? BG : TEXT);
		}
	}

	/** Имя по умолчанию в меню курсоров Карт: имя файла без расширения,
	 * подчёркивания заменены пробелами, не длиннее 40 символов. */
	static String defaultTitle(String fileName) {
		String name = fileName == null ? "" : fileName;
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		String title = name.replace('_', ' ').trim();
		if (title.isEmpty()) {
			title = "Мой курсор";
		} else if (title.length() > 40) {
			title = title.substring(0, 40);
		}
		return title;
	}

	private void rebuild() {
		// Captures the sequence number, bytes and rotation now, so later taps cannot change what
		// this thread builds.
		int seq = ++buildSeq;
		byte[] data = cursorData;
		int rotation = cursorRotation;
		if (cursorInfo != null) {
			cursorInfo.setText("Готовлю превью…");
		}
		new Thread(() -> {
			Bitmap view = null;
			Bitmap snippet = null;
			boolean ok = false;
			String summary;
			try {
				CursorBuild.Result built =
						CursorBuild.build(data, 1f, rotation, AndroidImages.INSTANCE);
				view = bitmap(built.view);
				snippet = bitmap(built.snippet);
				summary = (built.model
						? "3D-модель · треугольников: " + built.triangles + " · поворот " + rotation + "°"
						: "Картинка · поворот " + rotation + "°");
				ok = true;
			} catch (CursorBuild.Bad bad) {
				// A Bad message is shown to the user unchanged; other failures, including running
				// out of memory, are shown with a prefix.
				summary = bad.getMessage();
			} catch (OutOfMemoryError | RuntimeException bad) {
				summary = "Не удалось построить превью: " + bad;
			}
			boolean eligible = ok;
			Bitmap viewPic = view;
			Bitmap snip = snippet;
			String line = summary;
			main.post(() -> {
				// выбрали другой файл или повернули ещё — это уже не наше
				if (seq != buildSeq || preview == null) {
					return;
				}
				previewOk = eligible;
				preview.set(viewPic);
				snippetView.setImageBitmap(snip);
				cursorInfo.setText(line);
				cursorInfo.setTextColor(eligible ? MUTED : 0xFFFF8A80);
				View send = cursorBox.findViewWithTag("send");
				if (send != null) {
					// The button stays disabled while a send runs, even if the build succeeded;
					// send restores it from previewOk when done.
					send.setEnabled(eligible && !busy);
				}
			});
		}, "SpaceMaps-cursor-preview").start();
	}

	/**
	 * Wraps the packed ARGB pixels in an ARGB_8888 bitmap; a null image gives null, which draws
	 * nothing.
	 */
	private static Bitmap bitmap(Images.Argb image) {
		return image == null ? null
				: Bitmap.createBitmap(image.px, image.width, image.height, Bitmap.Config.ARGB_8888);
	}

	/** Превью курсора на схематичной дороге. */
	final class CursorPreview extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		private final Path path = new Path();
		private Bitmap cursor;

		CursorPreview() {
			super(PacksActivity.this);
		}

		void set(Bitmap bitmap) {
			cursor = bitmap;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int w = getWidth();
			int h = getHeight();
			float density = getResources().getDisplayMetrics().density;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xFF20242C);
			canvas.drawRect(0, 0, w, h, paint);
			// трапеция асфальта — к горизонту, как из кабины
			paint.setColor(0xFF3A404B);
			path.reset();
			path.moveTo(w * 0.40f, 0);
			path.lineTo(w * 0.60f, 0);
			path.lineTo(w * 0.80f, h);
			path.lineTo(w * 0.20f, h);
			path.close();
			canvas.drawPath(path, paint);
			// разделитель полос, пунктиром
			paint.setColor(0x88FFFFFF);
			// Dashes repeat every 28 dp, each 14 dp long and 3 dp wide.
			for (int y = 0; y < h; y += Math.round(28 * density)) {
				canvas.drawRect(w / 2f - 1.5f * density, y, w / 2f + 1.5f * density,
						y + 14 * density, paint);
			}
			if (cursor != null) {
				// курсор по центру на 62 % высоты; размер от той же доли, не больше 110 % высоты
				float size = Math.min(cursorSize * (h * 0.62f), h * 1.1f);
				float cy = h * 0.62f;
				canvas.drawBitmap(cursor, null,
						new RectF(w / 2f - size / 2, cy - size / 2, w / 2f + size / 2, cy + size / 2),
						paint);
			}
		}
	}

	private void helpPage() {
		// Setting help lets back and new intents know they must rebuild the main page.
		help = true;
		page();
		text(body, "Справка", 22, TEXT, true);
		LinearLayout card = card(body);
		text(card, "Свой голос навигатора", 17, TEXT, true);
		text(card, "Карты собирают фразу из коротких кусочков: «через» + «триста» + «метров» "
				+ "+ «поверните направо». Голос — это ZIP-архив, в котором на каждый "
				+ "кусочек (фрагмент) своя папка со звуком.", 14, TEXT, false);
		text(card, "• Имя папки — ключ фрагмента из списка ниже, например Over, 300, Meters, "
				+ "TurnRight, RouteFinished.\n"
				+ "• В папке — один или несколько звуков: Over/0.mp3, RouteFinished/0.mp3, "
				+ "RouteFinished/1.mp3. Если звуков несколько, Карты выбирают случайный.\n"
				+ "• Форматы звука: MP3 (лучше всего: 48 кГц, моно, 64 кбит/с — как у штатной Алисы), "
				+ "а также WAV, OGG, OPUS, M4A, AAC, FLAC.\n"
				+ "• Тишину в начале и в конце записи обрежьте: фрагменты звучат подряд, без пауз.\n"
				+ "• Можно положить voice.json с названием голоса: "
				+ "{\"title\": \"Мой голос\", \"author\": \"Имя\", \"version\": \"1\"}. "
				+ "Без него название — имя архива.\n"
				+ "• durations.json не нужен: длительности посчитаются при установке.\n"
				+ "• Если для фразы нет хотя бы одного фрагмента, Карты скажут её целиком "
				+ "штатным голосом.\n"
				+ "• Ограничения: архив до 120 МБ, до 1500 файлов, один звук до 4 МБ. "
				+ "Имена файлов — латиницей или кириллицей, архив — обычный ZIP.",
				13, MUTED, false);
		text(card,
				"Выбор голоса: Карты → Настройки → Все настройки → Голосовые подсказки → Голос. "
						+ "Состояние и удаление: Настройки SpaceMaps → Голоса навигатора.",
				13, BLUE, false);
		LinearLayout cursor = card(body);
		text(cursor, "Свой курсор", 17, TEXT, true);
		text(cursor, "Картинка", 15, TEXT, true);
		text(cursor, "• PNG с прозрачным фоном (лучше всего), JPG или WebP.\n"
				+ "• Квадратная, 256×256–1024×1024 точек (большие уменьшаются). "
				+ "Верх картинки — направление движения.\n"
				+ "• В режиме ведения картинка лежит на дороге плоской меткой; поля вокруг "
				+ "рисунка делают курсор меньше.", 13, MUTED, false);
		text(cursor, "3D-модель", 15, TEXT, true);
		text(cursor, "• Формат GLB (glTF 2.0, один файл, текстуры внутри файла). "
				+ "Из Blender: Файл → Экспорт → glTF 2.0, формат «glTF Binary (.glb)».\n"
				+ "• До 16 МБ и 200 000 треугольников. Без сжатия Draco и meshopt.\n"
				+ "• «Нос» модели — по стандарту glTF смотрит вдоль оси +Z (так экспортирует "
				+ "Blender). Если на превью модель повёрнута не так — кнопка «Повернуть на 90°».\n"
				+ "• Размер, положение над дорогой и освещение подбираются автоматически, "
				+ "как у штатных курсоров. Цвета материалов и текстуры сохраняются; анимация "
				+ "не поддерживается.", 13, MUTED, false);
		text(cursor, "Размер 75–200 % — относительно обычного размера курсора. Превью справа "
				+ "— значок, который будет в меню курсоров Карт.", 13, MUTED, false);
		text(cursor, "Выбор курсора: Карты → Настройки → Курсор, раздел «Доступные». "
				+ "Удалить — там же или в Настройках SpaceMaps → Курсор навигации.", 13, BLUE, false);
		LinearLayout cameras = card(body);
		text(cameras, "База камер", 17, TEXT, true);
		text(cameras, "База в формате iGO содержит одну камеру на строку. Файл .txt или .csv, "
				+ "или архив .zip с ним; кодировка UTF-8 или Windows-1251.", 14, TEXT, false);
		text(cameras, "• Колонки: X,Y,TYPE,SPEED,DIRTYPE,DIRECTION — X долгота, Y широта; "
				+ "можно с номером первым (IDX) и описанием последним («iGO расширенный»). "
				+ "Заголовок необязателен.\n"
				+ "• TYPE: 1 — камера скорости, 2 — в светофоре (и скорость), 3 — проезд на "
				+ "красный, 4 — средняя скорость, 5 — мобильная. Расширенные коды iGO Primo "
				+ "тоже понимаются; переезды, «лежачие», опасные места — не камеры.\n"
				+ "• SPEED — ограничение, км/ч (0 — нет). DIRTYPE: 0 — все направления, "
				+ "1 — одно (DIRECTION — курс машины: 0 север, 90 восток), 2 — оба.\n"
				+ "• В описании «муляж» — муляж, «средней скорости» — участок контроля "
				+ "средней скорости.\n"
				+ "• Где взять: speedcamonline.ru (формат iGO), mapcam.info («iGO расширенный»), "
				+ "openspeedcam.net.\n"
				+ "• Отправленная база заменяет прежнюю на ГУ; галочка «Добавить к базе» — "
				+ "положить рядом (например, вторую страну).",
				13, MUTED, false);
		text(cameras, "На ГУ: Настройки SpaceMaps → Камеры контроля → «База камер из файла (iGO)» — "
				+ "там видно, сколько камер каждого типа прочитано. Без телефона — "
				+ "adb push в Android/data/ru.yandex.yandexmaps/files/SpaceMaps/cameras.",
				13, BLUE, false);
		LinearLayout tags = card(body);
		text(tags, "Фрагменты голоса", 17, TEXT, true);
		text(tags, "Имя папки — что говорит штатный голос. Необязательные (их нет у штатного "
				+ "голоса): " + String.join(", ", VoiceKeys.EXTRA) + ".", 13, MUTED, false);
		// Each group holds its heading at index 0, then key and description pairs; the i + 1 bound
		// skips a lone trailing key.
		for (String[] group : VoiceKeys.GROUPS) {
			text(tags, group[0], 14, TEXT, true);
			StringBuilder lines = new StringBuilder();
			for (int i = 1; i + 1 < group.length; i += 2) {
				// An empty description shows as a short pause, and "@beep" shows as a signal.
				String what = group[i + 1].isEmpty() ? "(короткая пауза)"
						: group[i + 1].equals("@beep") ? "(сигнал)" : group[i + 1];
				lines.append(lines.length() > 0 ? "\n" : "").append(group[i]).append(" — ").append(what);
			}
			// Selectable, so the user can copy key names for folder names.
			text(tags, lines.toString(), 13, MUTED, false).setTextIsSelectable(true);
		}
		button(body, "Назад", false, v -> mainPage());
	}

	private void send(List<PackSender.Item> items) {
		// A second send is dropped while one runs; this guards taps made before the buttons have
		// been disabled.
		if (busy) {
			return;
		}
		// на Android 12+ для подключения к ГУ нужно разрешение BLUETOOTH_CONNECT
		if (Build.VERSION.SDK_INT >= 31
				&& checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
						!= PackageManager.PERMISSION_GRANTED) {
			pending = () -> send(items);
			requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT},
					BLUETOOTH_PERMISSION_REQUEST);
			return;
		}
		// Checked after the permission, so a ready ГУ with no permission still prompts first.
		if (!PackSender.ready(this)) {
			show(false, "Сначала на главном экране выберите ГУ и выполните сопряжение кодом с ГУ.");
			return;
		}
		busy = true;
		// Locks every button on the page, so no new pick or send can start during the transfer.
		for (Button button : actions) {
			button.setEnabled(false);
		}
		bar.setVisibility(View.VISIBLE);
		bar.setProgress(0);
		show(true, "Подключение к ГУ…");
		// Posted so the scroll happens after layout, bringing the progress bar into view.
		scroll.post(() -> scroll.smoothScrollTo(0, 0));
		new Thread(() -> {
			boolean ok;
			String message;
			try {
				List<PackSender.Result> results =
						PackSender.send(getApplicationContext(), items, (text, percent) -> main.post(() -> {
							result.setText(text);
							bar.setProgress(percent);
						}));
				StringBuilder builder = new StringBuilder();
				ok = true;
				for (PackSender.Result item : results) {
					if (builder.length() > 0) {
						builder.append("\n");
					}
					builder.append(item.ok ? "Готово: " : "Не установлено: ").append(item.message);
					// ok ends true only if every result is ok; an empty result list leaves ok true
					// with an empty message.
					ok &= item.ok;
				}
				message = builder.toString();
			} catch (IOException | RuntimeException ex) {
				ok = false;
				// Falls back to toString when an exception has no message, so the user still sees
				// its class.
				message = ex.getMessage() == null ? ex.toString() : ex.getMessage();
			}
			boolean success = ok;
			String line = message;
			main.post(() -> {
				busy = false;
				for (Button button : actions) {
					button.setEnabled(true);
				}
				bar.setVisibility(View.GONE);
				show(success, line);
				// The loop above re-enabled every button, so the cursor send button is set back to
				// previewOk.
				View send = cursorBox == null ? null : cursorBox.findViewWithTag("send");
				if (send != null) {
					// там, где превью не собрали, отправке быть нечему
					send.setEnabled(previewOk);
				}
			});
		}, "SpaceMaps-packs-send").start();
	}

	private static final int BLUETOOTH_PERMISSION_REQUEST = 14;

	@Override
	public void onRequestPermissionsResult(int request, String[] granted, int[] results) {
		// pending is cleared before the check, so a denied or unrelated result never leaves a
		// stale send behind.
		Runnable task = pending;
		pending = null;
		if (request == BLUETOOTH_PERMISSION_REQUEST && results.length > 0
				&& results[0] == PackageManager.PERMISSION_GRANTED && task != null) {
			task.run();
		} else if (request == BLUETOOTH_PERMISSION_REQUEST) {
			// Shown only for this request code when the permission is denied or no task was
			// waiting.
			show(false, "Без разрешения «Устройства поблизости» телефон не может "
					+ "подключиться к ГУ.");
		}
	}

	private void show(boolean ok, String message) {
		// result is null until mainPage has built it.
		if (result == null) {
			return;
		}
		result.setVisibility(View.VISIBLE);
		result.setText(message);
		// Errors are shown in light red, and progress or success in blue.
		result.setTextColor(ok ? BLUE : 0xFFFF8A80);
	}

	/**
	 * Copies in 64 KiB chunks and checks the total after each write, so a file of exactly the
	 * limit passes and one byte more throws. The message shows the limit in MiB, e.g. 16 for
	 * CURSOR_MAX.
	 */
	static byte[] readAll(InputStream in, long limit) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[65536];
		int read;
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
			if (out.size() > limit) {
				throw new IOException("файл больше " + (limit >> 20) + " МБ");
			}
		}
		return out.toByteArray();
	}
}
