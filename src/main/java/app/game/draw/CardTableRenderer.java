/*
 * Renders each frame of a card game for four seats onto the shared CanvasRenderer canvas, and
 * advances the game's stage machine as it draws. drawFrame is the per-frame entry point. It
 * branches on PlayerInfo.gameStage: 0 splash and story, 1 start screen, 2 shuffling, 3 dealing, 4
 * play and 5 results. CanvasRenderer.frameIndex, frameWidth and lastTimeA persist across frames as
 * counters and timestamps, so each stage advances one step per call. The other methods are drawing
 * helpers that drawFrame calls, plus advanceTurn, which applies a pass or a play. Style set
 * through CanvasRenderer (text size, colour, outline, border, typeface) stays in force for later
 * calls, and requests in PlayerInfo.handLimit are acted on during drawing, so dialogs, menus and
 * stage changes start from inside the render pass.
 */
package app.game.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.emoji2.text.EmojiCompat;

import emoji.EmojiTable;
import app.ui.AdHolder;
import app.ui.AppHelper;
import app.ui.CanvasRenderer;

import brabelio.runsfast.MyApp;
import brabelio.runsfast.R;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.Locale;

/**
 * Has no instance state. Every member is static and works through the static fields of
 * CanvasRenderer, AppHelper and PlayerInfo, so what each call does depends on what earlier calls
 * left there.
 */
public class CardTableRenderer {
    /**
     * Shared by every drawBitmapTransformed call, which resets it first, so its contents are
     * meaningful only until the next such call.
     */
    public static final Matrix scratchMatrix = new Matrix();

    /**
     * Draws rings + 1 pairs of parallel lines around the segment from (minX, minY) to (maxX,
     * maxY), stepping one pixel outward per ring and darkening as it goes. vertical offsets the
     * lines sideways; otherwise they are offset up and down. rings must be at least 1 because it
     * is the divisor of the colour ramp.
     */
    public static void drawBorderRings(int minX, int minY, int maxX, int maxY, int rings, boolean vertical) {
        // Sets the shared stroke width to 1 before any line is drawn; the value stays set after
        // return.
        CanvasRenderer.strokeWidth = 1.0f;
        for (int i = 0; i <= rings; i++) {
            // Brightness falls linearly from 191 at i = 0 to 50 at i = rings. With rings 4, i = 2
            // gives 2 * 141 / 4 + 50 = 120. The result fills the red and green channels, while
            // blue and alpha stay at 255.
            int color = (((rings - i) * 141) / rings) + 50 & 0xFF;
            CanvasRenderer.setTextColor(-16777216 | (color << 8) | (color << 16) | 255);
            // a shifts the pair sideways for a vertical edge and b shifts it up and down for a
            // horizontal one. Only one of them is nonzero, and at i = 0 both lines of the pair lie
            // on the edge itself.
            int a = vertical ? i : 0;
            int b = vertical ? 0 : i;
            // In the horizontal case each offset line is also shortened by b at both ends. With i
            // = 2, the pair runs from minX + 2 to maxX - 2, at 2 pixels above and 2 below the
            // edge.
            CanvasRenderer.drawLine(minX - a + b, minY - b, (maxX - a) - b, maxY - b);
            CanvasRenderer.drawLine(minX + a + b, minY + b, a + maxX - b, b + maxY);
        }
    }

