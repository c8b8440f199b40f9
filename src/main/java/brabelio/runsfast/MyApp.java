package brabelio.runsfast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.emoji2.bundled.BundledEmojiCompatConfig;
import androidx.emoji2.text.EmojiCompat;

import com.google.android.gms.ads.consent.ConsentRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import app.ui.AdHolder;
import app.ui.AppHelper;
import app.ui.CanvasRenderer;
import ui.ConsentSuccessListener;
import app.ui.RewardedRewardListener;
import ui.TtsInitListener;

import app.game.draw.AnimationRunnable;
import app.game.draw.BoardTouchListener;
import app.game.draw.CheckBoxFlagListener;
import app.game.draw.CheckBoxListener;
import app.game.draw.CheckBoxSwitchListener;
import app.game.draw.CompoundClickListener;
import app.game.draw.ConfirmClickListener;
import app.game.draw.DialogShowListener;
import app.game.draw.ExitDialogListener;
import app.game.draw.LongPressListener;
import app.game.draw.MultiClickListener;
import app.game.draw.PickMenuItemListener;
import app.game.draw.PlayerInfo;
import app.game.draw.ResetBonusRunnable;
import app.game.draw.SortMenuItemListener;
import app.game.draw.ResetDialogListener;
import app.game.draw.SeekBarListener;

import util.HtmlBuilder;

import emoji.EmojiTable;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Game activity that fills shared static state in AppHelper, CanvasRenderer and PlayerInfo once
 * the board view is ready. It also declares the native game and sound entry points.
 */
public class MyApp extends AppCompatActivity {

	static {
		// The static initializer loads the native library before any native method of this class
		// can be called.
		System.loadLibrary("brabelio");
	}

