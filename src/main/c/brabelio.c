/*
 * The game engine behind the static native methods of brabelio.runsfast.MyApp (all but the
 * sound ones, which live in stubs/c/sound.c): the deck, the hands with their held cards, the
 * history of played hands, the hand types, beating, sorting and the computer's pick.
 *
 * Cards: ids 0..103 are two decks of 52 (rank = id % 52 / 4, suit = id % 4), 104..107 the
 * jokers (two of rank 13, two of rank 14). Ranks 0..12 = 3,4,..,K,A,2; suits 0..3 = clubs,
 * diamonds, hearts, spades.
 * Piles: index 0..3 are the players' hands (held cards first), 4..GetMaxHistory() the played
 * hands, 4 the most recent (their held count is their card count).
 * One mutex guards all state: AutoPickCards runs on a background thread.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <string.h>
#include <time.h>

#define TOTAL   108
#define PLAYERS 4
#define HISTORY 20
#define NPILE   (PLAYERS + HISTORY)
#define RANKS   15

typedef struct { int n, held, player, lead; unsigned char card[TOTAL]; } Pile;
typedef struct { int type, item, rank, n, pure; } Combo;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static unsigned char deck[TOTAL], dealNo[TOTAL];
static int dealPos, played, sortMode[PLAYERS], plan[PLAYERS], ready[PLAYERS];
static Pile pile[NPILE];
static uint32_t seed32 = 1;

static int rankOf(int c) { return c < 104 ? c % 52 / 4 : 13 + (c - 104) / 2; }
static int suitOf(int c) { return c < 104 ? c % 4 : c < 106 ? 3 : 2; }
static Pile *pileAt(int i) { return i >= 0 && i < NPILE ? &pile[i] : NULL; }
static Pile *hand(int p) { return p >= 0 && p < PLAYERS ? &pile[p] : NULL; }

static uint32_t nextRandom(void)
{
	seed32 ^= seed32 << 13;
	seed32 ^= seed32 >> 17;
	seed32 ^= seed32 << 5;
	return seed32;
}

/* ---- hand types ---- */

static void setCombo(Combo *k, int type, int item, int rank) { k->type = type; k->item = item; k->rank = rank; }

/* Types: 0 solo, 1 chain 5..13, 2 pair, 3 pairs 2..13, 4 trio, 5 trios 2..9, 6 boat,
   7 boats 2..5, 8 bomb 4..8 cards, 9 the four jokers, 10 not a valid hand. */
static void classify(const unsigned char *c, int n, Combo *k)
{
	int cnt[RANKS] = {0}, i, lo = RANKS, hi = -1, kinds = 0;
	memset(k, 0, sizeof *k);
	k->type = 10;
	k->n = n;
	for (i = 0; i < n; i++) cnt[rankOf(c[i])]++;
	for (i = 0; i < RANKS; i++)
		if (cnt[i]) { kinds++; if (i < lo) lo = i; hi = i; }
	if (n == 0) return;
	if (n == 4 && cnt[13] == 2 && cnt[14] == 2) { setCombo(k, 9, 0, 14); return; }
	if (kinds == 1) {
		if (n <= 3) setCombo(k, (n - 1) * 2, 0, hi);
		else if (hi <= 12) setCombo(k, 8, n - 4, hi);
		return;
	}
	if (hi <= 12 && kinds == hi - lo + 1 && n % kinds == 0) {
		int w = n / kinds;
		for (i = lo; i <= hi && cnt[i] == w; i++) ;
		if (i > hi && w == 1 && kinds >= 5) {
			setCombo(k, 1, kinds - 5, hi);
			for (k->pure = 1, i = 1; i < n; i++)
				if (suitOf(c[i]) != suitOf(c[0])) k->pure = 0;
		} else if (i > hi && w == 2) {
			setCombo(k, 3, kinds - 2, hi);
		} else if (i > hi && w == 3 && kinds <= 9) {
			setCombo(k, 5, kinds - 2, hi);
		}
		if (k->type != 10) return;
	}
	if (n % 5 == 0 && n / 5 <= 5) {
		/* boats: b consecutive trios, the other cards all in pairs; the highest such run */
		int b = n / 5, t, r;
		for (t = 12; t >= b - 1; t--) {
			for (r = 0; r < RANKS; r++) {
				int left = cnt[r] - (r <= t && r > t - b ? 3 : 0);
				if (left < 0 || left % 2) break;
			}
			if (r == RANKS) { setCombo(k, b == 1 ? 6 : 7, b == 1 ? 0 : b - 2, t); return; }
		}
	}
}

