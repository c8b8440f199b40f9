/*
 * Test scaffolding on Robolectric's paused main looper. reset puts the static fields of AppHelper,
 * PlayerInfo and CanvasRenderer, and the native game, back to fixed values; start or play then
 * builds MyApp, and frames advances the looper clock in 40 ms steps so the game loop runs
 * deterministically. Input helpers send real MotionEvents to the board and wait out the wall-clock
 * double-tap window. Menu and dialog helpers find widgets by title or text, click them, then idle
 * the looper so posted callbacks run. deal rebuilds the native hands from a fixed shuffle so tests
 * can name each player's cards.
 */
package brabelio.runsfast;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.game.draw.PlayerInfo;
import app.ui.AppHelper;
import app.ui.CanvasRenderer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the tests share: MyApp built as a landscape phone shows it, the frame loop run on the
 * looper's clock, taps on the board, clicks in menus and dialogs, and hands dealt from a known
 * shuffle. One config for every test class, the launcher's: the game state is static and the
 * native library loads in one class loader only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = Launcher.DeviceAudio.class)
public abstract class GameBase {
	/**
	 * A card name is a rank character, index 0 to 14 of RANKS, followed by an optional suit
	 * character, index 0 to 3 of SUITS: "3s" is rank 0 suit 3, and "7" is rank 4 of any suit.
	 */
	static final String RANKS = "3456789TJQKA2xX", SUITS = "cdhs";
	/**
	 * Copies taken when this class is initialized. reset restores from them, and tests compare
	 * against them, since they are never handed to the game.
	 */
	static final int[] FLAGS = PlayerInfo.playerFlags.clone(), FIGHTS = PlayerInfo.packedFights.clone(),
			SCORES = PlayerInfo.scores.clone();
	/**
	 * Static, so the double-tap wait in apart also spans the end of one test and the start of the
	 * next.
	 */
	static long lastDown;
	ActivityController<MyApp> ctl;
	MyApp app;
	ImageView board;

	@Before
	public void reset() throws Exception {
		// a computer's pick still running from the test before ends first
		FutureTask<Void> done = new FutureTask<>(() -> null);
		// SERIAL_EXECUTOR runs its tasks one at a time in order, so this empty task completes only
		// after anything queued before it. The get call fails the test with a TimeoutException
		// after 10 seconds.
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		done.get(10, TimeUnit.SECONDS);
		// Every media source reports a duration of 60000 ms and no preparation delay, so a
		// MediaPlayer prepares without waiting on the clock.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// start polls appName to learn that the board is laid out, so it must begin as null.
		AppHelper.appName = null;
		AppHelper.mediaPlayer = null;
		AppHelper.currentSoundRes = AppHelper.launchCount = 0;
		AppHelper.adTimeA = AppHelper.adTimeB = AppHelper.adDeadline = 0;
		AppHelper.adLoading = AppHelper.adReady = AppHelper.rateEnabled = false;
		AppHelper.soundEnabled = AppHelper.toastEnabled = AppHelper.speechEnabled = false;
		AppHelper.soundOn = AppHelper.musicOn = AppHelper.speechOn = AppHelper.toastOn = true;
		PlayerInfo.gameStage = PlayerInfo.currentPlayer = PlayerInfo.winnerIndex = PlayerInfo.mode = 0;
		PlayerInfo.lastAction = 2;
		PlayerInfo.handLimit = 14;
		PlayerInfo.finished = PlayerInfo.autoPlaying = PlayerInfo.autoPassing = false;
		PlayerInfo.naggingBots = PlayerInfo.promptNotes = PlayerInfo.fastDealing = PlayerInfo.autoPicking = true;
		// The flag and fight arrays are refilled in place while scores gets a fresh copy, so
		// SCORES itself is never touched.
		System.arraycopy(FLAGS, 0, PlayerInfo.playerFlags, 0, FLAGS.length);
		System.arraycopy(FIGHTS, 0, PlayerInfo.packedFights, 0, FIGHTS.length);
		PlayerInfo.scores = SCORES.clone();
		CanvasRenderer.frameIndex = 0;
		CanvasRenderer.frameWidth = 5;
		CanvasRenderer.lastTimeA = CanvasRenderer.lastMessageTime = 0;
		CanvasRenderer.cacheEnabled = false;
		// Reseeds the native game with 1 and resets its data; deal later reseeds with 7.
		MyApp.InitCardGame(1);
		MyApp.ResetGameData(0, 4);
	}