	public void hideTextView(View talkView) {
		talkView.setVisibility(View.INVISIBLE);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		final ImageView imageView = findViewById(R.id.image_view);
		ViewTreeObserver observer = imageView.getViewTreeObserver();
		// Setup runs just before the first draw rather than directly in onCreate, so the image
		// view may already have a real size when it is read below.
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if (!imageView.getViewTreeObserver().isAlive()) {
					/*
					 * If the view tree is dying, skip this drawing pass and
					 * wait for the next one.
					 */
					return true;
				}
				// Removing the listener first makes this setup run only once. Returning true lets
				// the current frame draw.
				imageView.getViewTreeObserver().removeOnPreDrawListener(this);
				ResetBonusRunnable resetBonus = new ResetBonusRunnable(MyApp.this);
				Resources res = AppHelper.resources = getResources();
				int[] layout = {0, 1, 0, 1};
				AdHolder holder = new AdHolder(MyApp.this, res, layout);
				AppHelper.pendingTask = resetBonus;
				res.getString(R.string.dollars_period);
				res.getBoolean(R.bool.small_screen);
				AppHelper.prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
				AppHelper.assets = getAssets();
				Window window = getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				Objects.requireNonNull(windowManager).getDefaultDisplay().getSize(AppHelper.screenSize);
				AppHelper.firstLaunch = AppHelper.prefs.getLong("FIRST_LAUNCH", 0);
				AppHelper.launchStamp = AppHelper.prefs.getLong("LAUNCH_COUNT", 0);
				// Zero means no first launch has ever been stored, so the current time is recorded
				// and persisted once.
				if (AppHelper.firstLaunch == 0) {
					AppHelper.firstLaunch = System.currentTimeMillis();
					AppHelper.saveLaunchStats();
				}
				// Only a fresh start counts as a launch. Recreation after a configuration change
				// or process restore passes a saved state and is not counted.
				if (savedInstanceState == null) {
					++AppHelper.launchStamp;
					AppHelper.saveLaunchStats();
				}
				AppHelper.packageName = getPackageName();
				ApplicationInfo applicationInfo = getApplicationInfo();
				int stringId = applicationInfo.labelRes;
				// A labelRes of zero means the label was given as a literal, so the string is
				// taken from nonLocalizedLabel instead of resources.
				AppHelper.appName = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : res.getString(stringId);
				try {
					AppHelper.versionName = (getPackageManager().getPackageInfo(AppHelper.packageName, 0)).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					AppHelper.versionName = "";
				}
				TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				Locale settings;
				String country;
				// The country is taken from the SIM, then from the network, then from the
				// configured locale, and falls back to "US". Each source is accepted only with
				// exactly two letters, because the flag code below reads indices 0 and 1.
				if (manager != null && (country = manager.getSimCountryIso()) != null && country.length() == 2) {
					country = country.toUpperCase();
				}
				else if (manager != null && (country = manager.getNetworkCountryIso()) != null && country.length() == 2) {
					country = country.toUpperCase();
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						settings = res.getConfiguration().getLocales().get(0);
					else settings = res.getConfiguration().locale;
					country = settings.getCountry();
					if (country.length() != 2) {
						country = "US";
					}
					else country = country.toUpperCase();
				}
				// Regional indicator symbols forming the country's flag
				int code1 = Character.codePointAt(country, 0) - 'A' + 0x1F1E6;
				// Each letter maps to its regional indicator: for "US", 'U' - 'A' = 20 gives
				// 0x1F1FA and 'S' gives 0x1F1F8. Both lie outside the 16-bit range, so toChars
				// returns a surrogate pair.
				int code2 = Character.codePointAt(country, 1) - 'A' + 0x1F1E6;
				char[] chars1 = Character.toChars(code1);
				String emoji1 = new String(chars1);
				char[] chars2 = Character.toChars(code2);
				String emoji2 = new String(chars2);
				AppHelper.menuStarId = R.string.menu_star;
				AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				if (audio != null) {
					AppHelper.sampleRate = Integer.parseInt(audio.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
					AppHelper.framesPerBuffer = Integer.parseInt(audio.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
					int minBuffer = AudioRecord.getMinBufferSize(AppHelper.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
					// A non-positive buffer size is replaced by 512 before InitSound is called at
					// the end of setup.
					if (AppHelper.framesPerBuffer <= 0)
						AppHelper.framesPerBuffer = 512;
				}
				AppHelper.textToSpeech = new TextToSpeech(MyApp.this, new TtsInitListener(MyApp.this));
				AppHelper.firstLaunchTime = SystemClock.elapsedRealtime();
				AppHelper.uiHandler = new Handler();
				AppHelper.eventCount = 0;
				AppHelper.started = true;
				try {
					// Any failure while requesting consent is only logged, so startup continues
					// without it.
					Task<Void> task = ConsentRequest.getClient(MyApp.this).request();
					ConsentSuccessListener resultListener = new ConsentSuccessListener(MyApp.this);
					Objects.requireNonNull(task).addOnSuccessListener(TaskExecutors.MAIN_THREAD, resultListener);
				} catch (Exception e) {
					e.printStackTrace();
				}
				adHolder = holder;
				getString(R.string.end_points);
				EmojiCompat.Config builder = new BundledEmojiCompatConfig(MyApp.this);
				builder.setReplaceAll(true);
				// Lazily create the shared emoji instance
				EmojiCompat.init(builder);
				EmojiTable.typeface = Typeface.createFromAsset(MyApp.this.getAssets(), "NotoColorEmojiCompat.ttf");
				// groupCount must equal the number of group assignments below, which fill indices
				// 0 to 24.
				EmojiTable.groupCount = 25;
				EmojiTable.groups = new String[EmojiTable.groupCount][];
				Resources res1 = MyApp.this.getResources();
				String[] total = res1.getStringArray(R.array.array_people);
				EmojiTable.groups[0] = res1.getStringArray(R.array.array_animal0);
				EmojiTable.groups[1] = res1.getStringArray(R.array.array_animal1);
				EmojiTable.groups[2] = res1.getStringArray(R.array.array_animal2);
				EmojiTable.groups[3] = res1.getStringArray(R.array.array_animal3);
				EmojiTable.groups[4] = res1.getStringArray(R.array.array_animal4);
				EmojiTable.groups[5] = res1.getStringArray(R.array.array_animal5);
				EmojiTable.groups[6] = res1.getStringArray(R.array.array_plant0);
				EmojiTable.groups[7] = res1.getStringArray(R.array.array_plant1);
				EmojiTable.groups[8] = res1.getStringArray(R.array.array_fruit);
				EmojiTable.groups[9] = res1.getStringArray(R.array.array_food0);
				EmojiTable.groups[10] = res1.getStringArray(R.array.array_food1);
				EmojiTable.groups[11] = res1.getStringArray(R.array.array_drink);
				EmojiTable.groups[12] = res1.getStringArray(R.array.array_place0);
				EmojiTable.groups[13] = res1.getStringArray(R.array.array_place1);
				EmojiTable.groups[14] = res1.getStringArray(R.array.array_place2);
				EmojiTable.groups[15] = res1.getStringArray(R.array.array_transport0);
				EmojiTable.groups[16] = res1.getStringArray(R.array.array_transport1);
				EmojiTable.groups[17] = res1.getStringArray(R.array.array_transport2);
				EmojiTable.groups[18] = res1.getStringArray(R.array.array_transport3);
				EmojiTable.groups[19] = res1.getStringArray(R.array.array_event);
				EmojiTable.groups[20] = res1.getStringArray(R.array.array_clothing0);
				EmojiTable.groups[21] = res1.getStringArray(R.array.array_clothing1);
				EmojiTable.groups[22] = res1.getStringArray(R.array.array_music);
				EmojiTable.groups[23] = res1.getStringArray(R.array.array_money);
				EmojiTable.groups[24] = res1.getStringArray(R.array.array_zodiac);
				// The index order must follow the held-type codes used in cardLabel and the item
				// order of the pick menu.
				typeNames[0] = getString(R.string.menu_solo);
				typeNames[1] = getString(R.string.menu_chain);
				typeNames[2] = getString(R.string.menu_pair);
				typeNames[3] = getString(R.string.menu_pairs);
				typeNames[4] = getString(R.string.menu_trio);
				typeNames[5] = getString(R.string.menu_trios);
				typeNames[6] = getString(R.string.menu_boat);
				typeNames[7] = getString(R.string.menu_boats);
				typeNames[8] = getString(R.string.menu_bomb);
				typeNames[9] = getString(R.string.menu_nuke);
				for (int i = 0; i < chainNames.length; ++i) {
					// Chain labels carry the lengths 5 to 13 for the 9 entries. The pair, trio,
					// boat and bomb loops below start at 2, 2, 2 and 4, matching the minimum
					// counts checked in showPickMenu.
					chainNames[i] = getString(R.string.list_chain) + (5 + i);
				}
				for (int i = 0; i < pairNames.length; ++i) {
					pairNames[i] = getString(R.string.list_pair) + (2 + i);
				}
				for (int i = 0; i < trioNames.length; ++i) {
					trioNames[i] = getString(R.string.list_trio) + (2 + i);
				}
				for (int i = 0; i < boatNames.length; ++i) {
					boatNames[i] = getString(R.string.list_boat) + (2 + i);
				}
				for (int i = 0; i < bombNames.length; ++i) {
					bombNames[i] = getString(R.string.list_bomb) + (4 + i);
				}
				// Restored state overrides startTime, which was set above. Restoring thisPlayer
				// must also happen before the seat rectangles are built.
				if (savedInstanceState != null) {
					AppHelper.firstLaunchTime = savedInstanceState.getLong("START_TIME");
					AppHelper.lastLaunchTime = savedInstanceState.getLong("TOTAL_TIME");
					CanvasRenderer.frameWidth = savedInstanceState.getInt("CARD_SHOWN");
					PlayerInfo.gameStage = savedInstanceState.getInt("GAME_STAGE");
					PlayerInfo.lastAction = savedInstanceState.getInt("LAST_ACTION");
					PlayerInfo.currentPlayer = savedInstanceState.getInt("THIS_PLAYER");
					PlayerInfo.winnerIndex = savedInstanceState.getInt("NEXT_PLAYER");
					PlayerInfo.mode = savedInstanceState.getInt("LAST_PLAYER");
				}
				char[] textBuffer = CanvasRenderer.charBuffer;
				imageView.measure(0, 0);
				CanvasRenderer.scratchPoint.x = imageView.getWidth();
				CanvasRenderer.scratchPoint.y = imageView.getHeight();
				if (CanvasRenderer.scratchPoint.x <= 0 || CanvasRenderer.scratchPoint.y <= 0) {
					// The view is not laid out yet, fall back to the screen size
					CanvasRenderer.scratchPoint = AppHelper.screenSize;
				}
				// tempPoint holds the board centre.
				CanvasRenderer.tempPoint.x = CanvasRenderer.scratchPoint.x / 2;
				CanvasRenderer.tempPoint.y = CanvasRenderer.scratchPoint.y / 2;
				CanvasRenderer.canvasBitmap = Bitmap.createBitmap(CanvasRenderer.scratchPoint.x, CanvasRenderer.scratchPoint.y, Bitmap.Config.ARGB_8888);
				CanvasRenderer.canvas = new Canvas(CanvasRenderer.canvasBitmap);
				CanvasRenderer.paint.setColor(CanvasRenderer.textColor);
				CanvasRenderer.paint.setFilterBitmap(true);
				CanvasRenderer.paint.setAntiAlias(true);
				CanvasRenderer.paint.setDither(true);
				CanvasRenderer.primaryTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
				CanvasRenderer.secondaryTypeface = Typeface.create("sans-serif-condensed", Typeface.BOLD);
				CanvasRenderer.glowScale = res.getDisplayMetrics().density / 1.5f;
				// Scale against an 800x480 reference, using the smaller ratio so content fits both
				// ways. At 1920x1080 this gives min(2.4, 2.25) = 2.25.
				CanvasRenderer.density = Math.min((float) (CanvasRenderer.scratchPoint.x) / 800.0f, (float) (CanvasRenderer.scratchPoint.y) / 480.0f);
				// This value is only provisional, because fontFlags is assigned again from
				// layoutX1 further down.
				CanvasRenderer.fontFlags = Math.max(1, Math.round(CanvasRenderer.density * 1.25f));
				float[] pattern = {2.0f * CanvasRenderer.glowScale, 4.0f * CanvasRenderer.glowScale};
				CanvasRenderer.dashEffect = new DashPathEffect(pattern, 0.0f);
				CanvasRenderer.paint.setStrokeCap(Paint.Cap.ROUND);
				CanvasRenderer.paint.setStrokeJoin(Paint.Join.ROUND);
				CanvasRenderer.paint.setPathEffect(null);
				CanvasRenderer.canvasBitmap.eraseColor(Color.BLACK);
				PlayerInfo.loadSettings(AppHelper.prefs);
				MyApp.this.sortButton = findViewById(R.id.button_sort);
				MyApp.this.pickButton = findViewById(R.id.button_pick);
				PlayerInfo.deckSize = GetTotalCards();
				// Four players when the total card count is divisible by 4, otherwise three.
				PlayerInfo.playerCount = (PlayerInfo.deckSize % 4 == 0) ? 4 : 3;
				PlayerInfo.messageViews[0] = findViewById(R.id.talk_player0);
				PlayerInfo.messageViews[1] = findViewById(R.id.talk_player1);
				PlayerInfo.messageViews[2] = findViewById(R.id.talk_player2);
				PlayerInfo.messageViews[3] = findViewById(R.id.talk_player3);
				// Each talk bubble is at most two fifths of the board width.
				int iw = (CanvasRenderer.scratchPoint.x * 2) / 5;
				PlayerInfo.messageViews[0].setMaxWidth(iw);
				PlayerInfo.messageViews[1].setMaxWidth(iw);
				PlayerInfo.messageViews[2].setMaxWidth(iw);
				PlayerInfo.messageViews[3].setMaxWidth(iw);
				CanvasRenderer.bitmaps = new Bitmap[PlayerInfo.imageSlotCount];
				CanvasRenderer.rects = new Rect[14];
				// Adding 0.5 before the int cast rounds positive dimensions to the nearest pixel.
				int dw = (int) (res.getDimension(R.dimen.large_padding) + 0.5f);
				CanvasRenderer.boldWeight = (int) (res.getDimension(R.dimen.ad_width) + 0.5f) + dw;
				CanvasRenderer.italicWeight = (int) (res.getDimension(R.dimen.ad_height) + 0.5f) + dw;
				// Scale against a 1540x924 reference, again using the smaller ratio. At 1920x1080
				// this gives min(1.247, 1.169) ≈ 1.169.
				CanvasRenderer.textScale = Math.min((float) (CanvasRenderer.scratchPoint.x) / 1540.0f, (float) (CanvasRenderer.scratchPoint.y) / 924.0f);
				for (int i = 0; i < PlayerInfo.imageSlotCount; ++i) {
					try {
						AssetManager assets = AppHelper.assets;
						// Indices at or past assetCount reuse the same assets by wrapping. The
						// scale picks between three sizes. The first 32 indices always take
						// 0.90625, even when assetCount is smaller.
						InputStream stream = assets.open(PlayerInfo.faceImageFiles[i % PlayerInfo.imageFileCount]);
						Bitmap bitmap = BitmapFactory.decodeStream(stream);
						float scaleRate;
						if (i < 32) scaleRate = 0.90625f;
						else if (i < PlayerInfo.imageFileCount) scaleRate = 2.5f;
						else scaleRate = 1.75f;
						int desiredWidth = Math.round(CanvasRenderer.textScale * scaleRate * (float)(bitmap.getWidth()));
						int desiredHeight = Math.round(scaleRate * CanvasRenderer.textScale * (float)(bitmap.getHeight()));
						CanvasRenderer.bitmaps[i] = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, true);
						bitmap.recycle();
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Bitmap 3 sets the card unit: layoutX2 is its width and layoutX3 its height.
				CanvasRenderer.layoutX2 = CanvasRenderer.bitmaps[3].getWidth();
				CanvasRenderer.layoutX3 = CanvasRenderer.bitmaps[3].getHeight();
				int spacing = Math.round(CanvasRenderer.textScale * 6.0f);
				// The height left after two card heights and two spacings is split into three
				// button slots. For example, (1080 - 2*200 - 2*7) / 3 = 222.
				int button = (CanvasRenderer.scratchPoint.y - CanvasRenderer.layoutX3 * 2 - spacing * 2) / 3;
				int margin = button + spacing;
				int offset = (int) (CanvasRenderer.layoutX2 * 0.7124183f / 2.0f + 0.5f);
				AppHelper.leftEdge = CanvasRenderer.layoutX2;
				AppHelper.rightEdge = CanvasRenderer.scratchPoint.x - CanvasRenderer.layoutX2;
				// This is a chained assignment. bottomEdge = height + spacing, cardTop =
				// bottomEdge - card height, and infoBottom = cardTop - card height / 5. For
				// example, 1080 + 7 = 1087, 1087 - 200 = 887, and 887 - 40 = 847.
				AppHelper.infoBottom = (AppHelper.cardTop = (AppHelper.bottomEdge = CanvasRenderer.scratchPoint.y + spacing) - CanvasRenderer.layoutX3) - CanvasRenderer.layoutX3 / 5;
				PlayerInfo.lineHeight = (int) (CanvasRenderer.density * 20.0f + 0.5f);
				int aw = (AppHelper.infoBottom - PlayerInfo.lineHeight) / 2;
				// The info block is one line height taller than either half the space above the
				// cards or one card height, whichever is larger.
				AppHelper.infoTop = AppHelper.infoBottom - ((aw >= CanvasRenderer.layoutX3) ? aw : CanvasRenderer.layoutX3) - PlayerInfo.lineHeight;
				// layoutX1 is the width between the edges, minus one card, split into 13 steps.
				// fontFlags is then a fifth of that step.
				CanvasRenderer.fontFlags = (CanvasRenderer.layoutX1 = (AppHelper.rightEdge - AppHelper.leftEdge - CanvasRenderer.layoutX2) / 13) / 5;
				// This gives the left inset that horizontally centres a box boldWeight wide.
				CanvasRenderer.outlineMode = (CanvasRenderer.scratchPoint.x - CanvasRenderer.boldWeight) / 2;
				// Player areas, starting from this player's seat
				int player = PlayerInfo.currentPlayer;
				// The four seat rectangles are stored by seat index modulo 4, starting from this
				// player's seat, so the local player always gets the bottom-left area, followed by
				// bottom-right, top-right and top-left. thisPlayer is advanced as a counter here
				// and must be put back afterwards.
				CanvasRenderer.rects[PlayerInfo.currentPlayer++ % 4] = new Rect(-spacing, AppHelper.cardTop, CanvasRenderer.layoutX2 - spacing, AppHelper.bottomEdge);
				CanvasRenderer.rects[PlayerInfo.currentPlayer++ % 4] = new Rect(AppHelper.rightEdge + spacing, AppHelper.cardTop, CanvasRenderer.scratchPoint.x + spacing, AppHelper.bottomEdge);
				CanvasRenderer.rects[PlayerInfo.currentPlayer++ % 4] = new Rect(AppHelper.rightEdge + spacing, -spacing, CanvasRenderer.scratchPoint.x + spacing, CanvasRenderer.layoutX3 - spacing);
				CanvasRenderer.rects[PlayerInfo.currentPlayer++ % 4] = new Rect(-spacing, -spacing, CanvasRenderer.layoutX2 - spacing, CanvasRenderer.layoutX3 - spacing);
				// Restores the seat index advanced four times above, because thisPlayer is saved
				// in onSaveInstanceState and read by the menus.
				PlayerInfo.currentPlayer = player;
				CanvasRenderer.rects[4] = new Rect(CanvasRenderer.outlineMode, 0, CanvasRenderer.scratchPoint.x - CanvasRenderer.outlineMode, CanvasRenderer.italicWeight);
				CanvasRenderer.rects[5] = new Rect(0, AppHelper.cardTop - margin * 3, AppHelper.leftEdge - spacing, AppHelper.cardTop - margin * 3 + button);
				CanvasRenderer.rects[6] = new Rect(0, AppHelper.cardTop - margin * 2, AppHelper.leftEdge - spacing, AppHelper.cardTop - margin * 2 + button);
				CanvasRenderer.rects[7] = new Rect(0, AppHelper.cardTop - margin, AppHelper.leftEdge - spacing, AppHelper.cardTop - margin + button);
				CanvasRenderer.rects[8] = new Rect(AppHelper.rightEdge + spacing, CanvasRenderer.layoutX3, CanvasRenderer.scratchPoint.x, CanvasRenderer.tempPoint.y - offset - spacing);
				CanvasRenderer.rects[9] = new Rect(AppHelper.rightEdge + spacing, CanvasRenderer.tempPoint.y - offset, CanvasRenderer.scratchPoint.x + spacing, CanvasRenderer.tempPoint.y + offset);
				CanvasRenderer.rects[10] = new Rect(AppHelper.rightEdge + spacing, CanvasRenderer.tempPoint.y + offset + spacing, CanvasRenderer.scratchPoint.x, AppHelper.cardTop - spacing);
				CanvasRenderer.rects[11] = new Rect(CanvasRenderer.tempPoint.x - 9 * CanvasRenderer.boldWeight / 24, CanvasRenderer.scratchPoint.y - CanvasRenderer.italicWeight,
						CanvasRenderer.tempPoint.x + 9 * CanvasRenderer.boldWeight / 24, CanvasRenderer.scratchPoint.y);
				CanvasRenderer.rects[12] = new Rect(CanvasRenderer.tempPoint.x - 9 * CanvasRenderer.boldWeight / 48, CanvasRenderer.scratchPoint.y - CanvasRenderer.italicWeight / 2,
						CanvasRenderer.tempPoint.x + 9 * CanvasRenderer.boldWeight / 48, CanvasRenderer.scratchPoint.y);
				// offset is reused here as half the height of bitmap assetCount. Rect 13 takes
				// that bitmap's width as its vertical extent.
				offset = CanvasRenderer.bitmaps[PlayerInfo.imageFileCount].getHeight() / 2;
				int bottom = AppHelper.infoBottom - CanvasRenderer.fontFlags - PlayerInfo.lineHeight / 2;
				CanvasRenderer.rects[13] = new Rect(CanvasRenderer.tempPoint.x - offset,
						bottom - CanvasRenderer.bitmaps[PlayerInfo.imageFileCount].getWidth(), CanvasRenderer.tempPoint.x + offset, bottom);
				PlayerInfo.faceFiles = res.getStringArray(R.array.array_face);
				PlayerInfo.playerNames = res.getStringArray(R.array.array_name);
				PlayerInfo.playerAges = res.getStringArray(R.array.array_age);
				PlayerInfo.playerIntros = res.getStringArray(R.array.array_intro);
				PlayerInfo.levelTitles = res.getStringArray(R.array.array_title);
				PlayerInfo.scoreThresholds = res.getIntArray(R.array.array_score);
				PlayerInfo.resetRound(true);
				// Sound must be initialised before the sound assets are loaded into it.
				InitSound(AppHelper.sampleRate, AppHelper.framesPerBuffer);
				LoadSounds(AppHelper.assets);
				// A zero delay still posts the animation loop, so it starts only after this
				// pre-draw callback has returned.
				AppHelper.uiHandler.postDelayed(new AnimationRunnable(MyApp.this, imageView), 0);
				return true;
			}
		});
		imageView.setOnTouchListener(BoardTouchListener.INSTANCE);
		imageView.setOnLongClickListener(LongPressListener.INSTANCE);
	}

	@Override
	public void onDestroy() {
		// Ads are released before the superclass tears the activity down.
		AppHelper.releaseAll(adHolder);
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		// Settings are saved on every pause, because onDestroy is not guaranteed to run.
		PlayerInfo.saveSettings(this, AppHelper.prefs);
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read back in onCreate.
		outState.putLong("START_TIME", AppHelper.firstLaunchTime);
		outState.putLong("TOTAL_TIME", AppHelper.lastLaunchTime);
		outState.putInt("CARD_SHOWN", CanvasRenderer.frameWidth);
		outState.putInt("GAME_STAGE", PlayerInfo.gameStage);
		outState.putInt("LAST_ACTION", PlayerInfo.lastAction);
		outState.putInt("THIS_PLAYER", PlayerInfo.currentPlayer);
		outState.putInt("NEXT_PLAYER", PlayerInfo.winnerIndex);
		outState.putInt("LAST_PLAYER", PlayerInfo.mode);
		super.onSaveInstanceState(outState);
	}

	/* menu handlers */

	@Override
	public void onBackPressed() {
	/* Show the settings dialog with rate, quit and close buttons */
		playSfx(11);
		// The game is saved and paused before the settings dialog appears.
		PlayerInfo.saveSettings(this, AppHelper.prefs);
		AdHolder ad = adHolder;
		PlayerInfo.resetRound(false);
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this, R.style.mySettingsDialog);
		LayoutInflater dlgFlater = getLayoutInflater();
		@SuppressLint("InflateParams")
		View dlgLayout = dlgFlater.inflate(R.layout.settings_app, null);
		dlgBuilder.setView(dlgLayout);
		dlgBuilder.setNeutralButton(R.string.rate_this, new ConfirmClickListener(this));
		dlgBuilder.setNegativeButton(R.string.button_quit, new ExitDialogListener(this, ad));
		dlgBuilder.setPositiveButton(R.string.button_close, new ResetDialogListener(this));
		AlertDialog dlg = dlgBuilder.create();
		dlg.setOnShowListener(DialogShowListener.INSTANCE);
		dlg.show();
		// AlertDialog builds its content view when shown, so these lookups must stay after
		// dlg.show().
		CheckBox chk1 = dlg.findViewById(R.id.check_talks);
		Objects.requireNonNull(chk1).setChecked(PlayerInfo.naggingBots);
		chk1.setOnClickListener(new MultiClickListener(chk1, 1));
		CheckBox chk2 = dlg.findViewById(R.id.check_notes);
		Objects.requireNonNull(chk2).setChecked(PlayerInfo.promptNotes);
		chk2.setOnClickListener(new CheckBoxSwitchListener(chk2, 1));
		CheckBox chk3 = dlg.findViewById(R.id.check_deals);
		Objects.requireNonNull(chk3).setChecked(PlayerInfo.fastDealing);
		chk3.setOnClickListener(new CheckBoxFlagListener(chk3));
		CheckBox chk4 = dlg.findViewById(R.id.check_sound);
		Objects.requireNonNull(chk4).setChecked(AppHelper.soundOn);
		chk4.setOnClickListener(new CheckBoxListener(chk4));
		CheckBox chk5 = dlg.findViewById(R.id.check_music);
		Objects.requireNonNull(chk5).setChecked(AppHelper.musicOn);
		chk5.setOnClickListener(new CompoundClickListener(chk5, 0));
		CheckBox chk6 = dlg.findViewById(R.id.check_text2);
		Objects.requireNonNull(chk6).setChecked(AppHelper.speechOn);
		chk6.setOnClickListener(new MultiClickListener(chk6, 2));
		CheckBox chk7 = dlg.findViewById(R.id.check_picks);
		Objects.requireNonNull(chk7).setChecked(PlayerInfo.autoPicking);
		chk7.setOnClickListener(new MultiClickListener(chk7, 0));
		CheckBox chk8 = dlg.findViewById(R.id.check_pass2);
		Objects.requireNonNull(chk8).setChecked(PlayerInfo.autoPassing);
		chk8.setOnClickListener(new CheckBoxSwitchListener(chk8, 0));
		SeekBar bar = dlg.findViewById(R.id.seek_bar);
		Objects.requireNonNull(bar).setProgress(PlayerInfo.getCurrentRank());
		bar.setOnSeekBarChangeListener(new SeekBarListener());
		String info = AppHelper.appName + " " + AppHelper.versionName + " (" + getString(R.string.first_run) + ": "
				+ AppHelper.dateFormat.format(new Date(AppHelper.firstLaunch)) + ")";
		Objects.requireNonNull((TextView) dlg.findViewById(R.id.date_info)).setText(info);
		playSfx(4);
	}