/* Beating order: the four jokers beat everything; a bomb beats every other type; a bomb of
   more cards beats a smaller one, one of the same size needs a higher rank; any other hand
   beats only the same type with the same number of cards and a higher rank. */
static int beats(const Combo *a, const Combo *b)
{
	if (a->type >= 10) return 0;
	if (b->type >= 10) return 1;
	if (a->type == 9 || b->type == 9) return a->type == 9 && b->type != 9;
	if (a->type == 8 && b->type != 8) return 1;
	if (a->type == 8) return a->n > b->n || (a->n == b->n && a->rank > b->rank);
	return a->type == b->type && a->n == b->n && a->rank > b->rank;
}

static Combo heldOf(int i)
{
	Combo k;
	Pile *q = pileAt(i);
	classify(q ? q->card : NULL, q ? q->held : 0, &k);
	return k;
}

/* p leads when p played the last hand or none has been played */
static int leads(int p) { return pile[4].n == 0 || pile[4].player == p; }

static int canPlay(int p)
{
	Combo a = heldOf(p), last = heldOf(4);
	if (!hand(p) || a.type >= 10) return 0;
	return leads(p) || beats(&a, &last);
}

/* ---- sorting and holding ---- */

/* Orders: 0 rank, 1 suit then rank (jokers last), 2 count of the rank (most first) then rank,
   3 as dealt; bit 2 of the mode flips. Equal cards keep the deal order. */
static void sortRange(Pile *q, int from, int to, int mode, const int *cnt)
{
	long key[TOTAL], k;
	int i, j, c, r, s;
	for (i = from; i < to; i++) {
		c = q->card[i]; r = rankOf(c); s = suitOf(c);
		switch (mode & 3) {
		case 0: k = r * 4 + s; break;
		case 1: k = (r > 12 ? 4 : s) * 16 + r; break;
		case 2: k = ((8 - cnt[r]) * 16 + r) * 4 + s; break;
		default: k = 0;
		}
		k = k * 256 + dealNo[c];
		key[i] = mode & 4 ? -k : k;
	}
	for (i = from + 1; i < to; i++) {
		k = key[i]; c = q->card[i];
		for (j = i; j > from && key[j - 1] > k; j--) { key[j] = key[j - 1]; q->card[j] = q->card[j - 1]; }
		key[j] = k; q->card[j] = c;
	}
}

static void countRanks(const Pile *q, int *cnt)
{
	int i;
	memset(cnt, 0, RANKS * sizeof *cnt);
	for (i = 0; i < q->n; i++) cnt[rankOf(q->card[i])]++;
}

static void sortBlocks(int p)
{
	int cnt[RANKS];
	Pile *q = hand(p);
	if (!q) return;
	countRanks(q, cnt);
	sortRange(q, 0, q->held, sortMode[p], cnt);
	sortRange(q, q->held, q->n, sortMode[p], cnt);
}

/* holds need[r] cards of each rank r (all else released) */
static void take(int p, const int *need)
{
	Pile *q = &pile[p];
	unsigned char rest[TOTAL];
	int left[RANKS], i, h = 0, m = 0;
	memcpy(left, need, sizeof left);
	for (i = 0; i < q->n; i++) {
		int c = q->card[i];
		if (left[rankOf(c)] > 0) { left[rankOf(c)]--; q->card[h++] = c; }
		else rest[m++] = c;
	}
	memcpy(q->card + h, rest, m);
	q->held = h;
	sortBlocks(p);
}

/* ---- finding combinations ---- */

static int baseLen(int kind) { return kind == 1 ? 5 : kind == 8 ? 4 : kind == 3 || kind == 5 || kind == 7 ? 2 : 1; }

