/*
 * Each test drives one job end to end, starting from the state reset leaves. It builds MyApp
 * through start or play, feeds taps, menu clicks and dialog buttons, and runs frames until the
 * game reacts. It then checks the static fields of PlayerInfo, AppHelper and CanvasRenderer,
 * MyApp's native hand queries and the saved preferences. Rect numbers index CanvasRenderer.rects
 * as these tests use them: 5 Sort, 6 Pick, 7 Move, 8 Zoom, 9 the pile, 10 Play, 11 Start and
 * Again, 12 Stop, 13 the deck, and 0 and 1 open seat info.
 */
package brabelio.runsfast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.game.draw.PlayerInfo;
import app.ui.AppHelper;
import app.ui.CanvasRenderer;
import emoji.EmojiTable;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One test a job of the app (JOBS.md), each through MyApp as the program joins it. */
public class JobsTest extends GameBase {

	/** 1. Start: set up on the first pre-draw, the first run's story until a tap, the splash, the title. */
	@Test
	public void job01Start() throws Exception {
		start(null);
		// A first start counts one launch and stores a nonzero first-launch time.
		assertEquals("a launch is counted and saved", 1, AppHelper.prefs.getLong("LAUNCH_COUNT", 0));
		assertTrue(AppHelper.prefs.getLong("FIRST_LAUNCH", 0) > 0);
		assertNotNull(EmojiTable.typeface);
		assertEquals(25, EmojiTable.groups.length);
		// Slot 0 holds a rewarded interstitial once the consent listener's loads have called back
		// during start.
		assertNotNull("the consent request loads the ads", app.adHolder.rewardedInterstitials[0]);
		int width = CanvasRenderer.frameWidth;
		// 60 frames are 2.4 s of looper time; the stage stays 0 and the frame width does not
		// change while the story runs.
		frames(60);
		assertEquals("the story scrolls on the first run", 0, PlayerInfo.gameStage);
		assertEquals(width, CanvasRenderer.frameWidth);
		// The middle of the 800 by 480 screen, since at mdpi one dp is one pixel.
		tap(400, 240);
		// Up to 200 frames, or 8 s of looper time.
		until("the splash gives way to the title", () -> PlayerInfo.gameStage == 1, 200);
		int turn = CanvasRenderer.frameIndex;
		frames(3);
		// On the title screen, frameIndex advances by exactly one per frame.
		assertEquals("the logo turns", turn + 3, CanvasRenderer.frameIndex);
	}

	/** 2. New game: Start saves and shuffles, the deal (fast after a tap on the deck), the opener. */
	@Test
	public void job02NewGame() throws Exception {
		start(null);
		PlayerInfo.gameStage = 1;
		// Slow dealing keeps the deal under way after 30 frames, and Start must save this false.
		PlayerInfo.fastDealing = false;
		tap(11);
		assertEquals(2, PlayerInfo.gameStage);
		// The default of true makes a missing key fail as well.
		assertFalse("Start saves the settings", AppHelper.prefs.getBoolean("FAST_DEALING", true));
		frames(30);
		assertEquals(3, PlayerInfo.gameStage);
		// After 30 frames of slow dealing, player 0 holds fewer than 3 cards.
		assertTrue(MyApp.GetHandSize(0) < 3);
		tap(13);
		until("a round a frame after the deck is tapped", () -> PlayerInfo.gameStage == 4, 60);
		for (int p = 0; p < 4; p++) assertEquals(27, MyApp.GetHandSize(p));
		assertEquals(PlayerInfo.winnerIndex, PlayerInfo.mode);
		// find throws unless the leader holds "3s" (rank 0, suit 3), so the opener is whoever
		// holds that card.
		find(PlayerInfo.winnerIndex, "3s");
		assertTrue("the opener is announced", spoken().contains(str(R.string.talk_spade3)));
	}

