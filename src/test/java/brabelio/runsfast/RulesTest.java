/*
 * Checks the card engine through MyApp's static calls and the table's state through PlayerInfo,
 * AppHelper and CanvasRenderer. Engine tests deal fixed hands, hold cards to read their type, item
 * and rank or whether they beat the table, and put them to play them; table tests tap slots and
 * wait for the computer players. Much of the state read here is static, such as PlayerInfo.scores
 * and PlayerInfo.winnerIndex, and some of it is set directly to reach a case, so each test's steps
 * rely on their order.
 */
package brabelio.runsfast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import app.game.draw.PlayerInfo;
import app.ui.AppHelper;
import app.ui.CanvasRenderer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The rules the jobs rest on: the engine's hands, beats and passes, the Play button, scoring, taps. */
public class RulesTest extends GameBase {

	/** p's held cards once cards are held: {type, item, rank}. */
	static int[] held(int p, String cards) {
		hold(p, cards);
		// The three getters describe the whole held set as the engine judged it, so hold must run
		// first.
		return new int[] {MyApp.GetHeldType(p), MyApp.GetHeldItem(p), MyApp.GetHeldRank(p)};
	}

	@Test
	public void handTypes() {
		// As these asserts show, ranks count from 3 as 0, so 7 is 4, J is 8 and K is 10; a hand
		// made of groups takes its highest group's rank, and a boat takes its trio's, as 9 9 9 J J
		// gives 6.
		deal("3c 4c 5c 6c 7c 8d 9 9 9 T T T J J Q Q K K K K 2 2 x x X X A");
		assertArrayEquals(new int[] {0, 0, 4}, held(0, "7c"));
		assertArrayEquals("a chain: its highest rank", new int[] {1, 0, 4}, held(0, "3c 4c 5c 6c 7c"));
		assertTrue("one suit: a straight flush", MyApp.IsPureChain(0));
		// The item tells chains apart by length: five cards give 0, six give 1.
		assertArrayEquals(new int[] {1, 1, 5}, held(0, "3c 4c 5c 6c 7c 8d"));
		assertFalse(MyApp.IsPureChain(0));
		assertArrayEquals(new int[] {2, 0, 8}, held(0, "J J"));
		assertArrayEquals(new int[] {3, 0, 9}, held(0, "J J Q Q"));
		assertArrayEquals(new int[] {4, 0, 6}, held(0, "9 9 9"));
		assertArrayEquals(new int[] {5, 0, 7}, held(0, "9 9 9 T T T"));
		assertArrayEquals(new int[] {6, 0, 6}, held(0, "9 9 9 J J"));
		assertArrayEquals(new int[] {7, 0, 7}, held(0, "9 9 9 T T T J J Q Q"));
		assertArrayEquals(new int[] {8, 0, 10}, held(0, "K K K K"));
		assertEquals(9, held(0, "x x X X")[0]);
		// Each is rejected: a four-card chain, two singles with a gap, a mixed joker pair, a trio
		// with a single, and pairs joined to a bomb.
		for (String bad : new String[] {"3c 4c 5c 6c", "3c 5c", "x X", "9 9 9 J", "J J Q Q K K K K"}) {
			assertTrue(bad, held(0, bad)[0] >= 10);
			assertFalse("even a lead needs a valid hand: " + bad, MyApp.CanPlayBeat(0));
		}
		assertEquals("what the Pick menu enables", 13, MyApp.GetMaxChain(0));
		assertEquals(5, MyApp.GetMaxPairs(0));
		assertEquals(2, MyApp.GetMaxTrios(0));
		assertEquals(2, MyApp.GetMaxBoats(0));
		assertEquals(4, MyApp.GetMaxBomb(0));
		assertTrue(MyApp.HasNukeType(0));
	}