/* rank counts of p's hand; with avoid, ranks that make a bomb count as absent */
static void handCounts(int p, int avoid, int *cnt)
{
	int r;
	countRanks(&pile[p], cnt);
	for (r = 0; avoid && r <= 12; r++)
		if (cnt[r] >= 4) cnt[r] = 0;
}

/* The lowest combination of a kind (len: run length, or the cards of a bomb) with a rank above
   minRank: fills need[] with the cards to take of each rank and returns its rank, or -1. */
static int find(const int *cnt, int kind, int len, int minRank, int *need)
{
	int w = kind == 8 ? len : kind == 6 || kind == 7 ? 3 : kind / 2 + 1;
	int top = kind <= 2 && kind != 1 ? 14 : 12, t, r, pairs, p;
	if (kind == 9) {
		memset(need, 0, RANKS * sizeof *need);
		need[13] = need[14] = 2;
		return cnt[13] >= 2 && cnt[14] >= 2 && minRank < 14 ? 14 : -1;
	}
	if (kind != 1 && kind != 3 && kind != 5 && kind != 7) len = 1;
	for (t = minRank + 1 > len - 1 ? minRank + 1 : len - 1; t <= top; t++) {
		memset(need, 0, RANKS * sizeof *need);
		for (r = t - len + 1; r <= t && cnt[r] >= w; r++) need[r] = w;
		if (r <= t) continue;
		if (kind == 6 || kind == 7) {
			/* the pairs: the lowest ranks outside the trios */
			for (pairs = 0, r = 0; r < RANKS && pairs < len; r++) {
				if (need[r]) continue;
				p = cnt[r] / 2 < len - pairs ? cnt[r] / 2 : len - pairs;
				need[r] = 2 * p;
				pairs += p;
			}
			if (pairs < len) continue;
		}
		return t;
	}
	return -1;
}

/* Holds the lowest combination of kind/len in p's hand that is valid and, with mustBeat, may be
   played now (leads or beats entry 4). Holds nothing and returns 0 when there is none. */
static int hold(int p, int kind, int len, int avoid, int mustBeat)
{
	int cnt[RANKS], need[RANKS], r = -1;
	handCounts(p, avoid, cnt);
	while ((r = find(cnt, kind, len, r, need)) >= 0) {
		take(p, need);
		if (mustBeat ? canPlay(p) : heldOf(p).type < 10) return 1;
	}
	pile[p].held = 0;
	sortBlocks(p);
	return 0;
}

static int longestRun(const int *cnt, int w)
{
	int r, run = 0, best = 0;
	for (r = 0; r <= 12; r++) {
		run = cnt[r] >= w ? run + 1 : 0;
		if (run > best) best = run;
	}
	return best;
}

/* A lead: of the lowest combination of each kind and length, the one whose lowest card is
   lowest, then the one with the most cards. */
static int leadPick(int p, int avoid)
{
	static const int kinds[] = {1, 3, 5, 7, 6, 4, 2, 0}, maxLen[] = {13, 13, 9, 5, 1, 1, 1, 1};
	int cnt[RANKS], need[RANKS], best[RANKS], i, len, r, low, size, bestLow = RANKS, bestSize = 0;
	handCounts(p, avoid, cnt);
	for (i = 0; i < 8; i++)
		for (len = baseLen(kinds[i]); len <= maxLen[i]; len++) {
			if (find(cnt, kinds[i], len, -1, need) < 0) break;
			for (low = -1, size = 0, r = 0; r < RANKS; r++) {
				if (need[r] && low < 0) low = r;
				size += need[r];
			}
			if (low < bestLow || (low == bestLow && size > bestSize)) {
				bestLow = low; bestSize = size;
				memcpy(best, need, sizeof best);
			}
		}
	if (bestSize == 0) return 0;
	take(p, best);
	return 1;
}