	public static void playSfx(int showAction) {
		// Plays a sound only when sound is enabled and that id is not already playing.
		if (AppHelper.soundOn && IsNotPlaying(showAction)) PlaySound(showAction, 0);
	}

	public void showHoldMenu() {
		PlayerInfo.resetRound(false);
		PopupMenu menu = new PopupMenu(this, sortButton);
		menu.inflate(R.menu.menu_hold);
		menu.setOnMenuItemClickListener(HtmlBuilder.holdMenuListener);
		AppHelper.forceShowMenuIcons(this, menu);
	}

	public void showSortMenu() {
		PlayerInfo.resetRound(false);
		PopupMenu menu = new PopupMenu(this, sortButton);
		menu.inflate(R.menu.menu_sort);
		// Items 0 to 3 are the sort modes. Item 4 is the flip toggle.
		menu.getMenu().getItem(GetSortIndex(PlayerInfo.currentPlayer)).setChecked(true);
		menu.getMenu().getItem(4).setChecked(IsFlipSort(PlayerInfo.currentPlayer));
		menu.setOnMenuItemClickListener(SortMenuItemListener.INSTANCE);
		AppHelper.forceShowMenuIcons(this, menu);
	}

	public void showPickMenu() {
		PlayerInfo.resetRound(false);
		PopupMenu menu = new PopupMenu(this, pickButton);
		menu.inflate(R.menu.menu_pick);
		Menu m = menu.getMenu();
		// Items 0 to 9 follow the typeNames order. allow2 is first the hand size and then the
		// longest chain, and the later value is the one passed to the listener.
		int allow2 = GetHandSize(PlayerInfo.currentPlayer), allow3;
		m.getItem(0).setEnabled(allow2 >= 1);
		allow2 = GetMaxChain(PlayerInfo.currentPlayer);
		m.getItem(1).setEnabled(allow2 >= 5);
		allow3 = GetMaxPairs(PlayerInfo.currentPlayer);
		m.getItem(2).setEnabled(allow3 >= 1);
		m.getItem(3).setEnabled(allow3 >= 2);
		int count = GetMaxTrios(PlayerInfo.currentPlayer);
		m.getItem(4).setEnabled(count >= 1);
		m.getItem(5).setEnabled(count >= 2);
		int boats = GetMaxBoats(PlayerInfo.currentPlayer);
		m.getItem(6).setEnabled(boats >= 1);
		m.getItem(7).setEnabled(boats >= 2);
		int bomb = GetMaxBomb(PlayerInfo.currentPlayer);
		m.getItem(8).setEnabled(bomb >= 4);
		m.getItem(9).setEnabled(HasNukeType(PlayerInfo.currentPlayer));
		menu.setOnMenuItemClickListener(new PickMenuItemListener(this, menu, allow2, allow3, count, boats, bomb));
		AppHelper.forceShowMenuIcons(this, menu);
	}

