/*
 * Holds the card game's shared static state and the helpers around it: per-seat flag words,
 * per-face fight and score records, the four seat message views and the option switches. Seat
 * flags pack a face index, sort mode and rank into one int, and fight words pack a level and a
 * fight count, so most methods first map a seat to its face index and then read or rewrite those
 * bit fields. loadSettings and saveSettings move these arrays and switches to and from
 * SharedPreferences. finishRound turns the cards left in each hand into score changes, fight
 * counts and level-ups. The class also extends AsyncTask so that autoPick can run
 * MyApp.AutoPickCards on a background thread.
 */
package app.game.draw;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.emoji2.text.EmojiCompat;
import app.ui.AppHelper;
import app.ui.RateClickListener;
import app.ui.CanvasRenderer;
import util.HtmlBuilder;
import brabelio.runsfast.MyApp;
import brabelio.runsfast.R;

import java.text.NumberFormat;

/**
 * 游戏状态类。
 * 用于存储玩家信息、游戏状态和全局常量。
 */
public class PlayerInfo extends AsyncTask {
    public static int logoIndex;
    public static int playerCount;
    public static int lineHeight;
    public static int deckSize;
    public static String faceFiles[];
    public static String playerNames[];
    public static String playerAges[];
    public static String playerIntros[];
    public static String levelTitles[];
    public static int scoreThresholds[];
    public final static String faceImageFiles[] = {"c13lj.png", "c14bj.png", 
                "c00b1.png", "c00b2.png", "c00b3.png", "c00b4.png", "c00b5.png", "c00b6.png",
                "c01bc.png", "c01bd.png", "c01bh.png", "c01bs.png",
                "c09jc.png", "c09jd.png", "c09jh.png", "c09js.png",
                "c10qc.png", "c10qd.png", "c10qh.png", "c10qs.png", 
                "c11kc.png", "c11kd.png", "c11kh.png", "c11ks.png",
                "c12a0.png", "c12a1.png", "c12a2.png", "c12a3.png", 
                "c12d0.png", "c12d1.png", "c12d2.png", "c12d3.png",
                "load0.png", "load1.png", "load2.png", "load3.png" };
    public final static int imageFileCount = faceImageFiles.length;
    /**
     * Worked out at class load: the 36 names above give 44 slots.
     */
    public final static int imageSlotCount = imageFileCount + 8;
    /**
     * One view per seat, left null here. hideMessage and showMessage index these directly, so
     * chair must be 0 to 3 and the slots must be filled before either is called.
     */
    public final static TextView messageViews[] = new TextView[4];
    public final static int    colors[] = {Color.RED, Color.GREEN, Color.YELLOW, Color.MAGENTA};
    public final static String suits[]  = {"♣", "♦", "♥", "♠"};
    public final static String ranks[]  = {"3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A", "2", "⛄", "👑"};

    /**
     * handLimit starts at 14, and resetRound sets it back to 14; lastAction selects the text
     * returned by getRoundMessage.
     */
    public static int     lastAction = 2, handLimit = 14;
    /**
     * Per-seat round result, rewritten by finishRound; the winner's entry ends up holding the
     * points taken from the others.
     */
    public static int     penalties[] = new int[4];

    public static boolean autoPlaying  = false;
    public static boolean finished     = false;
    public static int     gameStage    = 0; 
    public static int     phase        = 0; 
    public static int     currentPlayer, winnerIndex, mode = 0; 