	/** 3. A turn: tap a card, the Pick menu and its sub-menu, Play. */
	@Test
	public void job03PickAndPlay() throws Exception {
		// Player 0 leads with 26 paired cards and an x; the other seats are dealt the rest.
		play(0, pairsAnd("x"));
		frames(1);
		tapCard("7");
		// The held card comes first in the hand, and rank 4 is '7' in RANKS.
		assertEquals(1, MyApp.GetHeldSize(0));
		assertEquals(4, MyApp.GetCardRank(0, 0));
		menu(6);
		// With only pairs and one x in hand, these six picks are expected to be disabled while
		// pairs is enabled.
		String[] disabled = {str(R.string.menu_trio), str(R.string.menu_trios), str(R.string.menu_boat),
				str(R.string.menu_boats), str(R.string.menu_bomb), str(R.string.menu_nuke)};
		for (String t : disabled) assertFalse(t, item(t).isEnabled());
		assertTrue(item(str(R.string.menu_pairs)).isEnabled());
		click(str(R.string.menu_bomb));
		assertEquals("a disabled item does nothing", 1, MyApp.GetHeldSize(0));
		// Pair replaces the single 7 with held type 2 at rank 0, the '3' of RANKS.
		click(str(R.string.menu_pair));
		assertEquals(2, MyApp.GetHeldType(0));
		assertEquals(0, MyApp.GetHeldRank(0));
		menu(6);
		click(str(R.string.menu_pairs));
		// The sub-menu's second entry holds six cards, three pairs, of held type 3.
		click(app.pairNames[1]);
		assertEquals(3, MyApp.GetHeldType(0));
		assertEquals(6, MyApp.GetHeldSize(0));
		tap(10);
		// winnerIndex moving to 1 marks the end of player 0's turn.
		until("the play", () -> PlayerInfo.winnerIndex == 1, 30);
		// Table slot 4 records the play: player 0, type 3, rank 2, and the hand drops from 27 to
		// 21 cards.
		assertEquals(0, MyApp.GetPlayerId(4));
		assertEquals(3, MyApp.GetHeldType(4));
		assertEquals(2, MyApp.GetHeldRank(4));
		assertEquals(21, MyApp.GetHandSize(0));
	}

	/** 3. A turn: the Move and Sort menus, and Zoom. */
	@Test
	public void job03MoveSortZoom() throws Exception {
		// No names are given, so all four hands come from the seed-7 shuffle alone.
		play(0);
		frames(1);
		menu(7);
		click(str(R.string.menu_hold_all));
		// Hold all moves all 27 cards into the held part; hold none clears it.
		assertEquals(27, MyApp.GetHeldSize(0));
		menu(7);
		click(str(R.string.menu_hold_none));
		assertEquals(0, MyApp.GetHeldSize(0));
		menu(5);
		// Sort index 0, by rank, is the one checked at first.
		assertTrue(item(str(R.string.menu_sort_rank)).isChecked());
		click(str(R.string.menu_sort_suit));
		assertEquals(1, MyApp.GetSortIndex(0));
		// The suit order key, described at suitOrder, must never decrease along the hand.
		for (int j = 1; j < 27; j++) assertTrue(suitOrder(j - 1) <= suitOrder(j));
		menu(5);
		assertTrue(item(str(R.string.menu_sort_suit)).isChecked());
		click(str(R.string.menu_sort_flip));
		// The flip bit reverses that same key, so it must never increase.
		assertTrue(MyApp.IsFlipSort(0));
		for (int j = 1; j < 27; j++) assertTrue(suitOrder(j - 1) >= suitOrder(j));
		tap(8);
		frames(1);
		// Zoom toggles AppHelper.rateEnabled: one tap turns it on, the next turns it off.
		assertTrue("Zoom widens the hand", AppHelper.rateEnabled);
		tap(8);
		frames(1);
		assertFalse(AppHelper.rateEnabled);
	}