	public final void addPickItems(final String[] names, final int icon, final int maxCount, final int itemId, final int itemSize) {
		final PopupMenu menu = new PopupMenu(this, pickButton);
		final Menu m = menu.getMenu();
		for (int c = 0; c < names.length; ++c) {
			MenuItem option = m.add(0, 0,
					GetPickItem(itemId, itemSize + c), names[c]);
			option.setIcon(icon);
			// Only lengths the hand can cover are selectable
			option.setEnabled(c <= maxCount - itemSize);
		}
		menu.setOnMenuItemClickListener(new RewardedRewardListener(menu));
		AppHelper.forceShowMenuIcons(this, menu);
	}

	public String rankLabel(int i, boolean isHTML) {
		return (isHTML ? "^#ffff00" : "") + PlayerInfo.ranks[GetHeldRank(i)];
	}

	public String cardLabel(int lastHeld, boolean isHTML, boolean isPlaying) {
		String str = "";
		// With cards held during play, the label names the combination. Otherwise it names the
		// last player, or reports an empty hand.
		if (GetHeldSize(lastHeld) > 0 && isPlaying) {
			int type = GetHeldType(lastHeld), index = GetHeldItem(lastHeld);
			if (type == 1) {
				str = chainNames[index];
			} else if (type == 3) {
				str = pairNames[index];
			} else if (type == 5) {
				str = trioNames[index];
			} else if (type == 7) {
				str = boatNames[index];
			} else if (type == 8) {
				str = bombNames[index];
			} else if (type < 10) {
				str = typeNames[type];
			} else {
				str = getString(R.string.invalid_type);
			}
			if (IsPureChain(lastHeld)) {
				str = new StringBuilder().append(str).append(isHTML ? " ^#ff00ff(" :
						" <font color='#FF00FF'>(").append(getString(R.string.straight_flush)).append(isHTML ? ")" : ")</font>").toString();
			}
		} else {
			// lastHeld is reused as a player id here. A negative value means no player has played.
			isPlaying = (lastHeld = GetLastPlayer()) >= 0;
			if (isPlaying) {
				int type = PlayerInfo.getFaceIndex(lastHeld);
				str = getString(R.string.last_player) + (isHTML ? " ^#00ff00" : ": ") + PlayerInfo.playerNames[type];
			} else {
				str = getString(R.string.empty_hand);
			}
		}
		return str;
	}