	@Test
	public void beatsBombsAndJokers() {
		deal("5 5 A A A A A A 4 5 6 7 8 9", "4 4 6 6 7 7 8 8 8 8", "7 7 7 7 9 9 9 9 3 3 3 3 3",
				"Q Q Q Q x x X X 3 4 5 6 7");
		put(0, "5 5");
		hold(1, "4 4");
		assertFalse("a lower pair", MyApp.CanPlayBeat(1));
		hold(1, "6 6");
		assertTrue(MyApp.CanPlayBeat(1));
		hold(1, "6 6 7 7");
		assertFalse("another type", MyApp.CanPlayBeat(1));
		put(1, "8 8 8 8"); // a bomb beats another type
		assertEquals(1, MyApp.GetLastPlayer());
		hold(2, "7 7 7 7");
		assertFalse("a lower bomb of as many cards", MyApp.CanPlayBeat(2));
		hold(2, "9 9 9 9");
		assertTrue(MyApp.CanPlayBeat(2));
		put(2, "3 3 3 3 3"); // a bomb of more cards beats a higher one
		hold(3, "Q Q Q Q");
		assertFalse("a bomb of fewer cards", MyApp.CanPlayBeat(3));
		put(3, "x x X X"); // the four jokers beat any bomb
		hold(0, "A A A A A A");
		assertFalse("nothing beats the four jokers", MyApp.CanPlayBeat(0));
		assertTrue(MyApp.IsLastPlayer(3));
		put(3, "3 4 5 6 7");
		assertTrue(MyApp.IsNewRound(4));
		hold(0, "4 5 6 7 8");
		assertTrue(MyApp.CanPlayBeat(0));
		hold(0, "4 5 6 7 8 9");
		assertFalse("a chain of another length", MyApp.CanPlayBeat(0));
		// 2 + 4 + 5 + 4 + 5 cards were put on the table in this test, 20 in all.
		assertEquals(20, MyApp.GetPlayedCards(4));
	}

	/** A pass is announced and leaves the hand; when all pass, the last player leads anew. */
	@Test
	public void passesGiveBackTheLead() throws Exception {
		play(0, "", pairsAnd("x"), pairsAnd("x"), pairsAnd("X"));
		frames(1);
		tapCard("X");
		tap(10);
		// handLimit 14 means no slot is under a finger, as hitTestAndDoubleTap shows, so this
		// waits for the lead to come back with nothing pressed.
		until("the others pass", () -> PlayerInfo.winnerIndex == 0 && PlayerInfo.handLimit == 14, 600);
		assertEquals(0, MyApp.GetLastPlayer());
		assertEquals(1, MyApp.GetPlayedCards(4));
		// All three passed, so their 27 cards are untouched.
		for (int p = 1; p < 4; p++) assertEquals(27, MyApp.GetHandSize(p));
		assertTrue(MyApp.IsLastPlayer(0));
		tapCard("3");
		// With everyone passed, the table is clear for player 0, so a single 3 may lead.
		assertTrue("a new lead: any valid hand", MyApp.CanPlayBeat(0));
		tap(10);
		until("the lead", () -> PlayerInfo.winnerIndex == 1, 30);
		assertTrue(MyApp.IsNewRound(4));
	}

	/** Play with nothing held while leading, an invalid hand, a hand that does not beat, a pass. */
	@Test
	public void playButtonErrors() throws Exception {
		play(0, "3 5 6", "", "", "4");
		frames(1);
		tap(10);
		assertEquals(str(R.string.need_play), ShadowToast.getTextOfLatestToast());
		assertTrue("the toast is spoken", spoken().contains(str(R.string.need_play)));
		tapCard("3");
		tapCard("6");
		tap(10);
		assertEquals(str(R.string.invalid_hand), ShadowToast.getTextOfLatestToast());
		frames(40);
		assertEquals(27, MyApp.GetHandSize(0));
		assertEquals(0, PlayerInfo.winnerIndex);
		put(3, "4");
		hold(0, "3");
		// The same toast text is already the latest, so the reset shows that the next one is new.
		ShadowToast.reset();
		tap(10);
		assertEquals("a 3 does not beat a 4", str(R.string.invalid_hand), ShadowToast.getTextOfLatestToast());
		// With nothing held and a hand to beat, Play counts as a pass, shown in player 0's message
		// view.
		MyApp.HoldAllCards(0, false);
		tap(10);
		assertEquals(str(R.string.talk_a001), PlayerInfo.messageViews[0].getText().toString());
		until("the pass", () -> PlayerInfo.winnerIndex == 1, 30);
		assertEquals(27, MyApp.GetHandSize(0));
		assertEquals(3, MyApp.GetLastPlayer());
	}

	/** Loses hand sizes down to n cards by playing the rest. */
	static void shrink(int p, int n) {
		MyApp.HoldAllCards(p, false);
		while (MyApp.GetHandSize(p) - MyApp.GetHeldSize(p) > n) MyApp.FlipHeldSort(p, MyApp.GetHeldSize(p));
		MyApp.PlayHeldSort(p, 1);
	}