	/** 3. A turn: with auto-pick and auto-pass the computer picks for the player, here a pass. */
	@Test
	public void job03AutoPass() throws Exception {
		PlayerInfo.autoPassing = true;
		PlayerInfo.autoPicking = false;
		play(0, pairsAnd("x"), "", "", "X");
		// Player 3 plays the X through the native calls alone, leaving player 0 to answer.
		put(3, "X");
		until("the pick", () -> MyApp.IsAutoReady(0), 40);
		// After 40 frames (1.6 s) with the pick ready but auto-pick off, there is still no pass
		// and the plan is 0.
		frames(40);
		assertEquals("without auto-pick the player passes by hand", 0, PlayerInfo.winnerIndex);
		assertEquals(0, MyApp.GetPlayerPlan(0));
		PlayerInfo.autoPicking = true;
		// Turning auto-pick on is enough for the pass to go through within 80 frames.
		until("the pass", () -> PlayerInfo.winnerIndex == 1, 80);
		assertTrue(spoken().contains(str(R.string.talk_a001)));
		// The last player is still 3 and player 0 kept all 27 cards, so player 0 passed.
		assertEquals(3, MyApp.GetLastPlayer());
		assertEquals(27, MyApp.GetHandSize(0));
	}

	/**
	 * Sort key of player 0's card j: suit*16+rank, with ranks above 12 counted as suit 4 so they
	 * sort after every suit. Rank 5 of suit 2 gives 37; rank 13 gives 77.
	 */
	static int suitOrder(int j) {
		int r = MyApp.GetCardRank(0, j);
		return (r > 12 ? 4 : MyApp.GetCardSuit(0, j)) * 16 + r;
	}

	/** 4. Computer turns: each picks off the UI thread, beats, talks; a tap hides the bubble. */
	@Test
	public void job04ComputerTurns() throws Exception {
		// Player 0 is dealt from the shuffle; seats 1 to 3 get pairs, with seat 3 holding X
		// instead of x.
		play(0, "", pairsAnd("x"), pairsAnd("x"), pairsAnd("X"));
		frames(1);
		// Player 0 leads a single 3.
		tapCard("3");
		tap(10);
		until("player 1's turn", () -> PlayerInfo.winnerIndex == 1, 30);
		frames(1);
		TextView bubble = PlayerInfo.messageViews[1];
		// While player 1's pick runs in the background, its bubble shows talk_wait.
		assertEquals(str(R.string.talk_wait), bubble.getText().toString());
		until("player 1 beats", () -> str(R.string.talk_a002).equals(bubble.getText().toString()), 300);
		bubble.performClick();
		assertEquals(View.INVISIBLE, bubble.getVisibility());
		boolean[] flew = {false};
		// flew latches true on any frame where cacheEnabled was set, and the && checks winnerIndex
		// only after that.
		until("the round", () -> (flew[0] |= CanvasRenderer.cacheEnabled) && PlayerInfo.winnerIndex == 0, 600);
		// Slots 4 to 7 hold the round's plays with player ids 3, 2, 1 and 0, each of held type 0,
		// with ranks strictly falling from slot 4 to slot 7.
		for (int i = 4; i < 8; i++) {
			assertEquals(7 - i, MyApp.GetPlayerId(i));
			assertEquals(0, MyApp.GetHeldType(i));
			if (i > 4) assertTrue(MyApp.GetHeldRank(i - 1) > MyApp.GetHeldRank(i));
		}
		assertTrue(spoken().contains(str(R.string.talk_a002)));
	}