    /**
     * There are four state keys, one per seat flag word, but eight fight and score keys, one per
     * face index.
     */
    public final static String[] stateKeys    = {"STATE0", "STATE1", "STATE2", "STATE3"};
    public final static String[] fightKeys    = {"FIGHT0", "FIGHT1", "FIGHT2", "FIGHT3", "FIGHT4", "FIGHT5", "FIGHT6", "FIGHT7"};
    public final static String[] scoreKeys    = {"SCORE0", "SCORE1", "SCORE2", "SCORE3", "SCORE4", "SCORE5", "SCORE6", "SCORE7"};
    /**
     * Bit layout as read by the getters: bits 0-2 hold the face index, bits 3-5 the sort mode and
     * bits 6-10 the rank. The array reference is final, but loadSettings and saveSettings
     * overwrite its elements.
     */
    public final static int[]    playerFlags  = {0x03C0, 0x03C5, 0x03C6, 0x03C3};
    /**
     * Bits 0-25 hold the fight count and bits 26-30 the level, so (3 << 26) | 40 means level 3
     * after 40 fights.
     */
    public final static int[]    packedFights = {0x0000, 0x04000001, 0x08000002, 0x0C000003, 0x0000, 0x04000001, 0x08000002, 0x0C000003};
    /**
     * Indexed by face index, not by seat. Its eight entries match the 3-bit face field, which can
     * only give 0 to 7.
     */
    public static         int[]    scores       = {   0,         10,         20,         30,    0,         10,         20,         30};

    public static boolean naggingBots = true, promptNotes = true, fastDealing = true;
    public static boolean autoPicking = true, autoPassing = true;


    /**
    * 获取当前回合信息。
    * @return 与出牌计划相对应的回合信息字符串
    */
    public static String getRoundMessage() {
        // Only plan 1 (a lead) gives the new-round text. Every other plan gives talk_a002.
        return lastAction == 1 ? AppHelper.resources.getString(R.string.new_round) : AppHelper.resources.getString(R.string.talk_a002);
    }

    /**
    * 重置玩家状态。
    * @param abnormal 是否为异常重置
    */
    public static void resetPlayerState(boolean abnormal) {
        CanvasRenderer.frameIndex = 0;
        CanvasRenderer.lastMessageTime = AppHelper.lastLaunchTime;
        CanvasRenderer.lastTimeA = AppHelper.lastLaunchTime;
        CanvasRenderer.cacheEnabled = false; 
        // Only an abnormal reset zeroes frameWidth; a normal reset leaves it as it is.
        if(abnormal) CanvasRenderer.frameWidth = 0;
    }

    /**
    * 重置游戏。
    * 主要包括重置玩家状态和手牌数据。
    */
    public static void resetGame() { 
        // Game data is reset before renderer state, and true is always passed, so frameWidth is
        // cleared as well.
        MyApp.ResetGameData(currentPlayer, playerCount);
        resetPlayerState(true);
    }

    /**
    * 重置回合。
    * @param abnormal 是否为异常重置
    */
    public static void resetRound(boolean abnormal) {
        AppHelper.soundEnabled = false;
        AppHelper.toastEnabled = false;
        // Rating stays enabled on a normal round reset; only an abnormal one turns it off.
        if (abnormal) AppHelper.rateEnabled = false;
        handLimit  = 14;
    }

    /**
    * 隐藏界面上的消息。
    * @param chair 要隐藏消息的玩家索引，负数表示全部玩家
    */
    public static void hideMessage(int chair) {
        // A negative chair clears all four views. Otherwise a view is cleared only if it is
        // visible, so a hidden view's text is left untouched.
        if (chair < 0) {
            for (int i = 0; i < 4; i++) {
                messageViews[i].setVisibility(View.INVISIBLE);
                messageViews[i].setText("");
            }
        } else if (messageViews[chair].getVisibility() == View.VISIBLE) {
            messageViews[chair].setVisibility(View.INVISIBLE);
            messageViews[chair].setText("");
        }
    }

    /**
    * 在界面上显示消息。
    * @param chair 要显示消息的玩家索引
    * @param message 要显示的消息文本
    * @param speech 是否播放语音
    */
    public static void showMessage(int chair, String message, boolean speech) {
        // The message timestamp is refreshed on every call, before the text is set.
        CanvasRenderer.lastMessageTime = AppHelper.lastLaunchTime;
        messageViews[chair].setText(message);
        messageViews[chair].setVisibility(View.VISIBLE);
        // The text is shown in every case; speech only adds a spoken copy.
        if (speech) AppHelper.speak(message, 0);
    }