	public String sortLabel(int lastHeld, boolean isHTML) {
		int type = GetHeldType(lastHeld), index = 0;
		// The odd types 1, 3, 5 and 7 show the max-rank label instead of the rank label.
		if (type == 1 || type == 3 || type == 5 || type == 7) {
			index = 1;
		}
		String str = (isHTML ? "" : "<font color='#228B22'>") + getString(index > 0 ? R.string.max_rank : R.string.menu_rank);
		return (isHTML ? " ^#ffffff" : " ") + str + (isHTML ? " " : "</font> ");
	}

	public static native void InitCardGame(int IDs_C);

	public static native int GetMaxHistory();

	public static native int GetTotalCards();

	public static native int GetCardRank(int suitId, int rankId);

	public static native int GetCardSuit(int playerId, int rankId);

	public static native int GetHandSize(int newSize);

	public static native boolean IsAutoReady(int playerId);

	public static native void SetAutoReady(int playerId, boolean ready);

	public static native void FlipHeldSort(int side, int pick);

	public static native void PlayHeldSort(int side, int pick);

	public static native int GetHeldRank(int upDown);

	public static native int GetHeldItem(int upDown);

	public static native int GetHeldSize(int playerId);

	public static native int GetHeldType(int type);

	public static native int GetPickItem(int playerId, int index);