	/** 5. Game over: the player's auto-pick plays the whole hand; scores, fights, promotion, Again. */
	@Test
	public void job05GameOver() throws Exception {
		PlayerInfo.autoPassing = true;
		// Nine ranks of triples, from 3 to J, give player 0 a 27-card hand, and player 0 leads.
		play(0, "3 3 3 4 4 4 5 5 5 6 6 6 7 7 7 8 8 8 9 9 9 T T T J J J");
		// Auto-pick has held the whole hand once the held size reaches 27.
		until("the auto-pick", () -> MyApp.IsAutoReady(0) && MyApp.GetHeldSize(0) == 27, 100);
		tap(10);
		until("game over", () -> PlayerInfo.gameStage == 5, 150);
		// Player 0 gets 324, three times 108, and each other seat gets -108, so the penalties sum
		// to zero.
		assertEquals(324, PlayerInfo.penalties[0]);
		for (int p = 1; p < 4; p++) assertEquals(-108, PlayerInfo.penalties[p]);
		// Entry 5 of scores is expected to lose 108 from its initial value.
		assertEquals(SCORES[5] - 108, PlayerInfo.scores[5]);
		for (int p = 0; p < 4; p++) {
			int face = PlayerInfo.getFaceIndex(p);
			// The low 26 bits of a packed fight entry hold the count, which one game raises by one
			// for every seat's face.
			assertEquals((FIGHTS[face] & 0x3FFFFFF) + 1, PlayerInfo.getFightCount(face));
		}
		// The winner's level is above 0, and its title appears in player 0's bubble.
		assertTrue(PlayerInfo.getLevel(0) > 0);
		assertTrue(PlayerInfo.messageViews[0].getText().toString().contains(PlayerInfo.levelTitles[PlayerInfo.getLevel(0)]));
		tap(11);
		// Again, on rect 11, goes straight back to stage 2.
		assertEquals("Again", 2, PlayerInfo.gameStage);
	}

	/** 6. Player info: a double tap or a long press on a seat; male/female; Auto and Stop. */
	@Test
	public void job06PlayerInfo() throws Exception {
		play(0);
		frames(1);
		// The frame after a double tap on rect 1 opens player info for seat 1's face.
		doubleTap(1);
		frames(1);
		AlertDialog d = dialog();
		int face = PlayerInfo.getFaceIndex(1), level = PlayerInfo.getLevel(face);
		assertEquals(PlayerInfo.playerNames[face], text(d, R.id.value_name));
		assertEquals(PlayerInfo.playerAges[face], text(d, R.id.value_age));
		assertEquals(String.valueOf(level), text(d, R.id.value_level));
		assertEquals(PlayerInfo.levelTitles[level], text(d, R.id.value_title));
		assertEquals(NumberFormat.getIntegerInstance().format(PlayerInfo.getFightCount(face)), text(d, R.id.value_fight));
		assertEquals(NumberFormat.getIntegerInstance().format(PlayerInfo.scores[face]), text(d, R.id.value_score));
		assertEquals(PlayerInfo.playerIntros[face], text(d, R.id.value_intro));
		d.findViewById(R.id.player_female).performClick();
		// Female sets the bit of value 4 in seat 1's flags; male clears it.
		assertEquals(4, PlayerInfo.playerFlags[1] & 4);
		d.findViewById(R.id.player_male).performClick();
		assertEquals(0, PlayerInfo.playerFlags[1] & 4);
		button(d, AlertDialog.BUTTON_POSITIVE);
		// A long press on rect 0 opens the same dialog, with Auto enabled.
		press(0);
		d = dialog();
		assertTrue(d.findViewById(R.id.value_auto).isEnabled());
		d.findViewById(R.id.value_auto).performClick();
		button(d, AlertDialog.BUTTON_POSITIVE);
		// Auto followed by OK sets finished; the player's own plays then follow, seen as
		// GetLastPlayer becoming 0.
		assertTrue("Auto plays for the player", PlayerInfo.finished);
		until("the player's auto play", () -> MyApp.GetLastPlayer() == 0, 300);
		tap(12);
		// Stop, on rect 12, clears finished at once.
		assertFalse("Stop ends it", PlayerInfo.finished);
	}