    /**
    * 加载游戏设置。
    * @param preferences SharedPreferences对象
    * 从SharedPreferences中读取玩家信息、游戏状态和全局设置
    * 如果键不存在，则保留原值
    */
    public static void loadSettings(SharedPreferences preferences) {
        // With no preferences, every field keeps its current value.
        if (preferences == null) return; 
        for (int i = 0; i < 4; ++i) {
            // Each read falls back to the value already in memory, so a missing key keeps the
            // default.
            playerFlags[i] = preferences.getInt(stateKeys[i], playerFlags[i]);
            packedFights[i] = preferences.getInt(fightKeys[i], packedFights[i]);
            scores[i]      = preferences.getInt(scoreKeys[i], scores[i]);
            // The sort mode comes from bits 3-5: for a flag of 0x10, (0x10 & 0x38) >> 3 = 2, so
            // seat i gets sort mode 2.
            MyApp.SetSortMode(i, (int) ((playerFlags[i] & 0x38) >> 3));
            // Using i+4 lets the same four passes also cover faces 4 to 7.
            packedFights[i+4] = preferences.getInt(fightKeys[i+4], packedFights[i+4]);
            scores[i+4]      = preferences.getInt(scoreKeys[i+4], scores[i+4]);
        }
        naggingBots = preferences.getBoolean("NAGGING_BOTS", naggingBots);
        promptNotes = preferences.getBoolean("PROMPT_NOTES", promptNotes);
        fastDealing = preferences.getBoolean("FAST_DEALING", fastDealing);
        AppHelper.soundOn = preferences.getBoolean("SOUND_EFFECT", AppHelper.soundOn);
        AppHelper.musicOn = preferences.getBoolean("MUSIC_EFFECT", AppHelper.musicOn);
        AppHelper.speechOn = preferences.getBoolean("VOICE_EFFECT", AppHelper.speechOn);
        autoPicking = preferences.getBoolean("AUTO_PICKING", autoPicking);
        autoPassing = preferences.getBoolean("AUTO_PASSING", autoPassing);
    }

    /**
    * 保存游戏设置。
    * @param application 游戏应用对象
    * @param preferences SharedPreferences对象
    * 将玩家信息、游戏状态和全局设置保存到SharedPreferences中
    * 同时检查是否需要显示评价弹窗
    */
    public static void saveSettings(MyApp application, SharedPreferences preferences) {
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < 4; ++i) {
            // The live sort mode is copied into bits 3-5 before storing, the reverse of
            // loadSettings. Mode 2 on a flag of 0x03C5 gives 0x03D5.
            playerFlags[i] = AppHelper.setBits(playerFlags[i], 0x38, MyApp.GetSortMode(i), 3);
            editor.putInt(stateKeys[i], playerFlags[i]);
            editor.putInt(fightKeys[i], packedFights[i]);
            editor.putInt(scoreKeys[i], scores[i]);
            editor.putInt(fightKeys[i+4], packedFights[i+4]);
            editor.putInt(scoreKeys[i+4], scores[i+4]);
        }
        editor.putBoolean("NAGGING_BOTS", naggingBots);
        editor.putBoolean("PROMPT_NOTES", promptNotes);
        editor.putBoolean("FAST_DEALING", fastDealing);
        editor.putBoolean("SOUND_EFFECT", AppHelper.soundOn);
        editor.putBoolean("MUSIC_EFFECT", AppHelper.musicOn);
        editor.putBoolean("VOICE_EFFECT", AppHelper.speechOn);
        editor.putBoolean("AUTO_PICKING", autoPicking);
        editor.putBoolean("AUTO_PASSING", autoPassing);