	/** Tiers 1-13, 14-20, 21-26, 27 cards at 1 to 4 points each; levels rise by thresholds, never fall. */
	@Test
	public void finishRoundTiersAndLevels() {
		play(0);
		shrink(0, 0);
		shrink(1, 13);
		shrink(2, 14);
		int[] t = PlayerInfo.scoreThresholds;
		// Starting 149 below threshold 3 puts the winner's score exactly on it, which reaches
		// level 3.
		PlayerInfo.scores[0] = t[3] - 149;
		PlayerInfo.finishRound();
		// Seat 0 went out; seats 1 to 3 lose 13 × 1, 14 × 2 and 27 × 4 points, and the winner
		// gains their sum, 13 + 28 + 108 = 149.
		assertArrayEquals(new int[] {149, -13, -28, -108}, PlayerInfo.penalties);
		assertEquals(t[3], PlayerInfo.scores[0]);
		// Scores are kept by face, not by seat: seat 1's loss of 13 lands on index 5, matching the
		// faces 0, 5, 6, 3 checked below.
		assertEquals(SCORES[5] - 13, PlayerInfo.scores[5]);
		assertEquals(3, PlayerInfo.getLevel(0));
		assertEquals(View.VISIBLE, PlayerInfo.messageViews[0].getVisibility());
		assertTrue(PlayerInfo.messageViews[0].getText().toString().contains(PlayerInfo.levelTitles[3]));
		// The low 26 bits of a face's packed fights hold its fight count, which this round raises
		// by one.
		for (int face : new int[] {0, 5, 6, 3}) assertEquals((FIGHTS[face] & 0x3FFFFFF) + 1, PlayerInfo.getFightCount(face));
		deal();
		shrink(0, 20);
		shrink(1, 0);
		shrink(2, 21);
		shrink(3, 26);
		PlayerInfo.winnerIndex = 1;
		// The mask 0x7C000000 covers bits 26 to 30, above the fight count, so face 5 starts the
		// round at level 9.
		PlayerInfo.packedFights[5] = AppHelper.setBits(PlayerInfo.packedFights[5], 0x7C000000, 9, 26);
		// The winner's 181 points leave face 5 at t[9] - 1, one short of threshold 9, yet its
		// level stays 9.
		PlayerInfo.scores[5] = t[9] - 182;
		PlayerInfo.finishRound();
		// Seat 1 went out; 20 × 2, 21 × 3 and 26 × 3 give 40 + 63 + 78 = 181.
		assertArrayEquals(new int[] {-40, 181, -63, -78}, PlayerInfo.penalties);
		assertEquals("no level is lost", 9, PlayerInfo.getLevel(5));
		// No level was gained this time, so seat 1 shows no message, unlike seat 0 after the first
		// round.
		assertEquals(View.INVISIBLE, PlayerInfo.messageViews[1].getVisibility());
	}

	/** The slot under a finger down, 14 for none; two downs within 400 ms, a long press. */
	@Test
	public void hitTestAndDoubleTap() throws Exception {
		start(null);
		PlayerInfo.gameStage = 1;
		for (int i = 0; i < 14; i++) {
			Rect r = CanvasRenderer.rects[i];
			touch(MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY());
			assertEquals("Start lies over Stop", i == 12 ? 11 : i, PlayerInfo.handLimit);
		}
		// Two pixels inside leftEdge and cardTop, no slot is hit, which gives 14.
		touch(MotionEvent.ACTION_DOWN, AppHelper.leftEdge + 2, AppHelper.cardTop + 2);
		assertEquals(14, PlayerInfo.handLimit);
		PlayerInfo.gameStage = 4;
		touch(MotionEvent.ACTION_DOWN, CanvasRenderer.rects[12].exactCenterX(), CanvasRenderer.rects[12].exactCenterY());
		assertEquals("no Start during play", 12, PlayerInfo.handLimit);
		touch(MotionEvent.ACTION_DOWN, CanvasRenderer.rects[11].exactCenterX(), CanvasRenderer.rects[11].top + 2);
		assertEquals(14, PlayerInfo.handLimit);
		apart();
		boolean wide = AppHelper.rateEnabled;
		touch(MotionEvent.ACTION_DOWN, 400, 200);
		touch(MotionEvent.ACTION_DOWN, 400, 200);
		assertEquals("a double tap on the table zooms", !wide, AppHelper.rateEnabled);
		assertFalse(AppHelper.toastEnabled);
		touch(MotionEvent.ACTION_DOWN, 400, 200);
		assertEquals("a third tap is a single one", !wide, AppHelper.rateEnabled);
		apart();
		touch(MotionEvent.ACTION_DOWN, 400, 200);
		assertEquals("taps 400 ms apart are single", !wide, AppHelper.rateEnabled);
		apart();
		Rect seat = CanvasRenderer.rects[1];
		touch(MotionEvent.ACTION_DOWN, seat.exactCenterX(), seat.exactCenterY());
		touch(MotionEvent.ACTION_DOWN, seat.exactCenterX(), seat.exactCenterY());
		assertTrue("a double tap off the table opens what is under it", AppHelper.toastEnabled);
		assertEquals(!wide, AppHelper.rateEnabled);
		assertEquals(1, PlayerInfo.handLimit);
	}
}