	/** 7. Game history: a long press or a double tap on the pile lists the hands played. */
	@Test
	public void job07History() throws Exception {
		play(0, "3 3", "4 4");
		frames(1);
		press(9);
		AlertDialog d = dialog();
		// Before any play, the history text ends with the none marker.
		assertTrue(text(d, R.id.game_history).endsWith("(" + str(R.string.text_none) + ")"));
		button(d, AlertDialog.BUTTON_POSITIVE);
		put(0, "3 3");
		put(1, "4 4");
		// Both plays went through put with no frames between them, so the history counts two.
		doubleTap(9);
		frames(1);
		d = dialog();
		assertTrue(text(d, R.id.game_history).endsWith("(" + str(R.string.text_latest) + " 2)"));
		TableLayout rows = d.findViewById(R.id.table_history);
		// The table has one row per play, newest first.
		assertEquals(2, rows.getChildCount());
		String last = rowText(rows, 0), first = rowText(rows, 1);
		assertTrue(last, last.contains(PlayerInfo.playerNames[PlayerInfo.getFaceIndex(1)]) && last.contains(str(R.string.last_hand)));
		// Row 0 is player 1's pair of fours, each 4 followed by a suit symbol.
		assertTrue(last, last.contains(str(R.string.menu_pair)) && last.matches("(?s).*4[♣♦♥♠] .*4[♣♦♥♠].*"));
		assertFalse(last.contains(str(R.string.new_round)));
		// Row 1, player 0's opening play, is the one marked new_round.
		assertTrue(first, first.contains(PlayerInfo.playerNames[PlayerInfo.getFaceIndex(0)]) && first.contains(str(R.string.new_round)));
	}