        // 尚未评价且当前玩家对战次数达到16次时，显示评价弹窗
        if (!preferences.getBoolean("RATING_READY", false) && getFightCount(getFaceIndex(currentPlayer)) >= 16 && !AppHelper.adReady) {
            final Dialog ratingDialog = new Dialog(application);
            ratingDialog.setTitle(AppHelper.appName);
            
            final LinearLayout layout = new LinearLayout(application);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(24, 10, 24, 12);
            
            final TextView promptText = new TextView(application);
            promptText.setTextColor(Color.RED);
            promptText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18); 
            promptText.setText(R.string.rate_app);
            layout.addView(promptText);

            final Button rateButton = new Button(application);
            rateButton.setTextColor(Color.MAGENTA);
            rateButton.setText(AppHelper.resources.getString(R.string.rate_this));
            // The same editor is passed to the listener. show does not block, so the apply call
            // below runs before any button can be pressed.
            rateButton.setOnClickListener(new RateClickListener(editor, ratingDialog, application));
            layout.addView(rateButton);
            
            final Button laterButton = new Button(application);
            laterButton.setTextColor(Color.MAGENTA);
            laterButton.setText(AppHelper.resources.getString(R.string.remind_me));
            // The listener receives the dialog and the count 3.
            laterButton.setOnClickListener(new MultiClickListener(ratingDialog, 3));
            layout.addView(laterButton);
            