static void autoPick(int p)
{
	Combo last = heldOf(4);
	int cnt[RANKS], need[RANKS] = {0}, r, m, lead = leads(p);
	Pile *q = &pile[p];
	q->held = q->n;
	if (q->n == 0 || canPlay(p)) {
		/* the whole hand goes out at once */
	} else if (lead) {
		if (!leadPick(p, 1)) {
			handCounts(p, 0, cnt);
			for (r = 0; r <= 12 && cnt[r] < 4; r++) ;
			if (r <= 12) { need[r] = cnt[r]; take(p, need); }
			else if (!hold(p, 9, 1, 0, 0)) leadPick(p, 0);
		}
	} else if (last.type >= 8 || (!hold(p, last.type, last.item + baseLen(last.type), 1, 1)
			&& !hold(p, last.type, last.item + baseLen(last.type), 0, 1))) {
		for (m = 4; m <= 8 && !hold(p, 8, m, 0, 1); m++) ;
		if (m > 8) hold(p, 9, 1, 0, 1);
	}
	sortBlocks(p);
	plan[p] = q->held == 0 ? 0 : lead ? 1 : 2;
	ready[p] = 1;
}

/* code = (kind << 8) | n: n = run length, count or bomb cards; 0 = the smallest of the kind */
static void pickCode(int p, int code)
{
	Combo last = heldOf(4);
	int kind = code >> 8, n = code & 0xff, m, beat = !leads(p);
	if (kind < 0 || kind > 9) return;
	if (n == 0) n = beat && last.type == kind ? last.item + baseLen(kind) : baseLen(kind);
	for (m = n; beat && m <= ((code & 0xff) == 0 && kind == 8 ? 8 : n); m++)
		if (hold(p, kind, m, 0, 1)) return;
	hold(p, kind, n, 0, 0);
}

/* ---- the calls, each under the lock ---- */

static int opHandSize(int i, int j) { Pile *q = pileAt(i); return q ? q->n : 0; }
static int opHeldSize(int i, int j) { Pile *q = pileAt(i); return q ? q->held : 0; }
static int opRank(int i, int j) { Pile *q = pileAt(i); return q && j >= 0 && j < q->n ? rankOf(q->card[j]) : 0; }
static int opSuit(int i, int j) { Pile *q = pileAt(i); return q && j >= 0 && j < q->n ? suitOf(q->card[j]) : 0; }
static int opHeldType(int i, int j) { return heldOf(i).type; }
static int opHeldItem(int i, int j) { return heldOf(i).item; }
static int opHeldRank(int i, int j) { return heldOf(i).rank; }
static int opPure(int i, int j) { return heldOf(i).pure; }
static int opCanPlay(int p, int j) { return canPlay(p); }
static int opLeads(int p, int j) { return hand(p) && leads(p); }
static int opLastPlayer(int i, int j) { return pile[4].n ? pile[4].player : -1; }
static int opPlayerId(int i, int j) { return i >= PLAYERS && i < NPILE ? pile[i].player : i; }
static int opNewRound(int i, int j) { return i >= PLAYERS && i < NPILE && pile[i].lead; }
static int opPlayed(int i, int j) { return played; }
static int opPlan(int p, int j) { return hand(p) ? plan[p] : 0; }
static int opReady(int p, int j) { return hand(p) && ready[p]; }
static int opSetReady(int p, int v) { if (hand(p)) ready[p] = v; return 0; }
static int opSortMode(int p, int j) { return hand(p) ? sortMode[p] : 0; }
static int opSetSortMode(int p, int v) { if (hand(p)) sortMode[p] = v & 7; return 0; }
static int opSetSortIndex(int p, int v) { if (hand(p)) sortMode[p] = (sortMode[p] & 4) | (v & 3); return 0; }
static int opSort(int p, int j) { sortBlocks(p); return hand(p) ? pile[p].n : 0; }
static int opPick(int p, int code) { if (hand(p)) pickCode(p, code); return 0; }
static int opAutoPick(int p, int j) { if (hand(p)) autoPick(p); return 0; }

static int opGameOver(int n, int j)
{
	int p;
	for (p = 0; dealPos >= TOTAL && p < n && p < PLAYERS; p++)
		if (pile[p].n == 0) return 1;
	return 0;
}