	static String rowText(TableLayout rows, int i) {
		// Joins the text of a row's first two cells with a space.
		android.view.ViewGroup row = (android.view.ViewGroup) rows.getChildAt(i);
		return ((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText();
	}

	/** 8. Settings: the Back key's dialog, each check box and the seek bar, Close saves, Rate, Quit's Nope. */
	@Test
	public void job08Settings() throws Exception {
		start(null);
		app.onBackPressed();
		AlertDialog d = dialog();
		// ids, keys and values line up by index: the box, the preference key and the static field
		// of one setting.
		int[] ids = {R.id.check_talks, R.id.check_notes, R.id.check_deals, R.id.check_sound, R.id.check_music,
				R.id.check_text2, R.id.check_picks, R.id.check_pass2};
		String[] keys = {"NAGGING_BOTS", "PROMPT_NOTES", "FAST_DEALING", "SOUND_EFFECT", "MUSIC_EFFECT",
				"VOICE_EFFECT", "AUTO_PICKING", "AUTO_PASSING"};
		BooleanSupplier[] values = {() -> PlayerInfo.naggingBots, () -> PlayerInfo.promptNotes, () -> PlayerInfo.fastDealing,
				() -> AppHelper.soundOn, () -> AppHelper.musicOn, () -> AppHelper.speechOn, () -> PlayerInfo.autoPicking,
				() -> PlayerInfo.autoPassing};
		for (int i = 0; i < ids.length; i++) {
			CheckBox box = d.findViewById(ids[i]);
			boolean was = values[i].getAsBoolean();
			assertEquals(keys[i], was, box.isChecked());
			// Each box must show the current value and flip it when clicked.
			box.performClick();
			assertEquals(keys[i], !was, values[i].getAsBoolean());
		}
		((SeekBar) d.findViewById(R.id.seek_bar)).setProgress(7);
		// Seek bar progress 7 sets the current rank to 7.
		assertEquals(7, PlayerInfo.getCurrentRank());
		String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(AppHelper.prefs.getLong("FIRST_LAUNCH", 0)));
		String info = text(d, R.id.date_info);
		assertTrue(info, info.startsWith(AppHelper.appName + " " + AppHelper.versionName) && info.contains(date));
		button(d, AlertDialog.BUTTON_POSITIVE);
		assertFalse(d.isShowing());
		// The default is the opposite of the expected value, so a missing key fails as well.
		for (int i = 0; i < ids.length; i++) assertEquals(keys[i], values[i].getAsBoolean(), AppHelper.prefs.getBoolean(keys[i], !values[i].getAsBoolean()));
		// Bits 6 to 10 of STATE0 hold the rank, so 7 is stored as 7 << 6 = 448 alongside the other
		// bits.
		assertEquals(7, (AppHelper.prefs.getInt("STATE0", 0) >> 6) & 31);
		app.onBackPressed();
		// Neutral is Rate, which starts the store intent.
		button(dialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("market://details?id=brabelio.runsfast", shadowOf(app).getNextStartedActivity().getDataString());
		app.onBackPressed();
		// Negative is Quit, which opens the confirmation; its neutral button is Nope.
		button(dialog(), AlertDialog.BUTTON_NEGATIVE);
		d = dialog();
		assertTrue(text(d, android.R.id.message).contains(str(R.string.want_exit)));
		button(d, AlertDialog.BUTTON_NEUTRAL);
		assertFalse("Nope stays", app.isFinishing());
		assertNotNull(AppHelper.appName);
	}

	/** 9. Rating prompt: on a save after 16 fights of the player's face; Remind me, then Rate. */
	@Test
	public void job09Rating() throws Exception {
		start(null);
		// With 15 fights, a pause, which saves, shows no prompt.
		PlayerInfo.packedFights[0] = 15;
		ctl.pause().resume();
		assertEquals(0, ShadowDialog.getShownDialogs().size());
		// With 16 fights, the next pause shows the prompt.
		PlayerInfo.packedFights[0] = 16;
		ctl.pause();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		click(d, str(R.string.remind_me));
		assertFalse(d.isShowing());
		// Remind me lets the next save show the prompt again, as the second shown dialog.
		ctl.resume().pause();
		d = ShadowDialog.getLatestDialog();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		click(d, str(R.string.rate_this));
		assertFalse(d.isShowing());
		assertTrue("Rate is remembered", AppHelper.prefs.getBoolean("RATING_READY", false));
		assertEquals("market://details?id=brabelio.runsfast", shadowOf(app).getNextStartedActivity().getDataString());
		// After Rate there is no further prompt, so the shown count stays 2.
		ctl.resume().pause();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	/** 10. Persistence: settings saved on pause and loaded at start; stage and seats survive recreation. */
	@Test
	public void job10Persistence() throws Exception {
		start(null);
		PlayerInfo.autoPassing = true;
		PlayerInfo.naggingBots = false;
		AppHelper.musicOn = false;
		// Player 0's sort mode 6 must survive. reset does not touch it, so it is set to 0 by hand
		// before the second start.
		MyApp.SetSortMode(0, 6);
		PlayerInfo.scores[0] = 77;
		PlayerInfo.packedFights[0] = 5;
		PlayerInfo.playerFlags[1] |= 4;
		// Destroying the activity runs pause, which saves; reset then wipes the statics.
		ctl.pause().stop().destroy();
		reset();
		MyApp.SetSortMode(0, 0);
		start(null);
		assertTrue(PlayerInfo.autoPassing);
		assertFalse(PlayerInfo.naggingBots);
		assertFalse(AppHelper.musicOn);
		assertEquals(6, MyApp.GetSortMode(0));
		assertEquals(77, PlayerInfo.scores[0]);
		assertEquals(5, PlayerInfo.getFightCount(0));
		assertEquals(4, PlayerInfo.playerFlags[1] & 4);
		assertEquals(2, AppHelper.prefs.getLong("LAUNCH_COUNT", 0));
		PlayerInfo.gameStage = 4;
		PlayerInfo.currentPlayer = 2;
		PlayerInfo.winnerIndex = 3;
		PlayerInfo.mode = 1;
		PlayerInfo.lastAction = 0;
		Bundle saved = new Bundle();
		// A recreation: state is saved into the bundle, then restored by start(saved).
		ctl.saveInstanceState(saved).pause().stop().destroy();
		PlayerInfo.gameStage = PlayerInfo.currentPlayer = PlayerInfo.winnerIndex = PlayerInfo.mode = 0;
		PlayerInfo.lastAction = 2;
		// appName goes back to null so start can wait for the new layout.
		AppHelper.appName = null;
		start(saved);
		assertEquals(4, PlayerInfo.gameStage);
		assertEquals(2, PlayerInfo.currentPlayer);
		assertEquals(3, PlayerInfo.winnerIndex);
		assertEquals(1, PlayerInfo.mode);
		assertEquals(0, PlayerInfo.lastAction);
		assertEquals("the player's seat is bottom left", AppHelper.cardTop, CanvasRenderer.rects[2].top);
		assertTrue(CanvasRenderer.rects[2].left < 0);
		assertEquals("a recreation is no launch", 2, AppHelper.prefs.getLong("LAUNCH_COUNT", 0));
	}

	/** 11. Ads: game over shows the rewarded interstitial; its reward adds 10 and saves; Quit's Yes. */
	@Test
	public void job11AdsAndRewards() throws Exception {
		play(0);
		// Player 0 plays all 27 cards at once as a lead.
		MyApp.HoldAllCards(0, true);
		MyApp.PlayHeldSort(0, 1);
		until("game over", () -> PlayerInfo.gameStage == 5, 80);
		assertEquals(str(R.string.level_done) + "\n" + str(R.string.please_wait), ShadowToast.getTextOfLatestToast());
		// After the rewarded interstitial's reward, the score is the initial one plus the penalty
		// plus 10, and it is saved as SCORE0.
		assertEquals(SCORES[0] + PlayerInfo.penalties[0] + 10, PlayerInfo.scores[0]);
		assertEquals(PlayerInfo.scores[0], AppHelper.prefs.getInt("SCORE0", 0));
		// The shown ad was dismissed, clearing adReady, and slot 0 loaded again.
		assertFalse(AppHelper.adReady);
		assertNotNull("a shown ad loads again", app.adHolder.rewardedInterstitials[0]);
		app.onBackPressed();
		// Quit, then Yes: the activity finishes, and releaseAll has dropped the ad arrays and
		// appName.
		button(dialog(), AlertDialog.BUTTON_NEGATIVE);
		button(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue("Yes quits", app.isFinishing());
		assertNull(app.adHolder.interstitials);
		assertNull(app.adHolder.rewardedInterstitials);
		assertNull(AppHelper.appName);
	}

	/** 12. Sound: music through MediaPlayer, effects through the native stand-in; the no-network notice. */
	@Test
	public void job12SoundAndNetwork() throws Exception {
		start(null);
		PlayerInfo.gameStage = 1;
		frames(1);
		// One frame on the title starts the music from the first entry of soundIds.
		assertEquals(R.raw.liang_zhi_lao_hu, AppHelper.currentSoundRes);
		assertTrue(AppHelper.mediaPlayer.isPlaying());
		AppHelper.musicOn = false;
		frames(1);
		// With music off, the next frame leaves the player not playing.
		assertFalse(AppHelper.mediaPlayer.isPlaying());
		AppHelper.musicOn = true;
		play(0);
		frames(1);
		assertTrue(AppHelper.currentSoundRes == EmojiTable.soundIds[0] || AppHelper.currentSoundRes == EmojiTable.soundIds[1]);
		tap(8);
		// Zoom plays effect 14; with sound off, the next tap leaves effect 13 silent.
		assertFalse("Zoom's effect plays", MyApp.IsNotPlaying(14));
		AppHelper.soundOn = false;
		tap(8);
		assertTrue(MyApp.IsNotPlaying(13));
		Bitmap before = CanvasRenderer.canvasBitmap.copy(Bitmap.Config.ARGB_8888, false);
		int clock = 0;
		// Counts the pixels that differ from 0xFF3232FF in a 76-pixel strip, one text line high,
		// at the top right; more than 20 means something is drawn there.
		for (int x = AppHelper.rightEdge - 80; x < AppHelper.rightEdge - 4; x++)
			for (int y = 0; y < PlayerInfo.lineHeight; y++) if (before.getPixel(x, y) != 0xFF3232FF) clock++;
		assertTrue("the clock at the top right", clock > 20);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the next frame must change more than 20 pixels on one row
		// between the info line and the cards.
		shadowOf(cm).setActiveNetworkInfo(null);
		frames(1);
		int y = (AppHelper.infoTop + AppHelper.cardTop) / 2 + CanvasRenderer.layoutX1, changed = 0;
		for (int x = AppHelper.leftEdge; x < AppHelper.rightEdge; x++)
			if (before.getPixel(x, y) != CanvasRenderer.canvasBitmap.getPixel(x, y)) changed++;
		assertTrue("the no-network notice is drawn", changed > 20);
	}
}