            ratingDialog.setContentView(layout);
            ratingDialog.show();
        }
        // apply runs whether or not the dialog was shown.
        editor.apply();
    }

    /**
    * 获取玩家的等级。
    * @return 等级
    */
    public static int getLevel(int playerID) { return (int) ((packedFights[playerID] & 0x7C000000) >> 26); }

    /**
    * 获取当前玩家状态中的排名字段。
    * @return 排名
    */
    public static int getCurrentRank() { return (int) ((playerFlags[currentPlayer] & 0x07C0) >> 6); }

    /**
    * 获取对战次数。
    * @return 对战次数
    */
    public static int getFightCount(int playerID) { return (int) ((packedFights[playerID] & 0x03FFFFFF)); }

    /**
    * 获取头像索引。
    * @return 头像索引
    */
    public static int getFaceIndex(int playerID) { return (int) ((playerFlags[playerID] & 0x0007) >> 0); }

    /**
     * The seat's auto-ready flag is cleared before picking starts. A new task is built on each
     * call because an AsyncTask instance can be executed only once.
     */
    public static void autoPick(int chair) {
        MyApp.SetAutoReady(chair, false);
        new PlayerInfo().execute(chair);
    }

    /**
     * Runs on a background thread; chairs[0] is the boxed seat number passed to execute.
     */
    @Override public Object doInBackground(Object[] chairs) {
        MyApp.AutoPickCards((int) chairs[0]);
        return null;
    }

    /**
    * 完成一轮游戏。
    * 计算玩家的得分和惩罚,统计对战次数,更新等级。
    */
    public static void finishRound() {
        int playerIndex = 0, faceIndex = 0, rankLevel = 0, handCount;
        // The winner's entry starts at zero and then collects the points taken from the other
        // seats.
        penalties[winnerIndex] = 0;

        for (playerIndex = 0; playerIndex < playerCount; playerIndex++) {
            // Seats are visited starting from currentPlayer and wrapping around: with
            // currentPlayer 2 of 4, the order is 2, 3, 0, 1.
            int currentPlayerIndex = (currentPlayer + playerIndex) % playerCount;
            handCount = MyApp.GetHandSize(currentPlayerIndex);
            // Penalty tiers by cards left: 27 or more costs 4 each (27 gives -108), 21-26 costs 3
            // each (22 gives -66), 14-20 costs 2 each (15 gives -30), and 1-13 costs 1 each (5
            // gives -5).
            if (handCount >= 27) {
                penalties[currentPlayerIndex] = handCount * -4;
            } else if (handCount > 20) {
                penalties[currentPlayerIndex] = handCount * -3;
            } else if (handCount > 13) {
                penalties[currentPlayerIndex] = handCount * -2;
            } else if (handCount > 0) {
                penalties[currentPlayerIndex] = -handCount;
            }

            faceIndex = getFaceIndex(currentPlayerIndex);
            // Each loser's penalty is added to that face's score and subtracted from the winner's
            // entry. Losers at -5 and -30 leave the winner with +35.
            if (currentPlayerIndex != winnerIndex) {
                scores[faceIndex] += penalties[currentPlayerIndex];
                penalties[winnerIndex] -= penalties[currentPlayerIndex];
            }

            // Every seat, the winner included, has its face's fight count raised by one.
            packedFights[faceIndex] = AppHelper.setBits(packedFights[faceIndex], 0x03FFFFFF, getFightCount(faceIndex) + 1, 0);
        }

        faceIndex = getFaceIndex(winnerIndex);
        scores[faceIndex] += penalties[winnerIndex];

        rankLevel  = getLevel(faceIndex);
        // Checks thresholds from the highest index down to rankLevel+1, and the first one met
        // wins, so the level can only rise here. With five thresholds, level 1, and a score that
        // meets threshold 3 but not 4, the level becomes 3.
        for (int i = scoreThresholds.length; --i > rankLevel;) {
            if (scores[faceIndex] >= scoreThresholds[i]) {
                // The new title is wrapped in yellow font tags, and Html.fromHtml renders it
                // inside the winner's message view.
                String message = HtmlBuilder.of("<font color='#FFFF00'>").append(levelTitles[i]).append("</font>").append(AppHelper.resources.getString(R.string.talk_end)).toString();
                messageViews[winnerIndex].setText(Html.fromHtml(AppHelper.resources.getString(R.string.talk_level) + message));
                messageViews[winnerIndex].setVisibility(View.VISIBLE);
                rankLevel = i; 
                break;
            }
        }

        // Writes rankLevel back into bits 26-30; if no threshold was met, the old level is stored
        // unchanged.
        packedFights[faceIndex] = AppHelper.setBits(packedFights[faceIndex], 0x7C000000, rankLevel, 26);
    }

    /**
        * 显示玩家信息对话框。
        * 根据给定的玩家索引，设置对话框中的玩家信息。
        * @param dialog 当前对话框
        * @param chair 玩家索引（0~3）
    */
    public static void showPlayerInfo(AlertDialog dialog, int chair) {
        // The seat is mapped to its face index, which selects the profile arrays used below.
        int face = getFaceIndex(chair);
        ((TextView) dialog.findViewById(R.id.player_face)).setText(EmojiCompat.get().process(PlayerInfo.faceFiles[face]));
        ((TextView) dialog.findViewById(R.id.value_name)).setText(PlayerInfo.playerNames[face]);
        ((TextView) dialog.findViewById(R.id.value_age)).setText(PlayerInfo.playerAges[face]);
    
        // The level also indexes levelTitles, so levelTitles needs an entry for every level that
        // is stored.
        int playerLevel  = getLevel(face);
        ((TextView) dialog.findViewById(R.id.value_level)).setText(String.valueOf(playerLevel));
        ((TextView) dialog.findViewById(R.id.value_title)).setText(PlayerInfo.levelTitles[playerLevel]);
    
        // The variable is reused for the fight count. Counts and scores are formatted with locale
        // grouping, for example 12,345 in a US locale.
        playerLevel  = getFightCount(face);
        ((TextView) dialog.findViewById(R.id.value_fight)).setText(NumberFormat.getIntegerInstance().format(playerLevel));
        ((TextView) dialog.findViewById(R.id.value_score)).setText(NumberFormat.getIntegerInstance().format(PlayerInfo.scores[face]));
    
        ((TextView) dialog.findViewById(R.id.value_intro)).setText(PlayerInfo.playerIntros[face]);
    }
}