	/** Builds MyApp (saved: the state of a recreation, or null) and waits for its board. */
	void start(Bundle saved) {
		ctl = Robolectric.buildActivity(MyApp.class);
		// setup runs create, start, resume and visible; setup(saved) also hands the bundle to the
		// create and restore steps, as a recreation does.
		ctl = saved == null ? ctl.setup() : ctl.setup(saved);
		app = ctl.get();
		board = app.findViewById(R.id.image_view);
		// Allows up to five 40 ms frames for the first layout to set appName.
		for (int i = 0; i < 5 && AppHelper.appName == null; i++) frames(1);
		assertNotNull("the board was laid out", AppHelper.appName);
	}

	/** Deals as deal() does and starts play with leader to move (MyApp started first if need be). */
	void play(int leader, String... hands) {
		if (app == null) start(null);
		deal(hands);
		// Stage 4 is the stage the play tests run in. winnerIndex and mode both name the leader,
		// the same pairing a real deal ends with in the new-game test.
		PlayerInfo.gameStage = 4;
		PlayerInfo.winnerIndex = PlayerInfo.mode = leader;
		PlayerInfo.resetPlayerState(true);
		PlayerInfo.resetRound(true);
	}

	/** Runs n frames of the loop, 40 ms each on the looper's clock; a frame that never ends fails. */
	static void frames(int n) {
		ShadowLooper l = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < n; i++) {
			// Example: at uptime 1000, end is 1040. Tasks due at 1000 and 1020 run one by one,
			// including any they post for 1040 or earlier, and then idleFor moves the clock to
			// 1040. A next time of zero is taken as an empty queue.
			long end = SystemClock.uptimeMillis() + 40, next;
			for (int t = 0; (next = l.getNextScheduledTaskTime().toMillis()) > 0 && next <= end; t++) {
				// More than 400 tasks due inside one 40 ms frame means something keeps reposting
				// itself with no delay.
				if (t > 400) fail("the frame loop never rests");
				l.runOneTask();
			}
			// Advancing to exactly end keeps every frame 40 ms long, however far the tasks moved
			// the clock.
			if (SystemClock.uptimeMillis() < end) l.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()));
		}
	}

	/** Runs frames until cond holds (picks run on a background thread); fails after max frames. */
	static void until(String what, BooleanSupplier cond, int max) throws InterruptedException {
		// The condition is checked before each frame, so one that already holds costs no frame,
		// and max frames means max times 40 ms of looper time. The 1 ms sleep gives real time to
		// the background pick thread, which the fake clock does not advance.
		for (int i = 0; !cond.getAsBoolean(); i++) {
			if (i >= max) fail("timed out: " + what);
			Thread.sleep(1);
			frames(1);
		}
	}

	void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// The down time and the event time are both the current looper time; the event is recycled
		// once the board has handled it.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		board.dispatchTouchEvent(e);
		e.recycle();
		// Only downs are recorded, in wall-clock time, for apart.
		if (action == MotionEvent.ACTION_DOWN) lastDown = System.currentTimeMillis();
	}

	/** The double tap is timed by the wall clock: a new gesture waits out its 400 ms. */
	static void apart() throws InterruptedException {
		// 450 leaves 50 ms over the 400 ms window: with a down at wall time 1000 and a call at
		// 1200, this sleeps 250 ms.
		long wait = lastDown + 450 - System.currentTimeMillis();
		if (wait > 0) Thread.sleep(wait);
	}

	/** A tap: finger down, one frame sees it, finger up. */
	void tap(float x, float y) throws InterruptedException {
		apart();
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(1);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	void tap(int rect) throws InterruptedException {
		Rect r = CanvasRenderer.rects[rect];
		tap(r.exactCenterX(), r.exactCenterY());
	}

	void doubleTap(int rect) throws InterruptedException {
		Rect r = CanvasRenderer.rects[rect];
		apart();
		touch(MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY());
		// The first up and the second down arrive with no frame between them, inside the
		// double-tap window; the frame then runs with the finger down the second time.
		touch(MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY());
		touch(MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY());
		frames(1);
		touch(MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY());
	}

	/** A long press: the finger stays down 600 ms while frames run. */
	void press(int rect) throws InterruptedException {
		Rect r = CanvasRenderer.rects[rect];
		apart();
		touch(MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY());
		// 15 frames of 40 ms make up the 600 ms.
		frames(15);
		touch(MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY());
	}

	/** Taps the player's card named card (see deal) in the hand row, where the unheld cards lie. */
	void tapCard(String card) throws InterruptedException {
		// k counts among unheld cards only, because held cards take the first GetHeldSize indices
		// and the hand row shows the rest.
		int k = find(0, card) - MyApp.GetHeldSize(0), dx = CanvasRenderer.layoutX1;
		// The row is centred between the edges; its width is 13 steps of dx plus one card of
		// layoutX2.
		int left = AppHelper.leftEdge + (AppHelper.rightEdge - AppHelper.leftEdge - CanvasRenderer.layoutX2 - dx * 13) / 2;
		int dy = CanvasRenderer.layoutX3 * 15 / 32;
		// The row holds 14 cards, so k = 15 lands in column 1 of row 1. The x aims at the middle
		// of the card's visible part, which is at most dx wide where cards overlap.
		tap(left + k % 14 * dx + Math.min(dx, CanvasRenderer.layoutX2) / 2f, AppHelper.cardTop + k / 14 * dy + dy / 2f);
	}

	/** Index of the first unheld card of p matching card: a rank of RANKS, then maybe a suit of SUITS. */
	static int find(int p, String card) {
		// With no suit given, s is -1 and any suit matches. A character not in RANKS gives rank
		// -1, which no card has, so the search ends in the AssertionError.
		int r = RANKS.indexOf(card.charAt(0)), s = card.length() > 1 ? SUITS.indexOf(card.charAt(1)) : -1;
		for (int j = MyApp.GetHeldSize(p); j < MyApp.GetHandSize(p); j++)
			if (MyApp.GetCardRank(p, j) == r && (s < 0 || MyApp.GetCardSuit(p, j) == s)) return j;
		throw new AssertionError("player " + p + " holds no " + card);
	}

	/** Makes the cards (space separated) p's held cards, through FlipHeldSort. */
	static void hold(int p, String cards) {
		MyApp.HoldAllCards(p, false);
		// find runs again after each flip, so each name is looked up among the cards still unheld
		// at that point.
		for (String c : cards.split(" ")) MyApp.FlipHeldSort(p, find(p, c));
	}

	/** p plays cards, which may be played now: a lead when p leads, else a beat. */
	static void put(int p, String cards) {
		hold(p, cards);
		// Fails, with the card list as the message, when the native rules reject the play.
		assertTrue(cards, MyApp.CanPlayBeat(p));
		// Mode 1 when IsLastPlayer says p holds the lead, else 2.
		MyApp.PlayHeldSort(p, MyApp.IsLastPlayer(p) ? 1 : 2);
	}

	/**
	 * Deals the whole deck, shuffled with seed 7, as the game does: hands[p] names cards that go
	 * to player p, the other cards go round the table to whoever has fewer than 27.
	 */
	static void deal(String... hands) {
		// deck[k] is rank*4+suit of the k-th card drawn, owner[k] is its seat or -1, and count[p]
		// is the number of cards assigned to p so far.
		int[] deck = new int[108], owner = new int[108], count = new int[4];
		MyApp.InitCardGame(7);
		MyApp.ResetGameData(0, 4);
		// This first pass only reads the shuffled order: card k goes to seat k % 4 and is read
		// back as the last card of that hand.
		for (int k = 0; k < 108; k++) {
			int p = k % 4;
			MyApp.DrawOneCard(p, k / 4);
			int j = MyApp.GetHandSize(p) - 1;
			deck[k] = MyApp.GetCardRank(p, j) * 4 + MyApp.GetCardSuit(p, j);
			owner[k] = -1;
		}
		for (int p = 0; p < hands.length; p++)
			for (String c : hands[p].isEmpty() ? new String[0] : hands[p].split(" ")) {
				int r = RANKS.indexOf(c.charAt(0)), s = c.length() > 1 ? SUITS.indexOf(c.charAt(1)) : -1, k = 0;
				while (owner[k] >= 0 || deck[k] / 4 != r || s >= 0 && deck[k] % 4 != s) k++;
				owner[k] = p;
				count[p]++;
			}
		// Reseeding with 7 repeats the same 108 cards in the same order, so the deck positions
		// still match.
		MyApp.InitCardGame(7);
		MyApp.ResetGameData(0, 4);
		for (int k = 0, p = 0; k < 108; k++) {
			if (owner[k] < 0) {
				while (count[p] >= 27) p = (p + 1) % 4;
				count[owner[k] = p]++;
				p = (p + 1) % 4;
			}
			// Every card is drawn in deck order, with the same second argument as in the first
			// pass.
			MyApp.DrawOneCard(owner[k], k / 4);
		}
		// Cards arrive in deck order, so each hand is sorted afterwards.
		for (int p = 0; p < 4; p++) MyApp.SortPlayerCards(p);
	}

	/** Two of every rank 3..2, then more: a hand of 27 with no bomb. */
	static String pairsAnd(String more) {
		StringBuilder b = new StringBuilder();
		// Ranks 0 to 12, twice each, make 26 names, so pairsAnd("x") gives "3 3 4 4 ... 2 2 x".
		for (int r = 0; r < 13; r++) b.append(RANKS.charAt(r)).append(' ').append(RANKS.charAt(r)).append(' ');
		return b.append(more).toString();
	}

	/** Taps Sort, Pick or Move: its menu opens once, however many frames follow. */
	void menu(int rect) throws InterruptedException {
		tap(rect);
		// The window is taken right after the tap. Two more frames must leave it the latest
		// window, so no second menu was opened.
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		frames(2);
		assertSame("one menu a tap", w, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	/** The list of the popup menu shown last. */
	static ListView popup() {
		// Idling first runs any show the menu still has posted.
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("a popup menu is shown", w != null && w.isShowing());
		return list(w.getContentView());
	}

	static ListView list(View v) {
		if (v instanceof ListView) return (ListView) v;
		// Searches depth-first and returns the first ListView found, or null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = list(((ViewGroup) v).getChildAt(i));
			if (l != null) return l;
		}
		return null;
	}

	/** The item of the shown popup menu titled title. */
	static MenuItem item(String title) {
		ListAdapter a = popup().getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (title.equals(String.valueOf(((MenuItem) a.getItem(i)).getTitle()))) return (MenuItem) a.getItem(i);
		throw new AssertionError("no menu item " + title);
	}

	/** Clicks the item titled title in the shown popup menu, as its list does. */
	static void click(String title) {
		ListView l = popup();
		ListAdapter a = l.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (title.equals(String.valueOf(((MenuItem) a.getItem(i)).getTitle()))) {
				// performItemClick goes through the list's own click handling, which the Pick test
				// relies on to ignore a disabled item. The child index is offset by the first
				// visible position.
				l.performItemClick(l.getChildAt(i - l.getFirstVisiblePosition()), i, a.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no menu item " + title);
	}

	/** The dialog shown last, still showing. */
	static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue("a dialog is shown", d != null && d.isShowing());
		// The cast throws ClassCastException if the latest dialog is not an AlertDialog.
		return (AlertDialog) d;
	}

	/** Clicks a dialog's button; the dialog posts its listener's call to the looper. */
	static void button(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the view of dialog d that shows text. */
	static void click(Dialog d, String text) {
		View v = withText(d.getWindow().getDecorView(), text);
		assertNotNull(text, v);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View withText(View v, String text) {
		// Matches the text exactly, searching depth-first from the decor view.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View c = withText(((ViewGroup) v).getChildAt(i), text);
			if (c != null) return c;
		}
		return null;
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static List<String> spoken() {
		// Returns every utterance that the shadow of AppHelper.textToSpeech has recorded.
		return shadowOf(AppHelper.textToSpeech).getSpokenTextList();
	}

	String str(int id) {
		return app.getString(id);
	}
}