static int opMax(int p, int kind)
{
	int cnt[RANKS], need[RANKS], r, best = 0;
	if (!hand(p)) return 0;
	handCounts(p, 0, cnt);
	switch (kind) {
	case 1: return longestRun(cnt, 1);
	case 3:
		best = longestRun(cnt, 2);
		return best ? best : cnt[13] >= 2 || cnt[14] >= 2;
	case 5: return longestRun(cnt, 3);
	case 7:
		for (best = 5; best > 0 && find(cnt, best == 1 ? 6 : 7, best, -1, need) < 0; best--) ;
		return best;
	case 8:
		for (r = 0; r <= 12; r++) if (cnt[r] > best) best = cnt[r];
		return best;
	default: return cnt[13] >= 2 && cnt[14] >= 2;
	}
}

static int opHoldAll(int p, int on)
{
	if (hand(p)) { pile[p].held = on ? pile[p].n : 0; sortBlocks(p); }
	return 0;
}

/* moves card j into or out of the held block */
static int opFlip(int p, int j)
{
	Pile *q = hand(p);
	int c;
	if (!q || j < 0 || j >= q->n) return 0;
	c = q->card[j];
	if (j < q->held) {
		memmove(q->card + j, q->card + j + 1, q->held - 1 - j);
		q->card[--q->held] = c;
	} else {
		memmove(q->card + q->held + 1, q->card + q->held, j - q->held);
		q->card[q->held++] = c;
	}
	sortBlocks(p);
	return 0;
}

/* the held cards become history entry 4, older entries move up, the oldest drops */
static int opPlayHeld(int p, int how)
{
	Pile *q = hand(p), *e = &pile[4];
	if (!q || q->held == 0) return 0;
	memmove(e + 1, e, (HISTORY - 1) * sizeof *e);
	e->n = e->held = q->held;
	e->player = p;
	e->lead = how == 1;
	memcpy(e->card, q->card, q->held);
	memmove(q->card, q->card + q->held, q->n - q->held);
	q->n -= q->held;
	played += q->held;
	q->held = 0;
	plan[p] = how;
	return 0;
}

static int opDraw(int p, int slot)
{
	Pile *q = hand(p);
	int c;
	if (!q || dealPos >= TOTAL) return 0;
	c = deck[dealPos];
	dealNo[c] = dealPos++;
	q->card[q->n++] = c;
	return rankOf(c) == 0 && suitOf(c) == 3;
}

static int opReset(int current, int count)
{
	memset(pile, 0, sizeof pile);
	memset(plan, 0, sizeof plan);
	memset(ready, 0, sizeof ready);
	dealPos = played = 0;
	return 0;
}

/* seed < 0: a random shuffle; else repeatable with that seed */
static int opInit(int seed, int j)
{
	int i, k;
	unsigned char c;
	seed32 = seed < 0 ? (uint32_t)time(NULL) ^ (uint32_t)clock() << 12 ^ (uint32_t)(uintptr_t)&k
			: (uint32_t)seed * 2654435761u ^ 0x9e3779b9u;
	if (seed32 == 0) seed32 = 1;
	for (i = 0; i < TOTAL; i++) deck[i] = i;
	for (i = TOTAL - 1; i > 0; i--) {
		k = nextRandom() % (i + 1);
		c = deck[i]; deck[i] = deck[k]; deck[k] = c;
	}
	return 0;
}

static int call(int (*op)(int, int), int a, int b)
{
	int r;
	pthread_mutex_lock(&lock);
	r = op(a, b);
	pthread_mutex_unlock(&lock);
	return r;
}

#define JNI(type, name) JNIEXPORT type JNICALL Java_brabelio_runsfast_MyApp_##name
#define ARGS JNIEnv *env, jclass cls