	public static native int GetPlayedCards(int playedSize);

	public static native void SetSortIndex(int index, int sortId);

	public static native void PickPlayerCards(int playerId, int itemId);

	public static native int GetPlayerId(int gameType);

	public static native int GetPlayerPlan(int gameType);

	public static native int GetLastPlayer();

	public static native int GetSortIndex(int playerId);

	public static native void SetSortMode(int playerId, int mode);

	public static native int GetSortMode(int playerId);

	public static native boolean HasNukeType(int playedSize);

	public static native void AutoPickCards(int gameType);

	public static native boolean IsGameOver(int options);

	public static native boolean IsNewRound(int playerId);

	public static native int SortPlayerCards(int playerId);

	public static native boolean IsPureChain(int playerId);

	public static native boolean IsFlipSort(int playerId);

	public static native int GetMaxBoats(int playerId);

	public static native int GetMaxTrios(int playerId);

	public static native int GetMaxPairs(int playerId);

	public static native int GetMaxChain(int playerId);

	public static native int GetMaxBomb(int playerId);

	public static native boolean DrawOneCard(int playerId, int pattern);

	public static native boolean CanPlayBeat(int heldType);
	public static native void HoldAllCards(int gameType, boolean enabled);
	public static native boolean IsNotPlaying(int heldTupe);

	public static native boolean IsLastPlayer(int type);
	public static native void ResetGameData(int IDsC, int IDsD);
	public static native void LoadSounds(AssetManager assets);
	public static native void InitSound(int sampleRate, int framesPerBuffer);
	public static native void PlaySound(int id, int bufPos);

	public final String[] typeNames = new String[10];
	public final String[] chainNames = new String[9];
	public final String[] pairNames = new String[12];
	public final String[] trioNames = new String[8];
	public final String[] boatNames = new String[4];
	public final String[] bombNames = new String[5];
	public Button sortButton;
	public Button pickButton;
	public AdHolder adHolder;
}