    /**
     * Draws bitmaps[bitmapIndex] scaled by scale and rotated by rotation degrees, with its centre
     * on (x, y). For a 100 by 60 bitmap at scale 0.5, halfW is 25 and halfH 15: the scaled image
     * turns about (25, 15) and is then moved by (x - 25, y - 15).
     */
    public static void drawBitmapTransformed(int bitmapIndex, float x, float y, float scale, float rotation) {
        Matrix matrix = scratchMatrix;
        float halfW = (CanvasRenderer.bitmaps[bitmapIndex].getWidth() * scale) / 2.0f;
        float halfH = (CanvasRenderer.bitmaps[bitmapIndex].getHeight() * scale) / 2.0f;
        // Scaling comes first so that halfW and halfH are the centre of the scaled image; the
        // rotation pivots there before the final translation.
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postRotate(rotation, halfW, halfH);
        matrix.postTranslate(x - halfW, y - halfH);
        Canvas canvas = CanvasRenderer.canvas;
        Bitmap bitmap = CanvasRenderer.bitmaps[bitmapIndex];
        Paint paint = CanvasRenderer.paint;
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    /**
     * Draws the seat panels in rects[0..3], starting at currentPlayer and wrapping modulo 4. Seats
     * whose relative position is below playerCount get a framed card and a remaining-card count;
     * the others get bitmaps[6] and a fixed marker. With a non-null activity it also opens the
     * player dialog when handLimit holds a seat index.
     */
    public static void drawPlayerSeats(MyApp activity) {
        CanvasRenderer.setOutline(4, -7722014);
        CanvasRenderer.setBorder(2, -14513374);
        for (int test = 0; test < 4; test++) {
            // test is the position relative to currentPlayer and i the absolute seat. With
            // currentPlayer 2, test 0 to 3 visits seats 2, 3, 0 and 1, and with playerCount 3,
            // seat 1 is the one drawn empty.
            int i = (PlayerInfo.currentPlayer + test) % 4;
            int yFace = CanvasRenderer.rects[i].height() / 7;
            int yHand = CanvasRenderer.rects[i].height() / 4;
            // True in alternating 512-unit windows of lastLaunchTime (512 to 1023 true, 1024 to
            // 1535 false), which makes the winner and mode seats blink.
            boolean boolEquals = (AppHelper.lastLaunchTime & 0x200L) > 0;
            if (test < PlayerInfo.playerCount) {
                boolean isWinner = i == PlayerInfo.winnerIndex && boolEquals;
                // Frame bitmap 7 marks the currentPlayer seat and 3 any other seat. While the
                // blink is on, the winnerIndex seat gets frame 6 with face bitmap 2 instead.
                int frameFile = 7;
                if (isWinner) {
                    frameFile = 6;
                } else if (i != PlayerInfo.currentPlayer) {
                    frameFile = 3;
                }
                int faceFile = isWinner ? 2 : 5;
                drawCardImage(frameFile, faceFile, CanvasRenderer.rects[i].left, CanvasRenderer.rects[i].top, 0.90625f);
            } else {
                CanvasRenderer.drawImage(CanvasRenderer.bitmaps[6], CanvasRenderer.rects[i].left, CanvasRenderer.rects[i].top);
            }
            boolean isFlashing = (i == PlayerInfo.mode || i == PlayerInfo.winnerIndex) && boolEquals;
            CanvasRenderer.setTextColor(isFlashing ? -16777184 : PlayerInfo.colors[i]);
            drawLabel(PlayerInfo.getFaceIndex(i), 48, CanvasRenderer.rects[i].centerX(), CanvasRenderer.rects[i].centerY() - yFace);
            CanvasRenderer.setTextSize(24);
            // The count shows the cards not currently held: 13 cards with 3 held shows 10.
            int held = MyApp.GetHeldSize(i);
            int handSize = MyApp.GetHandSize(i);
            CanvasRenderer.drawIntText(CanvasRenderer.rects[i].centerX(), CanvasRenderer.rects[i].centerY() + yHand, 0, 0,
                    test < PlayerInfo.playerCount ? String.valueOf(handSize - held) : "\uD83D\uDCE2");
        }
        // Within this class, the shuffling and dealing stages pass null; stage 4 and
        // drawActionButton pass the activity, so the dialog can open only from those.
        if (activity == null) {
            return;
        }
        // A handLimit below playerCount is read as a seat index, and the dialog opens only when
        // toast or speech output is enabled. The index is copied into message before
        // resetRound(false) runs, and every later lookup uses the copy.
        if (PlayerInfo.handLimit < PlayerInfo.playerCount && (AppHelper.toastEnabled || AppHelper.speechEnabled)) {
            int message = PlayerInfo.handLimit;
            PlayerInfo.resetRound(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.myPlayerDialog);
            builder.setView(activity.getLayoutInflater().inflate(R.layout.player_info, null));
            builder.setPositiveButton(R.string.button_close, DismissHoldListener.INSTANCE);
            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // getButton and findViewById on an AlertDialog return views only once the dialog has
            // been shown, which is why styling and lookups follow dialog.show().
            Button push = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            push.setBackgroundColor(-256);
            push.setTextColor(-16776961);
            PlayerInfo.showPlayerInfo(dialog, message);
            final RadioButton rbMale = dialog.findViewById(R.id.player_male);
            final RadioButton rbFemale = dialog.findViewById(R.id.player_female);
            // Bit 2 of playerFlags picks the radio button: clear checks male, set checks female.
            // For example, flags 5 (binary 101) gives 1 and checks female.
            boolean boolEquals = ((PlayerInfo.playerFlags[message] & 4) >> 2) == 0;
            (boolEquals ? rbMale : rbFemale).setChecked(true);
            rbMale.setOnClickListener(new RadioSetZeroListener(rbMale, message, dialog));
            rbFemale.setOnClickListener(new RadioSetOneListener(rbFemale, message, dialog));
            // autoPlaying is overwritten from finished every time the dialog opens, so the switch
            // below starts in that state.
            PlayerInfo.autoPlaying = PlayerInfo.finished;
            if (message == PlayerInfo.currentPlayer) {
                final SwitchMaterial swAuto = dialog.findViewById(R.id.value_auto);
                swAuto.setChecked(PlayerInfo.autoPlaying);
                // The auto-play switch is editable only during play (stage 4), and only in the
                // current player's own dialog.
                if (PlayerInfo.gameStage == 4) {
                    swAuto.setEnabled(true);
                    swAuto.setOnClickListener(new CompoundClickListener(swAuto, 1));
                }
            }
            MyApp.playSfx(14);
        }
    }

    /**
     * Draws PlayerInfo.faceFiles[faceIndex] at (cx, cy) in the emoji typeface, then restores
     * primaryTypeface, so a caller that had set another typeface finds primary set afterwards. The
     * text colour is whatever the caller last set.
     */
    public static void drawLabel(int faceIndex, final int fontSize, final int cx, final int cy) {
        CanvasRenderer.paint.setTypeface(EmojiTable.typeface);
        CanvasRenderer.setTextSize(fontSize);
        CanvasRenderer.drawIntText(cx, cy, 0, 0, PlayerInfo.faceFiles[faceIndex]);
        CanvasRenderer.paint.setTypeface(CanvasRenderer.primaryTypeface);
    }

    /**
     * Draws the history pile at rects[9]: two bitmaps turned 90 degrees at scale 0.7124183, with
     * highlight written on top. When handLimit is 9, it also opens a dialog listing the recorded
     * hands as a table. Stage 4 passes frameWidth as highlight, and stage 5 passes the played card
     * count.
     */
    public static void showGameHistory(MyApp activity, final int highlight) {
        int cx = CanvasRenderer.rects[9].centerX();
        int cy = CanvasRenderer.rects[9].centerY();
        float fx = cx, fy = cy;
        drawBitmapTransformed(3, fx, fy, 0.7124183f, 90);
        drawBitmapTransformed(2, fx, fy, 0.7124183f, 90);
        CanvasRenderer.setTextSize(36);
        CanvasRenderer.setTextColor(-16777184);
        CanvasRenderer.drawIntText(cx, cy, 0, 0, String.valueOf(highlight));
        if (PlayerInfo.handLimit != 9) {
            return;
        }
        // The pile is drawn on every frame, but the dialog and its resetRound(false) are skipped
        // when both toast and speech are off.
        if (!(AppHelper.toastEnabled || AppHelper.speechEnabled)) return;
        PlayerInfo.resetRound(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.mySettingsDialog);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.game_history, null);
        builder.setView(view);
        builder.setPositiveButton(R.string.button_close, DismissListener.INSTANCE);
        final AlertDialog dialog = builder.create();
        dialog.show();
        TableLayout rows = dialog.findViewById(R.id.table_history);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        TableRow.LayoutParams param2A = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.22f);
        TableRow.LayoutParams params3B = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.78f);
        // Adding 0.5 before the int casts below rounds the padding to the nearest pixel.
        final float padding = AppHelper.resources.getDimension(R.dimen.large_padding) + 0.5f;
        int color_padding = activity.getColor(R.color.colorMoccasin);

        // skip empty entries at the end of the history
        int cn;
        // History entries live at indices 4 up to GetMaxHistory. The downward scan stops at the
        // last entry with held cards, or at 3 if there is none. With a maximum of 10 and entries 9
        // and 10 empty, cn becomes 8 and the title reads latest 5.
        for (cn = MyApp.GetMaxHistory(); cn >= 4; cn--) {
            if (MyApp.GetHeldSize(cn) <= 0) continue;
            break;
        }
        TextView tv = dialog.findViewById(R.id.game_history);
        String text = activity.getString(R.string.game_history);
        text += " (" + (cn < 4 ? activity.getString(R.string.text_none) :
                activity.getString(R.string.text_latest) + " " + (cn - 3)) + ")";
        tv.setText(text);
        // One table row per entry from 4 to cn: a 22% column for the player and labels, and a 78%
        // column for the cards. Index 4 is the hand stage 4 shows as the last hand, so it carries
        // the last_hand tag.
        for (int i = 4; i <= cn; i++) {
            TableRow row = new TableRow(activity);
            row.setLayoutParams(params);
            row.setPadding((int) padding, (int) padding, (int) padding, (int) padding);
            // Rows alternate by index parity: even indices use the moccasin colour, odd ones
            // white.
            row.setBackgroundColor((i & 1) == 0 ? color_padding : Color.WHITE);
            row.setVerticalGravity(Gravity.CENTER_VERTICAL);
            row.setWeightSum(1.0f);
            TextView tr1 = (TextView) View.inflate(activity, R.layout.history_one, null);
            tv = tr1;
            // Each entry records the seat that played it. Its face index picks the name, and
            // entries from the local seat are shown in red.
            int pi = MyApp.GetPlayerId(i);
            int faceIndex = PlayerInfo.getFaceIndex(pi);
            tv.setTextColor(pi == PlayerInfo.currentPlayer ? Color.RED : Color.BLACK);
            String labelHtml = PlayerInfo.playerNames[faceIndex];
            labelHtml = i == 4 ? labelHtml + " <font color='#FF00FF'>(" + activity.getString(R.string.last_hand) + ")</font>" : labelHtml;
            labelHtml += "<br>" + activity.cardLabel(i, false, true);
            labelHtml += "<br>" + activity.sortLabel(i, false);
            labelHtml += activity.rankLabel(i, false);
            labelHtml = MyApp.IsNewRound(i) ? labelHtml + " <font color='#0000FF'>(" + activity.getString(R.string.new_round) + ")</font>" : labelHtml;
            // Html.fromHtml turns the font tags into spans, and EmojiCompat then processes the
            // result so that emoji in the text render.
            tv.setText(EmojiCompat.get().process(Html.fromHtml(labelHtml)));
            row.addView(tv, param2A);
            tr1 = (TextView) View.inflate(activity, R.layout.history_two, null);
            tv = tr1;
            StringBuilder sb = new StringBuilder();
            // One coloured token per held card of the entry. Suits 0 and 3 are black and the
            // others red. Ranks 13 and above print only the rank text, because the suit symbol is
            // added only below 13.
            for (int j = 0, k = MyApp.GetHeldSize(i); j < k; j++) {
                int suit = MyApp.GetCardSuit(i, j);
                int rank = MyApp.GetCardRank(i, j);
                String color = suit == 0 || suit == 3 ? "#000000" : "#FF0000";
                String symbol = rank < 13 ? PlayerInfo.suits[suit] : "";
                // Formatting with AppHelper.US_LOCALE keeps the generated HTML the same whatever
                // the device locale.
                text = String.format(AppHelper.US_LOCALE, " <font color='%s'>%s%s</font>", color, PlayerInfo.ranks[rank], symbol);
                sb.append(text);
            }
            labelHtml = sb.toString();
            tv.setText(EmojiCompat.get().process(Html.fromHtml(labelHtml)));
            row.addView(tv, params3B);
            rows.addView(row);
        }
        MyApp.playSfx(4);
    }

    /**
     * Lays out the player's cards from fromIndex up to, but not including, toIndex in a grid
     * starting at top, and in stage 4 also handles a touch on them. five selects 9 wider columns
     * instead of 14. The right argument serves only as the lower y bound of the touch box, not as
     * an x limit. An empty or reversed range draws nothing.
     */
    public static void drawCardRow(int player, int fromIndex, int toIndex, int top, int right, float scale, boolean five) {
        int count = toIndex - fromIndex;
        if (count <= 0) return;
        // The row step is 15/32 of layoutX3 times scale, rounded. layoutX3 160 at scale 1 gives
        // 75, and the tighter 3/8, used when five is set with more than 18 cards, gives 60.
        int columns = 14, dx = CanvasRenderer.layoutX1, dy = (int) (CanvasRenderer.layoutX3 * 15 / 32 * scale + 0.5f);
        if (five) columns = 9;
        // The five-column layout widens the column step to 13/8 of layoutX1, so 64 becomes 104.
        if (five) dx = dx * 13 / 8;
        if (five && count > 18) {
            dy = (int) (CanvasRenderer.layoutX3 * 3 / 8 * scale + 0.5f);
        }
        // Centres 13 column steps plus one card width between leftEdge and rightEdge. With
        // 0..1000, layoutX2 120 and layoutX1 60: (1000 - 120 - 780) / 2 = 50.
        int left = AppHelper.leftEdge + (AppHelper.rightEdge - AppHelper.leftEdge - CanvasRenderer.layoutX2 - CanvasRenderer.layoutX1 * 13) / 2;
        int five_flip = -1;
        // A touch is handled only in stage 4, on the local seat's turn, before finish, and while
        // soundEnabled is set. Clearing soundEnabled on a hit means one touch affects at most one
        // card.
        if (PlayerInfo.gameStage == 4 && PlayerInfo.currentPlayer == PlayerInfo.winnerIndex && !PlayerInfo.finished && AppHelper.soundEnabled) {
            // find the topmost card under the touch point
            for (int j = toIndex - 1; j >= fromIndex; j--) {
                // k is the grid slot the draw loop below gives card j, so the hit box matches the
                // drawn card. Scanning from the end finds the card drawn last, which lies on top
                // where cards overlap.
                int k = j - fromIndex;
                float x = left + (k % columns) * dx;
                float y = top + (k / columns) * dy;
                if (x < AppHelper.textScaleA && AppHelper.textScaleA < x + CanvasRenderer.layoutX2
                        && y < AppHelper.textScaleB && AppHelper.textScaleB < right) {
                    // The card is marked for five_flip when textScaleB is not above cardTop
                    // and is either not below cardTop or not above infoTop. Any other hit
                    // flips the held card's sort flag.
                    if (!(AppHelper.textScaleB > AppHelper.cardTop)
                            && (!(AppHelper.cardTop > AppHelper.textScaleB) || !(AppHelper.textScaleB > AppHelper.infoTop))) {
                        // With infoTop 300 and cardTop 800, a textScaleB of 250 or exactly 800
                        // lands here, while 500 or 900 takes the flip branch.
                        AppHelper.soundEnabled = false;
                        // five_flip changes only how that card is drawn in this call: it gets
                        // frame bitmap 3 instead of 6.
                        five_flip = j;
                    } else {
                        // FlipHeldSort receives currentPlayer together with the index j taken from
                        // this row's range.
                        MyApp.FlipHeldSort(PlayerInfo.currentPlayer, j);
                        AppHelper.soundEnabled = false;
                        MyApp.playSfx(17);
                    }
                    break;
                }
            }
        }
        Paint paint = CanvasRenderer.paint;
        // Rank text uses secondaryTypeface at size 28 with no outline or border; primaryTypeface
        // is restored after the loop.
        paint.setTypeface(CanvasRenderer.secondaryTypeface);
        CanvasRenderer.setOutline(0, -10496);
        CanvasRenderer.setBorder(0, -14513374);
        CanvasRenderer.setTextSize(28);
        for (int i = fromIndex; i < toIndex; i++) {
            int j = i - fromIndex;
            float cur_x = left + (j % columns) * dx;
            float cur_y = top + (j / columns) * dy;
            int suit = MyApp.GetCardSuit(player, i);
            int rank = MyApp.GetCardRank(player, i);
            // A rank above 12 is a whole image, base bitmap rank - 13, with no overlay or text.
            // Lower ranks use base 8 + suit, plus an extra image for ranks 8 to 12 and the rank
            // text.
            boolean isFace = rank > 12;
            drawCardImage(five_flip == i ? 3 : 6, isFace ? rank - 13 : 8 + suit, cur_x, cur_y, 0.90625f);
            if (isFace) continue;
            float x, y;
            // Overlay offsets scale with textScale: 66 by 16 pixels at textScale 1.
            float shadowOffsetX = CanvasRenderer.textScale * 66.0f;
            float shadowOffsetY = CanvasRenderer.textScale * 16.0f;
            if (rank == 8 || rank == 9 || rank == 10) {
                // Ranks 8, 9 and 10 each take four images starting at 12, indexed by suit, so rank
                // 9 of suit 2 uses 12 + 4 + 2 = 18. Rank 11 uses 24 to 27 and rank 12 uses 28 to
                // 31.
                drawCardImage(-1, 12 + (rank - 8) * 4 + suit, cur_x + shadowOffsetX, cur_y + shadowOffsetY, 0.90625f);
            } else if (rank == 11) {
                drawCardImage(-1, 24 + suit, cur_x + shadowOffsetX, cur_y + shadowOffsetY, 0.90625f);
            } else if (rank == 12) {
                // Rank 12 raises its overlay to 13/16 of the usual vertical offset: 13 pixels
                // instead of 16 at textScale 1.
                shadowOffsetY = shadowOffsetY * 13.0f / 16.0f;
                drawCardImage(-1, 28 + suit, cur_x + shadowOffsetX, cur_y + shadowOffsetY, 0.90625f);
            }
            CanvasRenderer.setTextColor(CanvasRenderer.gradientColors[suit]);
            x = cur_x + CanvasRenderer.textScale * 42.0f;
            y = cur_y + CanvasRenderer.textScale * 40.0f;
            // The rank text sits 42 by 40 units into the card, rounded to whole pixels by adding
            // 0.5 before the cast.
            CanvasRenderer.drawIntText((int) (x + 0.5f), (int) (y + 0.5f), 0, 0, PlayerInfo.ranks[rank]);
        }
        paint.setTypeface(CanvasRenderer.primaryTypeface);
    }

    /**
     * Draws a card moving from (offsetX, offsetY) to the centre of target as t runs from 0 to 1.
     * Scale shrinks with the cube root of t: 1 at t = 0, about 0.786 at t = 0.125 (cube root 0.5)
     * and about 0.571 at t = 1. Rotation starts at 90 degrees, negative when the target is not to
     * the right of the start, and reaches 0 on arrival.
     */
    public static void drawCardFlight(int imageFile, float offsetX, float offsetY, Rect target, float t) {
        float scale = (float) Math.cbrt(t) * -0.4285714f + 1.0f;
        float rotation = (target.centerX() > offsetX ? 90 : -90) * (1.0f - t);
        float x = (offsetX * (1.0f - t)) + (target.centerX() * t);
        float y = (offsetY * (1.0f - t)) + (target.centerY() * t);
        // imageFile is drawn only when its index is above imageFileCount. The bitmap at
        // imageFileCount + 2 is drawn on top in every case, so a call with imageFileCount itself
        // shows only that bitmap.
        if (imageFile > PlayerInfo.imageFileCount) {
            drawBitmapTransformed(imageFile, x, y, scale, rotation);
        }
        drawBitmapTransformed(PlayerInfo.imageFileCount + 2, x, y, scale, rotation);
    }

    /**
     * Draws bitmaps[secondary] at (x, y) unless secondary is negative, then bitmaps[base] shifted
     * right and down by opacity * 11 * textScale. opacity acts only as an offset factor: at
     * textScale 1, 0.90625 shifts by about 9.97 pixels, 0 places base exactly at (x, y), and 1.75
     * shifts by 19.25.
     */
    public static void drawCardImage(int secondary, int base, float x, float y, float opacity) {
        if (secondary >= 0) {
            CanvasRenderer.drawImage(CanvasRenderer.bitmaps[secondary], x, y);
        }
        float offset = opacity * 11.0f * CanvasRenderer.textScale;
        CanvasRenderer.drawImage(CanvasRenderer.bitmaps[base], x + offset, y + offset);
    }

    /**
     * Moves bitmap 2 from (fromX, fromY) to the centre of target, turning it to 90 degrees and
     * scaling it linearly toward target.height / target.width. For a 200 by 100 target, the scale
     * is 0.75 at t = 0.5 and 0.5 at t = 1.
     */
    public static void drawCardZoom(float fromX, float fromY, Rect target, float t) {
        float rotation = 90 * t;
        float scale = 1.0f - t + (target.height() * t) / target.width();
        float w = target.centerX();
        float h = target.centerY();
        float x = (1.0f - t) * fromX + w * t;
        float y = (1.0f - t) * fromY + h * t;
        drawBitmapTransformed(2, x, y, scale, rotation);
    }

    /**
     * Moves bitmap 2, unscaled, from the centre of target at t = 0 to (endX, endY) at t = 1,
     * turning from 180 degrees down to 0. The sign is recomputed on each call from the current y:
     * it is positive while the card is above the target centre.
     */
    public static void drawCardSpin(Rect target, float endX, float endY, float t) {
        float x = (endX * t) + (target.centerX() * (1.0f - t));
        float y = (endY * t) + (target.centerY() * (1.0f - t));
        float rotation = (target.centerY() > y ? 180 : -180) * (1.0f - t);
        drawBitmapTransformed(2, x, y, 1.0f, rotation);
    }

    /**
     * Draws one frame and advances the current stage by one step. Every stage branch except 0 and
     * 3 returns before the shared reset at the end. holder is used only when the game ends and an
     * ad is shown.
     */
    public static void drawFrame(MyApp activity, AdHolder holder) {
        boolean boolEquals;
        int y1;
        // adPending is refreshed from network availability on every frame; stage 4 shows the
        // no_internet message whenever it is false.
        AppHelper.adPending = AppHelper.isNetworkAvailable(activity);
        // Each frame starts from a full clear, so anything not redrawn on this frame disappears.
        CanvasRenderer.clearCanvas(-13487361);
        CanvasRenderer.setOutline(6, -2448096);
        CanvasRenderer.setBorder(4, -14513374);
        // The story needs stage 0 and a fight count of zero for the face of the local seat.
        boolEquals = PlayerInfo.gameStage == 0 && PlayerInfo.getFightCount(PlayerInfo.getFaceIndex(PlayerInfo.currentPlayer)) == 0;
        // The story shows only on the splash stage, for a face with no fights, during the first
        // 36000 units of lastLaunchTime. Once soundEnabled is seen here, adLoading latches true
        // and the story is skipped from then on.
        if (boolEquals && AppHelper.lastLaunchTime < 36000 && !AppHelper.adLoading) {
            if (AppHelper.soundEnabled) {
                AppHelper.adLoading = true;
            }
            CanvasRenderer.setFontStyle(Typeface.SERIF, 36, false);
            CanvasRenderer.setShadow(8, 5, -1356914913);
            CanvasRenderer.setTextColor(-1);
            // the story text scrolls upwards over time
            y1 = CanvasRenderer.scratchPoint.y;
            // The offset runs from the full canvas height at lastLaunchTime 0 to 0 at 16000, and
            // goes negative after that. With a height of 1600, time 4000 gives 1200. Lines are
            // spaced height / 11.375 apart, about 141 pixels at that height.
            y1 = (int) ((1.0f - AppHelper.lastLaunchTime / 16000.0f) * y1);
            String[] story = AppHelper.resources.getStringArray(R.array.array_story);
            for (int j = 0; j < story.length; j++) {
                CanvasRenderer.drawIntText(CanvasRenderer.tempPoint.x, (int) (CanvasRenderer.scratchPoint.y * j / 11.375f + 0.5f) + y1, 0, 0, story[j]);
            }
            // The shadow is switched off before returning so that it does not carry into later
            // drawing.
            CanvasRenderer.setShadow(0, 0, -1356914913);
            return;
        }
        // The title banner in rects[4] alternates every 8192 units of lastLaunchTime between the
        // splash name and versionName. It is drawn on both the start and the results screens.
        if (PlayerInfo.gameStage == 1 || PlayerInfo.gameStage == 5) {
            boolEquals = (0x2000L & AppHelper.lastLaunchTime) > 0;
            CanvasRenderer.drawRoundedFrame(CanvasRenderer.rects[4], CanvasRenderer.rects[4].height() / 3, !boolEquals);
            CanvasRenderer.setTextSize(36);
            CanvasRenderer.setTextColor(boolEquals ? -65536 : -65281);
            String text = boolEquals ? activity.getString(R.string.splash_name) : AppHelper.versionName;
            CanvasRenderer.drawFormattedText(CanvasRenderer.tempPoint.x, CanvasRenderer.italicWeight / 2.0f, 0, 0, text);
        }
        // From here on, y1 is a margin of two thirds of lineHeight, for example 32 for a
        // lineHeight of 48; stage 1 reuses the variable as a bitmap index.
        y1 = 2 * PlayerInfo.lineHeight / 3;
        // Stage 0 reveals bitmaps 32 to 35 above four copies of bitmap imageFileCount + 2, one
        // pair at a time. frameWidth runs from 1 to 50 and then wraps to 0, and min(frameWidth /
        // 5, 4) pairs are visible: none at 0 to 4, one at 5 to 9, and all four from 20.
        if (PlayerInfo.gameStage == 0) {
            int paddingY = Math.round(CanvasRenderer.textScale * 40.0f);
            // deckOriginX centres bitmap 32 over the bitmap at imageFileCount + 4. The four
            // columns sit deckStride apart, a third of the width left after padding and that
            // bitmap. With a width of 1080, padding 40 and a 240-wide bitmap, deckWidth is 760 and
            // deckStride 253.
            int deckOriginX = (CanvasRenderer.bitmaps[PlayerInfo.imageFileCount + 4].getWidth() - CanvasRenderer.bitmaps[32].getWidth()) / 2;
            int deckWidth = CanvasRenderer.scratchPoint.x - paddingY * 2 - CanvasRenderer.bitmaps[PlayerInfo.imageFileCount + 4].getWidth();
            int deckStride = deckWidth / 3;
            int deckBackY = CanvasRenderer.scratchPoint.y - CanvasRenderer.bitmaps[PlayerInfo.imageFileCount + 4].getHeight() - paddingY * 2;
            // The upper cards sit 7/8 of their own height above the lower row, so the two rows
            // overlap by an eighth of that height.
            int deckOriginY = deckBackY - CanvasRenderer.bitmaps[32].getHeight() * 7 / 8;
            if (++CanvasRenderer.frameWidth > 50) CanvasRenderer.frameWidth = 0;
            for (int j = 0; j < Math.min(CanvasRenderer.frameWidth / 5, 4); j++) {
                int x = deckOriginX + paddingY + j * deckStride;
                drawCardImage(-1, 32 + j, x, deckOriginY, 0.0f);
                drawCardImage(-1, PlayerInfo.imageFileCount + 2, paddingY + j * deckStride, deckBackY, 1.75f);
            }
            CanvasRenderer.setFontStyle(Typeface.SERIF, 60, true);
            CanvasRenderer.setShadow(8, 5, -1356914913);
            CanvasRenderer.setBorder(4, -10496);
            CanvasRenderer.drawFormattedText(CanvasRenderer.tempPoint.x, CanvasRenderer.tempPoint.y, 0, 0, activity.getString(R.string.splash_name));
            // lastFont drops by 400 on every frame and the new value becomes the loading text
            // colour, so that colour changes from frame to frame.
            CanvasRenderer.setTextColor(CanvasRenderer.lastFont -= 400);
            CanvasRenderer.setFontStyle(CanvasRenderer.primaryTypeface, 44, false);
            CanvasRenderer.setShadow(6, 4, -1356914913);
            CanvasRenderer.setOutline(4, -2448096);
            CanvasRenderer.setBorder(3, -10496);
            CanvasRenderer.drawIntText(CanvasRenderer.tempPoint.x, CanvasRenderer.tempPoint.y + CanvasRenderer.layoutX3 * 2 / 3, 0, 0, activity.getString(R.string.splash_loading));
            CanvasRenderer.setShadow(0, 0, -1356914913);
            CanvasRenderer.setBorder(0, -10496);
            // Stage 1 is entered only after more than 2500 units since lastTimeA, and on the frame
            // where frameWidth is 50, the only value it can take here that is not below 50. The
            // code then falls through to resetRound(true).
            if (AppHelper.lastLaunchTime - CanvasRenderer.lastTimeA <= 2500 || CanvasRenderer.frameWidth < 50) return;
            PlayerInfo.gameStage = 1;
        } else if (PlayerInfo.gameStage == 1) {
            // Stage 1 calls playSound on every frame. frameIndex counts from 1 to 100 and wraps to
            // 0, turning the logo once per cycle. Each wrap moves logoIndex through 0, 1 and 2,
            // which picks the bitmap at imageFileCount + logoIndex. drawActionButton handles the
            // start request.
            AppHelper.playSound(activity, R.raw.liang_zhi_lao_hu, false);
            if (++CanvasRenderer.frameIndex > 100) {
                CanvasRenderer.frameIndex = 0;
                if (++PlayerInfo.logoIndex > 2) PlayerInfo.logoIndex = 0;
            }
            y1 = PlayerInfo.imageFileCount + PlayerInfo.logoIndex;
            drawBitmapTransformed(y1, CanvasRenderer.tempPoint.x, CanvasRenderer.tempPoint.y, 1.0f, CanvasRenderer.frameIndex / 100.0f * 360);
            drawActionButton(activity, activity.getString(R.string.button_start));
            return;
        } else if (PlayerInfo.gameStage == 2) {
            // Stage 2 adds one card back per frame and plays sound 5 on the first. The backs step
            // by a twelfth of the table width minus one card, so 13 of them reach exactly from
            // leftEdge to rightEdge.
            if (++CanvasRenderer.frameWidth == 1) MyApp.playSfx(5);
            int stackWidth = (AppHelper.rightEdge - AppHelper.leftEdge) - CanvasRenderer.bitmaps[PlayerInfo.imageFileCount + 4].getWidth();
            int deckStride = stackWidth / 12;
            int deckOriginY = (CanvasRenderer.scratchPoint.y - CanvasRenderer.bitmaps[PlayerInfo.imageFileCount + 4].getHeight()) / 2;
            for (int j = 0; j < CanvasRenderer.frameWidth; j++) {
                int x = AppHelper.leftEdge + j * deckStride;
                drawCardImage(-1, PlayerInfo.imageFileCount + 2, x, deckOriginY, 1.75f);
            }
            CanvasRenderer.setTextSize(36);
            CanvasRenderer.setTextColor(-663885);
            CanvasRenderer.drawIntText(CanvasRenderer.rects[11].centerX(), CanvasRenderer.rects[11].centerY(), 0, 0, activity.getString(R.string.button_shuffling));
            drawPlayerSeats(null);
            // Once frameWidth reaches 13 the game moves to dealing. winnerIndex is set to -1 so
            // that the first seat for which DrawOneCard reports true in stage 3 becomes the
            // starting seat.
            if (CanvasRenderer.frameWidth >= 13) {
                PlayerInfo.gameStage = 3;
                PlayerInfo.winnerIndex = -1;
                MyApp.InitCardGame(-1);
                PlayerInfo.resetRound(true);
                PlayerInfo.resetGame();
                PlayerInfo.loadSettings(AppHelper.prefs);
            }
            return;
        } else if (PlayerInfo.gameStage == 4) {
            // Stage 4 requests a random sound from EmojiTable.soundIds on each frame. The timings
            // follow the rank: at rank 5, limit is 30, threshold 18 and bound 72. frameIndex below
            // limit is the turn's opening wait or animation. A decision jumps it to bound -
            // threshold (54 here), and the turn ends once it passes bound.
            int id = EmojiTable.soundIds[AppHelper.random.nextInt(EmojiTable.soundIds.length)];
            AppHelper.playSound(activity, id, false);
            int limit = 35 - PlayerInfo.getCurrentRank();
            int threshold = limit * 3 / 5;
            int bound = threshold * 4;
            // Indices below GetHeldSize are treated as held. This row draws the local seat's cards
            // from the held count up to the hand size, and the acting seat's held cards get their
            // own row under infoTop once newRound holds.
            int mode = PlayerInfo.currentPlayer, score = MyApp.GetHeldSize(mode), remain = MyApp.GetHandSize(mode);
            int prevHeap = MyApp.GetHeldSize(4);
            // Canvas.clipRect intersects with the current clip, so each clip below only narrows
            // it, and restore() after the pile row undoes all of them at once.
            CanvasRenderer.canvas.save();
            CanvasRenderer.canvas.clipRect(AppHelper.leftEdge, 0, AppHelper.rightEdge, CanvasRenderer.scratchPoint.y);
            drawCardRow(mode, score, remain, AppHelper.cardTop, AppHelper.rightEdge, 1.0f, AppHelper.rateEnabled);
            // newRound becomes true once frameIndex reaches limit while no pile zoom is pending.
            // The held row and the sort and rank labels depend on it.
            boolean newRound = !CanvasRenderer.cacheEnabled && CanvasRenderer.frameIndex >= limit;
            if (newRound) {
                int bottom = AppHelper.cardTop;
                CanvasRenderer.canvas.clipRect(AppHelper.leftEdge, 0, AppHelper.rightEdge, bottom);
                int count = MyApp.GetHeldSize(PlayerInfo.winnerIndex);
                drawCardRow(PlayerInfo.winnerIndex, 0, count, AppHelper.infoTop + PlayerInfo.lineHeight, AppHelper.infoBottom, 0.95f, AppHelper.rateEnabled);
            }
            // the last played hand is flying to the history pile
            boolean zooming = CanvasRenderer.cacheEnabled && CanvasRenderer.frameIndex < threshold;
            if (!zooming) {
                CanvasRenderer.canvas.clipRect(AppHelper.leftEdge, 0, AppHelper.rightEdge, AppHelper.infoTop);
            }
            // The pile at index 4 is drawn at the top at scale 0.75, with infoTop as the lower
            // bound for touches. During a zoom only the first clip applies, because newRound is
            // false whenever cacheEnabled is set.
            drawCardRow(4, 0, prevHeap, 0, AppHelper.infoTop, 0.75f, false);
            CanvasRenderer.canvas.restore();
            // Passing the activity here allows the player dialog to open during play.
            drawPlayerSeats(activity);
            int frameRadius = CanvasRenderer.rects[6].height() / 3;
            CanvasRenderer.drawRoundedFrame(CanvasRenderer.rects[5], frameRadius, true);
            CanvasRenderer.drawRoundedFrame(CanvasRenderer.rects[6], frameRadius, true);
            CanvasRenderer.drawRoundedFrame(CanvasRenderer.rects[7], frameRadius, true);
            // rects[8] and rects[10] use two thirds of the corner radius given to rects[5] through
            // rects[7].
            CanvasRenderer.drawRoundedFrame(CanvasRenderer.rects[8], frameRadius * 2 / 3, true);
            CanvasRenderer.drawRoundedFrame(CanvasRenderer.rects[10], frameRadius * 2 / 3, true);
            CanvasRenderer.setOutline(4, -2448096);
            CanvasRenderer.setBorder(3, -10496);
            CanvasRenderer.setTextSize(24);
            // winnerIndex is the seat whose turn this is, and currentPlayer is the seat whose hand
            // is drawn at the bottom. The first colour is used only when they are the same seat.
            boolean myTurn = PlayerInfo.winnerIndex == PlayerInfo.currentPlayer;
            CanvasRenderer.setTextColor(myTurn ? Color.RED : -4276546);
            CanvasRenderer.drawIntText(CanvasRenderer.rects[5].centerX(), CanvasRenderer.rects[5].centerY(), 0, 0, activity.getString(R.string.button_sort));
            CanvasRenderer.drawIntText(CanvasRenderer.rects[6].centerX(), CanvasRenderer.rects[6].centerY(), 0, 0, activity.getString(R.string.button_pick));
            CanvasRenderer.drawIntText(CanvasRenderer.rects[7].centerX(), CanvasRenderer.rects[7].centerY(), 0, 0, activity.getString(R.string.button_move));
            CanvasRenderer.drawIntText(CanvasRenderer.rects[8].centerX(), CanvasRenderer.rects[8].centerY(), 0, 0, activity.getString(R.string.button_zoom));
            boolean isLast = MyApp.IsLastPlayer(PlayerInfo.winnerIndex);
            boolean notEmpty = MyApp.GetHeldSize(PlayerInfo.winnerIndex) > 0;
            // With cards held, the last button reads play when IsLastPlayer holds for the acting
            // seat and beat otherwise. When CanPlayBeat rejects the held cards, it switches to the
            // colour used for the off-turn buttons. With nothing held, it reads pass.
            if (notEmpty && !MyApp.CanPlayBeat(PlayerInfo.winnerIndex)) {
                CanvasRenderer.setTextColor(-4276546);
            }
            CanvasRenderer.drawIntText(CanvasRenderer.rects[10].centerX(), CanvasRenderer.rects[10].centerY(), 0, 0, activity.getString(notEmpty ? isLast ? R.string.button_play : R.string.button_beat : R.string.button_pass));
            // The number on the pile is frameWidth, which the end of a zoom sets to the played
            // card count minus the pile size.
            showGameHistory(activity, CanvasRenderer.frameWidth);
            // The ring count is derived from glowScale and truncated after adding 1.5: glowScale 1
            // gives 11 / 4 + 1.5 = 4.25, so 4 rings. The two vertical ring sets run down the table
            // edges. The infoTop set is left out during a zoom, when the pile row is not clipped
            // at infoTop either.
            int glowSize = (int) (11.0f * CanvasRenderer.glowScale / 4.0f + 1.5f);
            drawBorderRings(AppHelper.leftEdge, 0, AppHelper.leftEdge, AppHelper.bottomEdge, glowSize, true);
            drawBorderRings(AppHelper.rightEdge, 0, AppHelper.rightEdge, AppHelper.bottomEdge, glowSize, true);
            if (!zooming) {
                drawBorderRings(AppHelper.leftEdge, AppHelper.infoTop, AppHelper.rightEdge, AppHelper.infoTop, glowSize, false);
            }
            drawBorderRings(AppHelper.leftEdge, AppHelper.cardTop, AppHelper.rightEdge, AppHelper.cardTop, glowSize, false);
            CanvasRenderer.setOutline(0, -10496);
            CanvasRenderer.setBorder(0, -14513374);
            CanvasRenderer.setTextSize(18);
            CanvasRenderer.setTextColor(-10496);
            // The clock sits a third of a line in from rightEdge at height y1. lineAbove and right
            // are the baselines just above and below the infoTop divider; despite its name, right
            // is a y value.
            int cx = AppHelper.rightEdge - PlayerInfo.lineHeight / 3;
            CanvasRenderer.drawIntText(cx, y1, 1, 0, AppHelper.currentTime());
            int lineAbove = AppHelper.infoTop - y1;
            int right = AppHelper.infoTop + y1;
            if (!zooming) {
                String headline = activity.getString(R.string.last_hand) + " ^#ffffff";
                // The owner of the last hand is shown only when the pile at index 4 has cards. It
                // uses the name of seat mode, which advanceTurn sets to the seat that played.
                String suffix = MyApp.GetHeldSize(4) > 0 ?
                        " ^#00ff00" + PlayerInfo.playerNames[PlayerInfo.getFaceIndex(PlayerInfo.mode)] : "";
                String imgTag = headline + activity.cardLabel(4, true, true) + suffix;
                CanvasRenderer.drawFormattedText(cx, lineAbove, 1, 0, imgTag);

                float leftX = PlayerInfo.lineHeight / 3.0f + AppHelper.leftEdge;
                imgTag = activity.cardLabel(PlayerInfo.winnerIndex, true, newRound);
                CanvasRenderer.drawFormattedText(leftX, right, -1, 0, imgTag);

                imgTag = activity.getString(R.string.next_player) + " ^#00ff00" +
                        PlayerInfo.playerNames[PlayerInfo.getFaceIndex(PlayerInfo.winnerIndex)];
                CanvasRenderer.drawFormattedText(cx, right, 1, 0, imgTag);
            }
            // After the wait, a seat that holds cards gets its sort and rank labels on the line
            // below infoTop, at the screen centre. Ranks above 12 need the emoji typeface, which
            // is switched back to primary right after.
            if (newRound && notEmpty) {
                float fx = CanvasRenderer.tempPoint.x;
                float fy = right;
                CanvasRenderer.drawFormattedText(fx, fy, 1, 0, activity.sortLabel(PlayerInfo.winnerIndex, true));
                if (MyApp.GetHeldRank(PlayerInfo.winnerIndex) > 12) CanvasRenderer.setTypeface(EmojiTable.typeface);
                CanvasRenderer.drawFormattedText(fx, fy, -1, 0, activity.rankLabel(PlayerInfo.winnerIndex, true));
                CanvasRenderer.setTypeface(CanvasRenderer.primaryTypeface);
            } else if (newRound && PlayerInfo.promptNotes && myTurn && !PlayerInfo.finished && !PlayerInfo.autoPassing) {
                // Otherwise the place_card prompt shows on the local seat's turn when notes are on
                // and neither finished nor autoPassing is set.
                drawCenterMessage(activity.getString(R.string.place_card), 0);
                CanvasRenderer.setTextSize(20);
            }
            // While finished is set and the game is not over, a stop button blinks every 256 units
            // of lastLaunchTime; handLimit 12 clears finished.
            boolean gameOver = MyApp.IsGameOver(PlayerInfo.playerCount);
            if (PlayerInfo.finished && !gameOver) {
                boolean blink = (0x100L & AppHelper.lastLaunchTime) > 0;
                CanvasRenderer.drawRoundedFrame(CanvasRenderer.rects[12], CanvasRenderer.rects[12].height() / 3, blink);
                CanvasRenderer.setTextColor(-65536);
                CanvasRenderer.drawIntText(CanvasRenderer.rects[12].centerX(), CanvasRenderer.rects[12].centerY(), 0, 0, activity.getString(R.string.button_stop));
                if (PlayerInfo.handLimit == 12) {
                    PlayerInfo.resetRound(false);
                    PlayerInfo.finished = false;
                }
            }
            // frameIndex / threshold drives the old pile from near the top-left of the table to
            // the history pile. On the frame frameIndex reaches threshold, frameWidth gets the
            // count shown on the pile, resetPlayerState(false) runs and sound 3 plays.
            if (zooming) {
                drawCardZoom(CanvasRenderer.layoutX2 / 2 + AppHelper.leftEdge, CanvasRenderer.layoutX3 / 2, CanvasRenderer.rects[9], CanvasRenderer.frameIndex / (float) threshold);
                if (++CanvasRenderer.frameIndex >= threshold) {
                    CanvasRenderer.frameWidth = MyApp.GetPlayedCards(PlayerInfo.playerCount) - prevHeap;
                    PlayerInfo.resetPlayerState(false);
                    MyApp.playSfx(3);
                }
            } else if (!gameOver) {
                // This is the local seat's turn. The first phase counts frameIndex up to limit,
                // announcing on the first frame and calling autoPick when autoPassing is on. A
                // frameIndex equal to limit means no decision has been taken yet. A decision jumps
                // frameIndex to bound - threshold, and the count then runs to bound before
                // advanceTurn.
                if (myTurn && !PlayerInfo.finished) {
                    boolean handEmpty = MyApp.GetHeldSize(PlayerInfo.winnerIndex) <= 0;
                    boolean announced = false;
                    int bottom = limit;
                    if (CanvasRenderer.frameIndex < bottom) {
                        // Because the increment is a post-increment, the announcement runs on the
                        // frame that starts at 0, and the sound plays when the count first reaches
                        // limit.
                        if (CanvasRenderer.frameIndex++ < 1) {
                            PlayerInfo.showMessage(PlayerInfo.winnerIndex, activity.getString(R.string.talk_a000), true);
                            if (PlayerInfo.autoPassing) PlayerInfo.autoPick(PlayerInfo.winnerIndex);
                        }
                        if (CanvasRenderer.frameIndex >= bottom) {
                            PlayerInfo.hideMessage(-1);
                            MyApp.playSfx(12);
                        }
                    } else if (PlayerInfo.autoPassing && handEmpty) {
                        // Plan 0 is read as pass only. With autoPicking also on, the announcement
                        // and the jump happen on the single frame where frameIndex equals limit.
                        // announced then keeps the handLimit 10 branch from acting on that same
                        // frame.
                        boolean passOnly = MyApp.GetPlayerPlan(PlayerInfo.winnerIndex) == 0;
                        drawCenterMessage(activity.getString(passOnly ? R.string.pass_only : R.string.place_card), 0);
                        if (passOnly && PlayerInfo.autoPicking) {
                            if (CanvasRenderer.frameIndex == bottom) {
                                PlayerInfo.showMessage(PlayerInfo.winnerIndex, activity.getString(R.string.talk_a001), true);
                                CanvasRenderer.frameIndex = bound - threshold;
                                announced = true;
                            }
                            if (++CanvasRenderer.frameIndex > bound) {
                                PlayerInfo.lastAction = 0;
                                advanceTurn(activity, prevHeap);
                            }
                        }
                    }
                    // Requests in handLimit are checked on every frame of the local seat's turn.
                    // Codes 5 to 7 open menus. Code 8 toggles rateEnabled, which drawCardRow
                    // receives as five, so the hand switches between 14 and 9 columns; sound 14
                    // marks switching it on and 13 switching it off.
                    if (PlayerInfo.handLimit == 5) {
                        activity.showSortMenu();
                    } else if (PlayerInfo.handLimit == 6) {
                        activity.showPickMenu();
                    } else if (PlayerInfo.handLimit == 7) {
                        activity.showHoldMenu();
                    } else if (PlayerInfo.handLimit == 8) {
                        AppHelper.rateEnabled = !AppHelper.rateEnabled;
                        AppHelper.adShownCount = AppHelper.rewardedCount = AppHelper.leftEdge;
                        MyApp.playSfx(AppHelper.rateEnabled ? 14 : 13);
                        PlayerInfo.resetRound(false);
                    } else if (PlayerInfo.handLimit == 10 && !announced) {
                        // A count already past limit means a decision was made. It advances toward
                        // bound only on frames where handLimit is still 10.
                        if (CanvasRenderer.frameIndex > bottom) {
                            if (++CanvasRenderer.frameIndex > bound) {
                                advanceTurn(activity, prevHeap);
                            }
                        } else {
                            // Otherwise the request is judged. The seat keeps waiting while
                            // autoPassing is on and IsAutoReady is false. An empty hand passes
                            // unless the seat is last, in which case need_play is shown. A
                            // rejected hand shows invalid_hand. A valid hand records lastAction 1
                            // when the seat is last and 2 otherwise.
                            if (PlayerInfo.autoPassing && !MyApp.IsAutoReady(PlayerInfo.winnerIndex)) {
                                PlayerInfo.showMessage(PlayerInfo.winnerIndex, activity.getString(R.string.talk_wait), false);
                            } else if (handEmpty) {
                                if (isLast) {
                                    AppHelper.showToast(activity, activity.getString(R.string.need_play), 0, 0);
                                    MyApp.playSfx(11);
                                    PlayerInfo.resetRound(false);
                                } else {
                                    CanvasRenderer.frameIndex = bound - threshold;
                                    PlayerInfo.lastAction = 0;
                                    PlayerInfo.showMessage(PlayerInfo.winnerIndex, activity.getString(R.string.talk_a001), true);
                                }
                            } else if (!MyApp.CanPlayBeat(PlayerInfo.winnerIndex)) {
                                AppHelper.showToast(activity, activity.getString(R.string.invalid_hand), 0, 0);
                                MyApp.playSfx(11);
                                PlayerInfo.resetRound(false);
                            } else {
                                CanvasRenderer.frameIndex = bound - threshold;
                                PlayerInfo.lastAction = isLast ? 1 : 2;
                                PlayerInfo.showMessage(PlayerInfo.winnerIndex, PlayerInfo.getRoundMessage(), true);
                            }
                        }
                    }
                } else {
                    // The other seats' turns run unattended. Frame 0 announces, calls autoPick and
                    // counts to 1. After that, frameIndex advances only on frames where
                    // IsAutoReady holds, and the plan is copied into lastAction on each of them.
                    boolean waiting = CanvasRenderer.frameIndex < limit;
                    if (waiting && CanvasRenderer.frameIndex < 1) {
                        PlayerInfo.showMessage(PlayerInfo.winnerIndex, activity.getString(R.string.talk_wait), false);
                        PlayerInfo.autoPick(PlayerInfo.winnerIndex);
                        MyApp.playSfx(0);
                        CanvasRenderer.frameIndex++;
                    } else if (waiting) {
                        if (MyApp.IsAutoReady(PlayerInfo.winnerIndex)) {
                            PlayerInfo.lastAction = MyApp.GetPlayerPlan(PlayerInfo.winnerIndex);
                            // The announcement happens once, when the count moves from 1 to 2. A
                            // pass jumps frameIndex to bound - threshold and draws no spin.
                            if (CanvasRenderer.frameIndex++ == 1) {
                                if (PlayerInfo.lastAction == 0) {
                                    PlayerInfo.showMessage(PlayerInfo.winnerIndex, activity.getString(R.string.talk_a001), true);
                                    CanvasRenderer.frameIndex = bound - threshold;
                                } else {
                                    PlayerInfo.showMessage(PlayerInfo.winnerIndex, PlayerInfo.getRoundMessage(), true);
                                }
                            }
                            if (PlayerInfo.lastAction != 0) {
                                int curX = AppHelper.leftEdge + CanvasRenderer.layoutX2 / 2;
                                int curY = AppHelper.infoTop + CanvasRenderer.layoutX3 / 2 + PlayerInfo.lineHeight;
                                // A play spins a card from the acting seat's panel toward a point
                                // half a card in from leftEdge, below infoTop by lineHeight plus
                                // half of layoutX3. t is frameIndex / limit, which is 2/30 on the
                                // first spin frame at rank 5.
                                drawCardSpin(CanvasRenderer.rects[PlayerInfo.winnerIndex], curX, curY, (float) CanvasRenderer.frameIndex / limit);
                            }
                        }
                    } else if (++CanvasRenderer.frameIndex > bound) {
                        // After the wait the count runs on to bound: with limit 30 and bound 72,
                        // that is 43 more frames before advanceTurn, or 19 after a jump to 54.
                        advanceTurn(activity, prevHeap);
                    }
                }
            } else if (AppHelper.lastLaunchTime - CanvasRenderer.lastTimeA >= 2000) {
                // Once the game is over and 2000 units have passed since lastTimeA, audio stops,
                // player and round state are reset, and finishRound runs before showAd. The next
                // frame draws the results stage.
                AppHelper.stopSpeech();
                AppHelper.stopSound();
                PlayerInfo.gameStage = 5;
                PlayerInfo.resetPlayerState(true);
                PlayerInfo.resetRound(true);
                PlayerInfo.finishRound();
                AppHelper.showAd(activity, holder, true, true);
            } else {
                // Until then, a game over box is drawn, centred between the edges and 32 * density
                // pixels below the vertical centre. With density 2 and overlayWidth 300, it is 300
                // pixels wide. It is filled first and then outlined with a 9-pixel stroke, after
                // which the stroke width goes back to 1.
                int boxWidth = (int) (CanvasRenderer.overlayWidth * CanvasRenderer.density / 2.0f + 0.5f);
                int boxHeight = (int) (CanvasRenderer.overlayHeight * CanvasRenderer.density + 0.5f);
                int boxLeft = (AppHelper.rightEdge - AppHelper.leftEdge - boxWidth) / 2 + AppHelper.leftEdge;
                int boxTop = (AppHelper.bottomEdge - boxHeight) / 2 + (int) (32.0f * CanvasRenderer.density + 0.5f);
                int radius = (int) (CanvasRenderer.density * 16.0f + 0.5f);
                CanvasRenderer.setTextColor(-284225777);
                CanvasRenderer.drawRoundRect(boxLeft, boxTop, boxLeft + boxWidth, boxTop + boxHeight, radius, radius, true);
                CanvasRenderer.setTextColor(-271725312);
                CanvasRenderer.setStrokeWidth(9);
                CanvasRenderer.drawRoundRect(boxLeft, boxTop, boxLeft + boxWidth, boxTop + boxHeight, radius, radius, false);
                CanvasRenderer.setStrokeWidth(1);
                CanvasRenderer.setOutline(8, -1);
                CanvasRenderer.setTextColor(-65536);
                CanvasRenderer.setTextSize(48);
                CanvasRenderer.drawIntText(boxWidth / 2 + boxLeft, boxHeight / 2 + boxTop, 0, 0, activity.getString(R.string.game_over));
                MyApp.playSfx(19);
            }
            if (!AppHelper.adPending) {
                // The message is shifted down by layoutX1 from the centre line between infoTop and
                // cardTop.
                drawCenterMessage(activity.getString(R.string.no_internet), CanvasRenderer.layoutX1);
            }
            return;
        } else if (PlayerInfo.gameStage == 5) {
            // Stage 5 shows the results. Its music is requested only while adReady is false, and
            // drawActionButton offers a new game through handLimit 11.
            if (!AppHelper.adReady) {
                AppHelper.playSound(activity, R.raw.wo_you_yi_duan_qing, false);
            }
            showGameHistory(activity, MyApp.GetPlayedCards(PlayerInfo.playerCount));
            drawActionButton(activity, activity.getString(R.string.button_again));
            int scoreLeft = CanvasRenderer.layoutX2 / 2;
            int scoreRight = CanvasRenderer.scratchPoint.x - scoreLeft;
            int scoreTop = CanvasRenderer.layoutX3 + y1;
            int scoreBottom = CanvasRenderer.scratchPoint.y - scoreTop;
            CanvasRenderer.setBorder(3, -10496);
            CanvasRenderer.setTextSize(32);
            // Penalties go to corners by seat: 0 bottom left, 1 bottom right, 2 top right, 3 top
            // left. %+d always prints a sign, so 0 shows as +0 and 3 as +3.
            for (int p = 0; p < PlayerInfo.playerCount; p++) {
                CanvasRenderer.setOutline(4, p == PlayerInfo.winnerIndex ? -16711936 : -2448096);
                CanvasRenderer.setTextColor(p == PlayerInfo.winnerIndex ? -65281 : -65536);
                CanvasRenderer.drawIntText(p >= 1 && p <= 2 ? scoreRight : scoreLeft, p < 2 ? scoreBottom : scoreTop, 0, 0,
                        String.format(Locale.US, "%+d", PlayerInfo.penalties[p]));
            }
            // finished is cleared on every results frame.
            PlayerInfo.finished = false;
            // The score box is inset by y1 from leftEdge and mirrored around the canvas width, and
            // inset vertically by y1 plus italicWeight.
            int boxLeft = AppHelper.leftEdge + y1;
            int boxRight = CanvasRenderer.scratchPoint.x - boxLeft;
            int boxTop = y1 + CanvasRenderer.italicWeight;
            int boxBottom = CanvasRenderer.scratchPoint.y - boxTop;
            int radius = (int) (CanvasRenderer.density * 16.0f + 0.5f);
            CanvasRenderer.setTextColor(-284225777);
            CanvasRenderer.drawRoundRect(boxLeft, boxTop, boxRight, boxBottom, radius, radius, true);
            CanvasRenderer.setTextColor(-271725312);
            CanvasRenderer.setStrokeWidth(6);
            CanvasRenderer.drawRoundRect(boxLeft, boxTop, boxRight, boxBottom, radius, radius, false);
            CanvasRenderer.setStrokeWidth(1);
            int boxWidth = boxRight - boxLeft;
            int levelOffset = boxWidth / 3;
            int scoreOffset = boxWidth * 5 / 8;
            int labelX = boxRight - PlayerInfo.lineHeight * 9 / 4;
            // The box height minus two lines is split into playerCount + 3 rows: a header, one per
            // player and two more, into which the messages below fall. A box 1000 tall with
            // lineHeight 50 and four players gives 900 / 7 = 128, and the first baseline sits at
            // 5/6 of a row, 106.
            int rowHeight = (boxBottom - boxTop - PlayerInfo.lineHeight * 2) / (PlayerInfo.playerCount + 3);
            int textX = PlayerInfo.lineHeight * 3 / 2 + boxLeft;
            int textY = rowHeight * 5 / 6 + boxTop;
            // row -1 is the table header
            for (int row = -1; row < PlayerInfo.playerCount; row++) {
                // Player rows look up names, levels, scores and labels by face index rather than
                // by seat, and the header row's label uses face 8.
                int face = row < 0 ? 0 : PlayerInfo.getFaceIndex(row);
                CanvasRenderer.setOutline(4, row < 0 ? -10496 : row == PlayerInfo.winnerIndex ? -16711936 : -1);
                CanvasRenderer.setTextColor(row < 0 ? -7722014 : row == PlayerInfo.winnerIndex ? -65281 : -65536);
                CanvasRenderer.setTextSize(30);
                CanvasRenderer.drawIntText(textX, textY, -1, 0, row < 0 ? activity.getString(R.string.player_text) : PlayerInfo.playerNames[face]);
                CanvasRenderer.drawIntText(textX + levelOffset, textY, 0, 0,
                        row < 0 ? activity.getString(R.string.player_level) : String.valueOf(PlayerInfo.getLevel(face)));
                CanvasRenderer.drawIntText(textX + scoreOffset, textY, 0, 0,
                        row < 0 ? activity.getString(R.string.player_score) : String.valueOf(PlayerInfo.scores[face]));
                if (row < 0) {
                    face = 8;
                }
                drawLabel(face, 32, labelX, textY);
                textY += rowHeight;
            }
            // The two message lines start a quarter row below the last table row and are two
            // lineHeights apart.
            int messageY = rowHeight / 4 + textY;
            boolean won = PlayerInfo.winnerIndex == PlayerInfo.currentPlayer;
            String firstLine = activity.getString(won ? R.string.text_win0 : R.string.text_lose0);
            String secondLine = activity.getString(won ? R.string.text_win1 : R.string.text_lose1);
            CanvasRenderer.setOutline(2, -2448096);
            CanvasRenderer.setBorder(0, -10496);
            CanvasRenderer.setTextColor(-1);
            CanvasRenderer.drawIntText(CanvasRenderer.tempPoint.x, messageY, 0, 0, firstLine);
            CanvasRenderer.drawIntText(CanvasRenderer.tempPoint.x, PlayerInfo.lineHeight * 2 + messageY, 0, 0, secondLine);
            return;
        } else if (PlayerInfo.gameStage == 3) {
            // Stage 3 deals. The local hand is drawn in full, with no held split. The deck at
            // rects[13] is a static card drawn at t = 0, with image imageFileCount + 6 on frames
            // where frameIndex is 1 and imageFileCount + 4 otherwise.
            int player = PlayerInfo.currentPlayer;
            drawCardRow(player, 0, MyApp.GetHandSize(player), AppHelper.cardTop, AppHelper.rightEdge, 1.0f, false);
            drawPlayerSeats(null);
            int centerX = CanvasRenderer.rects[13].centerX();
            int centerY = CanvasRenderer.rects[13].centerY();
            int imageOffset = CanvasRenderer.frameIndex == 1 ? 6 : 4;
            float fx = centerX, fy = centerY;
            drawCardFlight(PlayerInfo.imageFileCount + imageOffset, fx, fy, CanvasRenderer.rects[11], 0.0f);
            // Dealing waits until 500 units after lastTimeA. steps is 8 minus a sixth of the rank,
            // so 8 at rank 0 and 6 at rank 12. frameIndex cycles from 1 to steps, and each frame
            // shows one card in flight per player, from the deck toward each seat in order
            // starting at mode.
            if (CanvasRenderer.frameWidth < PlayerInfo.deckSize && AppHelper.lastLaunchTime - CanvasRenderer.lastTimeA > 500) {
                int steps = 8 - PlayerInfo.getCurrentRank() / 6;
                if (++CanvasRenderer.frameIndex > steps) {
                    CanvasRenderer.frameIndex = 1;
                }
                for (int p = 0; p < PlayerInfo.playerCount; p++) {
                    int target = (PlayerInfo.mode + p) % PlayerInfo.playerCount;
                    drawCardFlight(PlayerInfo.imageFileCount, fx, fy, CanvasRenderer.rects[target], (float) CanvasRenderer.frameIndex / steps);
                }
                // A round of one card per player is dealt when the flight completes, or on every
                // frame when handLimit is 13 or fastDealing is set. frameWidth counts dealt cards,
                // and frameWidth / playerCount is passed as the card's position in the hand: card
                // 9 of a four-player deal gets position 2.
                if (PlayerInfo.handLimit == 13 || PlayerInfo.fastDealing || CanvasRenderer.frameIndex >= steps) {
                    // deal one card to every player
                    for (int p = 0; p < PlayerInfo.playerCount; p++) {
                        // If DrawOneCard returns true while no starter is set, that seat becomes
                        // winnerIndex, takes the first turn and announces it.
                        if (MyApp.DrawOneCard(PlayerInfo.mode, CanvasRenderer.frameWidth / PlayerInfo.playerCount) && PlayerInfo.winnerIndex < 0) {
                            PlayerInfo.showMessage(PlayerInfo.winnerIndex = PlayerInfo.mode, activity.getString(R.string.talk_spade3), true);
                            MyApp.playSfx(4);
                        }
                        PlayerInfo.mode = (PlayerInfo.mode + 1) % PlayerInfo.playerCount;
                        // When the count reaches deckSize, lastTimeA marks the end of dealing and
                        // the local seat's cards are sorted.
                        if (++CanvasRenderer.frameWidth >= PlayerInfo.deckSize) {
                            CanvasRenderer.lastTimeA = AppHelper.lastLaunchTime;
                            MyApp.SortPlayerCards(PlayerInfo.currentPlayer);
                        }
                    }
                    MyApp.playSfx(6);
                }
            }
            // The starter's announcement is hidden once 3000 units have passed since
            // lastMessageTime.
            if (PlayerInfo.winnerIndex >= 0 && AppHelper.lastLaunchTime - CanvasRenderer.lastMessageTime > 3000) {
                PlayerInfo.hideMessage(PlayerInfo.winnerIndex);
            }
            // The remaining count is drawn before dealing starts and on frames where frameIndex is
            // above 2. Cards in flight are already subtracted: deckSize 52, frameWidth 20 and
            // frameIndex 5 with four players shows 52 - 20 - 4 = 28.
            if (CanvasRenderer.frameWidth == 0 && CanvasRenderer.frameIndex == 0 || CanvasRenderer.frameIndex > 2) {
                CanvasRenderer.setTextSize(66);
                CanvasRenderer.setTextColor(-16777184);
                CanvasRenderer.drawIntText(centerX, centerY, 0, 0,
                        String.valueOf(PlayerInfo.deckSize - CanvasRenderer.frameWidth
                                - (CanvasRenderer.frameIndex > 0 && CanvasRenderer.frameWidth < PlayerInfo.deckSize ? PlayerInfo.playerCount : 0)));
            }
            // Play starts 500 units after the last card is dealt, with mode set to the starting
            // seat.
            if (CanvasRenderer.frameWidth < PlayerInfo.deckSize || AppHelper.lastLaunchTime - CanvasRenderer.lastTimeA <= 500) {
                return;
            }
            PlayerInfo.gameStage = 4;
            PlayerInfo.mode = PlayerInfo.winnerIndex;
            PlayerInfo.resetPlayerState(true);
        } else {
            return;
        }
        // Only the stage 0 to 1 and stage 3 to 4 transitions fall through to here; every other
        // branch returns first. A new transition that needs this reset must not return early.
        PlayerInfo.resetRound(true);
    }

    /**
     * Draws the main action button in rects[11] with text, then the seats with the player dialog
     * enabled. The start and results screens use it.
     */
    public static void drawActionButton(MyApp activity, String text) {
        CanvasRenderer.drawRoundedFrame(CanvasRenderer.rects[11], CanvasRenderer.rects[11].height() / 3, false);
        CanvasRenderer.setTextSize(36);
        CanvasRenderer.setTextColor(-65536);
        CanvasRenderer.drawIntText(CanvasRenderer.rects[11].centerX(), CanvasRenderer.rects[11].centerY(), 0, 0, text);
        drawPlayerSeats(activity);
        // handLimit 11 starts a new game: settings are saved before the stage changes to shuffling.
        if (PlayerInfo.handLimit == 11) {
            AppHelper.stopSpeech();
            AppHelper.stopSound();
            PlayerInfo.saveSettings(activity, AppHelper.prefs);
            PlayerInfo.gameStage = 2;
            PlayerInfo.resetPlayerState(true);
            PlayerInfo.resetRound(true);
        }
    }

    /**
     * Applies the acting seat's decision held in lastAction. A play hands the held cards to
     * PlayHeldSort and records that seat in mode. cacheEnabled is set only when the pile already
     * held cards, and the stage 4 zoom checks it. The turn passes on only while the acting seat
     * still has cards, and a rejected hand leaves winnerIndex with the same seat.
     */
    public static void advanceTurn(MyApp activity, int prevHeap) {
        PlayerInfo.hideMessage(-1);
        PlayerInfo.resetPlayerState(false);
        PlayerInfo.resetRound(false);
        // lastAction 0 means pass, which is always accepted; 1 and 2 play the held cards and
        // require CanPlayBeat. Player state and the round request are reset before this check,
        // even when the hand is rejected.
        if (MyApp.CanPlayBeat(PlayerInfo.winnerIndex) || PlayerInfo.lastAction == 0) {
            if (PlayerInfo.lastAction != 0) {
                PlayerInfo.mode = PlayerInfo.winnerIndex;
                CanvasRenderer.cacheEnabled = prevHeap > 0;
                MyApp.PlayHeldSort(PlayerInfo.winnerIndex, PlayerInfo.lastAction);
                MyApp.playSfx(8);
            }
            if (MyApp.GetHandSize(PlayerInfo.winnerIndex) > 0) {
                // Wraps modulo playerCount: with three players, seat 2 moves on to seat 0.
                PlayerInfo.winnerIndex = (PlayerInfo.winnerIndex + 1) % PlayerInfo.playerCount;
            }
        } else {
            AppHelper.showToast(activity, activity.getString(R.string.invalid_hand), 0, 0);
        }
    }

    /**
     * Sets text size 40 for the message, and that size stays in force after return.
     */
    public static void drawCenterMessage(String message, int bottom) {
        CanvasRenderer.setTextSize(40);
        // Centres the text vertically between infoTop and cardTop, shifted by bottom. It
        // uses whatever text colour is currently set.
        CanvasRenderer.drawIntText(CanvasRenderer.tempPoint.x, (AppHelper.infoTop + AppHelper.cardTop) / 2 + bottom, 0, 0, message);
    }
}