JNI(void, InitCardGame)(ARGS, jint seed) { call(opInit, seed, 0); }
JNI(jint, GetMaxHistory)(ARGS) { return PLAYERS + HISTORY - 1; }
JNI(jint, GetTotalCards)(ARGS) { return TOTAL; }
JNI(jint, GetCardRank)(ARGS, jint i, jint j) { return call(opRank, i, j); }
JNI(jint, GetCardSuit)(ARGS, jint i, jint j) { return call(opSuit, i, j); }
JNI(jint, GetHandSize)(ARGS, jint i) { return call(opHandSize, i, 0); }
JNI(jboolean, IsAutoReady)(ARGS, jint p) { return call(opReady, p, 0) != 0; }
JNI(void, SetAutoReady)(ARGS, jint p, jboolean v) { call(opSetReady, p, v != 0); }
JNI(void, FlipHeldSort)(ARGS, jint p, jint j) { call(opFlip, p, j); }
JNI(void, PlayHeldSort)(ARGS, jint p, jint how) { call(opPlayHeld, p, how); }
JNI(jint, GetHeldRank)(ARGS, jint i) { return call(opHeldRank, i, 0); }
JNI(jint, GetHeldItem)(ARGS, jint i) { return call(opHeldItem, i, 0); }
JNI(jint, GetHeldSize)(ARGS, jint i) { return call(opHeldSize, i, 0); }
JNI(jint, GetHeldType)(ARGS, jint i) { return call(opHeldType, i, 0); }
JNI(jint, GetPickItem)(ARGS, jint kind, jint n) { return kind << 8 | n; }
JNI(jint, GetPlayedCards)(ARGS, jint n) { return call(opPlayed, n, 0); }
JNI(void, SetSortIndex)(ARGS, jint p, jint index) { call(opSetSortIndex, p, index); }
JNI(void, PickPlayerCards)(ARGS, jint p, jint code) { call(opPick, p, code); }
JNI(jint, GetPlayerId)(ARGS, jint i) { return call(opPlayerId, i, 0); }
JNI(jint, GetPlayerPlan)(ARGS, jint p) { return call(opPlan, p, 0); }
JNI(jint, GetLastPlayer)(ARGS) { return call(opLastPlayer, 0, 0); }
JNI(jint, GetSortIndex)(ARGS, jint p) { return call(opSortMode, p, 0) & 3; }
JNI(void, SetSortMode)(ARGS, jint p, jint mode) { call(opSetSortMode, p, mode); }
JNI(jint, GetSortMode)(ARGS, jint p) { return call(opSortMode, p, 0); }
JNI(jboolean, HasNukeType)(ARGS, jint p) { return call(opMax, p, 9) != 0; }
JNI(void, AutoPickCards)(ARGS, jint p) { call(opAutoPick, p, 0); }
JNI(jboolean, IsGameOver)(ARGS, jint n) { return call(opGameOver, n, 0) != 0; }
JNI(jboolean, IsNewRound)(ARGS, jint i) { return call(opNewRound, i, 0) != 0; }
JNI(jint, SortPlayerCards)(ARGS, jint p) { return call(opSort, p, 0); }
JNI(jboolean, IsPureChain)(ARGS, jint i) { return call(opPure, i, 0) != 0; }
JNI(jboolean, IsFlipSort)(ARGS, jint p) { return (call(opSortMode, p, 0) & 4) != 0; }
JNI(jint, GetMaxBoats)(ARGS, jint p) { return call(opMax, p, 7); }
JNI(jint, GetMaxTrios)(ARGS, jint p) { return call(opMax, p, 5); }
JNI(jint, GetMaxPairs)(ARGS, jint p) { return call(opMax, p, 3); }
JNI(jint, GetMaxChain)(ARGS, jint p) { return call(opMax, p, 1); }
JNI(jint, GetMaxBomb)(ARGS, jint p) { return call(opMax, p, 8); }
JNI(jboolean, DrawOneCard)(ARGS, jint p, jint slot) { return call(opDraw, p, slot) != 0; }
JNI(jboolean, CanPlayBeat)(ARGS, jint p) { return call(opCanPlay, p, 0) != 0; }
JNI(void, HoldAllCards)(ARGS, jint p, jboolean on) { call(opHoldAll, p, on != 0); }
JNI(jboolean, IsLastPlayer)(ARGS, jint p) { return call(opLeads, p, 0) != 0; }
JNI(void, ResetGameData)(ARGS, jint current, jint count) { call(opReset, current, count); }
